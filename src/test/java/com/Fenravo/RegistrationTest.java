/*
 * Tests getMID registration and the page load that follows it. Both tests share the server and
 * Data, so the name order makes a_ send the first getMID request and b_ the second.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer.Request;

/** Registering the device. The MID lives on in Data for the JVM, so the refused registration runs first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegistrationTest extends AdTestBase {

	@Test
	public void a_emptyAppIdIsRefusedAndStoresNoMid() throws Exception {
		new Mobile159adContainer(activity, "");
		waitFor("getMID", 10, () -> server.requests("getMID").size() == 1);
		assertEquals("-2", server.requests("getMID").get(0).answer());
		// The half second lets any write the library would make land before checking that no MID
		// was stored, the data stayed not ready and no getAllAppPage followed.
		Thread.sleep(500);
		assertEquals("", activity.getSharedPreferences("159_PREF", 0).getString("MID", ""));
		assertFalse(Data.getData(activity).isDataReady());
		assertEquals(0, server.requests("getAllAppPage").size());
	}

	@Test
	public void b_registersTheDeviceThenLoadsThePages() throws Exception {
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("did-robo-1");
		new Mobile159adContainer(activity, "app1");
		waitFor("data ready", 20, () -> Data.getData(activity).isDataReady());

		// Index 1, because a_ made the first getMID request.
		Request mid = server.requests("getMID").get(1);
		assertEquals("did-robo-1", mid.get("did"));
		assertEquals("app1", mid.get("app"));
		// os is a_ followed by the Android release.
		assertEquals("a_" + android.os.Build.VERSION.RELEASE, mid.get("os"));
		SharedPreferences prefs = activity.getSharedPreferences("159_PREF", 0);
		// The stored MID is the part of the answer before the comma, and DefaultAD is stored
		// non-empty as well.
		assertEquals(mid.answer().split(",")[0], prefs.getString("MID", ""));
		assertFalse(prefs.getString("DefaultAD", "").isEmpty());

		Request pages = server.requests("getAllAppPage").get(0);
		assertEquals(prefs.getString("MID", ""), pages.get("mid"));
		Data data = Data.getData(activity);
		// getTime gives the 1-second refresh from the server's page answer; entries 1 and 2 of
		// page 2 are the two values listed after the key 2 in that answer.
		assertEquals(1, data.getTime());
		assertEquals("300", data.getPage("2").get(1));
		assertEquals("250", data.getPage("2").get(2));
	}
}
