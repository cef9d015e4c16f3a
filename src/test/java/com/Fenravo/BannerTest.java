/*
 * Drives Mobile159adContainer banners against the AdServer from AdTestBase, whose page answer sets
 * a 1-second refresh, and checks the getAd requests the server recorded. Each test builds a
 * registered container through shownContainer, asks for a slot, then uses waitFor to run
 * main-thread work until the expected child view or request count appears. adsFor and content read
 * the server's log: the requests for one slot, oldest first, and the c field of the newest answer,
 * which the shown AdView should hold.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.AdServer.Request;

/** Banner ads, demo mode, animations, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest extends AdTestBase {

	/**
	 * Filters the getAd log by the pid field, so each slot's requests are counted apart from the
	 * others sent in the same JVM.
	 */
	static List<Request> adsFor(String slot) {
		return server.requests("getAd").stream().filter(r -> slot.equals(r.get("pid"))).toList();
	}

	/**
	 * Needs at least one request whose answer is JSON; a slot answered with an error code such as
	 * -3 has no c field to read.
	 */
	static String content(List<Request> ads) throws Exception {
		return new JSONObject(ads.get(ads.size() - 1).answer()).getString("c");
	}

	@Test
	public void bannerShowsTheAdAndTheNextOneReplacesIt() throws Exception {
		Mobile159adContainer.steDemo(true);
		Mobile159adContainer c = shownContainer();
		Animation fadeIn = Mobile159adContainer.setAnimation(0);
		c.getBamnnreAd("banner1", fadeIn);
		waitFor("banner ad", 10, () -> c.getChildAt(0) instanceof AdView);
		AdView first = (AdView) c.getChildAt(0);
		List<Request> ads = adsFor("banner1");
		assertEquals("1", ads.get(0).get("pt"));
		assertEquals("1", ads.get(0).get("demo"));
		// The view loads exactly the HTML from the newest answer; pt is 1 for banners, and demo
		// follows steDemo.
		assertEquals(content(ads), shadowOf(first).getLastLoadDataWithBaseURL().data);

		// The load reaching 100 is what starts, on the container, the animation passed to
		// getBamnnreAd.
		shadowOf(first).getWebChromeClient().onProgressChanged(first, 100);
		assertSame(fadeIn, c.getAnimation());

		Mobile159adContainer.steDemo(false);
		// With a 1-second refresh, a new AdView replaces the first one rather than being added
		// beside it, so the count stays 1.
		waitFor("next ad", 10, () -> c.getChildAt(0) != first);
		assertEquals(1, c.getChildCount());
		ads = adsFor("banner1");
		assertEquals("0", ads.get(ads.size() - 1).get("demo"));
		String next = shadowOf((AdView) c.getChildAt(0)).getLastLoadDataWithBaseURL().data;
		assertEquals(content(ads), next);
		// The server numbers ads from one upward, so the replacement's HTML differs from the first
		// ad's.
		assertNotEquals(content(ads.subList(0, 1)), next);
	}

	@Test
	public void urlAdIsShownAndUnknownSlotStops() throws Exception {
		Mobile159adContainer c = shownContainer();
		c.getBamnnreAd("urlbanner1", Mobile159adContainer.setAnimation(3));
		waitFor("url ad", 10, () -> c.getChildAt(0) instanceof AdView);
		// A slot named with a url prefix gets a t of u, and the view loads the given address
		// instead of HTML.
		assertEquals(content(adsFor("urlbanner1")), shadowOf((AdView) c.getChildAt(0)).getLastLoadedUrl());

		Mobile159adContainer unknown = shownContainer();
		unknown.getBamnnreAd("nope", Mobile159adContainer.setAnimation(0));
		waitFor("-3", 10, () -> adsFor("nope").size() == 1);
		assertEquals("-3", adsFor("nope").get(0).answer());
		// Three seconds is three refresh periods: after a -3 answer the container sends no further
		// request and adds no view.
		Thread.sleep(3000);
		assertEquals(1, adsFor("nope").size());
		assertEquals(0, unknown.getChildCount());
	}

	@Test
	public void animationTypesFollowTheSwitch() {
		assertTrue(Mobile159adContainer.setAnimation(0) instanceof AlphaAnimation);
		assertTrue(Mobile159adContainer.setAnimation(1) instanceof ScaleAnimation);
		assertTrue(Mobile159adContainer.setAnimation(2) instanceof RotateAnimation);
		// Types 3 to 10 all give a TranslateAnimation; type 5 lasts 1000 ms, and a type outside 0
		// to 10, such as 42, falls back to a 50 ms fade.
		for (int type = 3; type <= 10; type++)
			assertTrue(Mobile159adContainer.setAnimation(type) instanceof TranslateAnimation);
		assertEquals(1000, Mobile159adContainer.setAnimation(5).getDuration());
		Animation other = Mobile159adContainer.setAnimation(42);
		assertTrue(other instanceof AlphaAnimation);
		assertEquals(50, other.getDuration());
	}

	@Test
	public void hiddenWindowStopsTheBannerAndShownAgainStartsIt() throws Exception {
		Mobile159adContainer c = shownContainer();
		c.getBamnnreAd("banner2", Mobile159adContainer.setAnimation(1));
		waitFor("banner ad", 10, () -> adsFor("banner2").size() == 1);
		// Hiding the window stops the refresh; the 500 ms pause lets a request already sent land
		// before counting, then five refresh periods must add none.
		showWindow(activity, false);
		Thread.sleep(500);
		int asked = adsFor("banner2").size();
		Thread.sleep(5000);
		assertEquals(asked, adsFor("banner2").size());

		// Regaining focus restarts the requests without the window being shown again.
		c.onWindowFocusChanged(true);
		waitFor("ads again", 10, () -> adsFor("banner2").size() > asked);
	}
}
