/*
 * Tests MyLocation's choice between two fixes and the fixes sent with ad requests. better compares
 * a candidate with a current GPS fix taken at 100 seconds with 50 m accuracy, shifting the
 * candidate's time by ms. The second test feeds fixes through ShadowLocationManager and reads the
 * values kept in Data.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import stubs.AdServer.Request;

/** Location: which fix is better, and fixes from the LocationManager sent with the requests. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AdTestBase {

	static Location fix(String provider, long time, float accuracy, double lat, double lng) {
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		l.setLatitude(lat);
		l.setLongitude(lng);
		return l;
	}

	static boolean better(String provider, long ms, float accuracy) {
		Location current = fix(LocationManager.GPS_PROVIDER, 100_000, 50, 0, 0);
		// A null constructor argument is enough for isBetterLocation in these cases.
		return new MyLocation(null).isBetterLocation(fix(provider, 100_000 + ms, accuracy, 0, 0), current);
	}

	@Test
	public void betterLocationRules() {
		// Against the 50 m fix: over 30 s newer wins even at 900 m, over 30 s older loses even at
		// 1 m, 40 m wins though 20 s older from another provider, 150 m is 100 m worse and wins
		// only from the same provider, and 251 m is 201 m worse, past 200 m, so it loses.
		assertTrue("over 30 s newer", better("gps", 31_000, 900));
		assertFalse("over 30 s older", better("gps", -31_000, 1));
		assertTrue("more accurate", better("network", -20_000, 40));
		assertFalse("older, less accurate", better("gps", -1_000, 60));
		assertTrue("newer, no less accurate", better("network", 1_000, 50));
		assertTrue("newer, a little less accurate, same provider", better("gps", 1_000, 150));
		assertFalse("newer, a little less accurate, other provider", better("network", 1_000, 150));
		assertFalse("newer, over 200 m less accurate", better("gps", 1_000, 251));
	}

	@Test
	public void fixesGoWithTheRequestsUntilDestroy() throws Exception {
		Mobile159adContainer c = shownContainer();
		ShadowLocationManager locations = shadowOf(activity.getSystemService(LocationManager.class));
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), 5, 25.03, 121.56));
		// The GPS fix reaches Data as provider G with its coordinates.
		waitFor("gps fix", 5, () -> Data.locatProvider == 'G');
		assertEquals(25.03, Data.lat, 0);
		assertEquals(121.56, Data.lng, 0);

		c.getBamnnreAd("banner1", Mobile159adContainer.setAnimation(0));
		waitFor("ad", 10, () -> c.getChildAt(0) instanceof AdView);
		Request ad = BannerTest.adsFor("banner1").get(0);
		// Ad requests carry lat, lng and lt from Data.
		assertEquals("25.03", ad.get("lat"));
		assertEquals("121.56", ad.get("lng"));
		assertEquals("G", ad.get("lt"));

		// After destroy no ads are asked for over 5 s, and a fix 60 s newer no longer changes
		// Data.lat, so location updates stop too.
		c.destroy();
		int asked = BannerTest.adsFor("banner1").size();
		Thread.sleep(5000);
		assertEquals("no ads after destroy", asked, BannerTest.adsFor("banner1").size());
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER, System.currentTimeMillis() + 60_000, 5, 24.0, 120.0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25.03, Data.lat, 0);
	}
}
