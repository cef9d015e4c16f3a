/*
 * Turns off the active network through ShadowConnectivityManager, checks that the banner falls
 * back to an image without asking the server, then restores the network and waits for the AdView.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** Offline: the stored default ad while offline, the ads again once online. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest extends AdTestBase {

	@Test
	public void offlineBannerShowsTheDefaultAdUntilTheNetworkIsBack() throws Exception {
		Mobile159adContainer c = shownContainer();
		ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
		ShadowConnectivityManager network = shadowOf(cm);
		NetworkInfo online = cm.getActiveNetworkInfo();
		network.setActiveNetworkInfo(null);

		c.getBamnnreAd("banner1", Mobile159adContainer.setAnimation(0));
		waitFor("default ad", 5, () -> c.getChildAt(0) instanceof ImageView);
		// The ImageView has a drawable, and no getAd was sent while offline.
		assertNotNull(((ImageView) c.getChildAt(0)).getDrawable());
		assertEquals(0, BannerTest.adsFor("banner1").size());

		network.setActiveNetworkInfo(online);
		// Within 15 s a single AdView replaces the image, after exactly one request.
		waitFor("ad when online", 10 + 5, () -> c.getChildAt(0) instanceof AdView);
		assertEquals(1, c.getChildCount());
		assertEquals(1, BannerTest.adsFor("banner1").size());
	}
}
