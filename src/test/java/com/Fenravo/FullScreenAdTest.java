/*
 * Tests the full-screen dialog that getFullScreenAd opens over a showing banner, and what happens
 * when a link in an ad view is followed. Each test first shows a banner1 ad, then asks for full1
 * and finds the FullScreenAd through ShadowDialog, reading its AdView from the adLayout child. The
 * server closes ads after 2 seconds and records each getAd and clickAd form, which the tests
 * compare with the ad ids it handed out. Data.fullScreenAdShow is the shared flag the tests watch
 * while a full-screen ad is in progress.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.AdServer.Request;

/** The full-screen ad and ad clicks. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest extends AdTestBase {

	/**
	 * Leaves a registered container in the Activity with a banner1 AdView showing, so the
	 * full-screen request runs beside a live banner.
	 */
	Mobile159adContainer bannerShowing() throws Exception {
		Mobile159adContainer c = shownContainer();
		c.getBamnnreAd("banner1", Mobile159adContainer.setAnimation(0));
		waitFor("banner ad", 10, () -> c.getChildAt(0) instanceof AdView);
		return c;
	}

	/**
	 * The latest dialog must both be a FullScreenAd and be showing, since a closed earlier dialog
	 * stays the latest until a new one is shown.
	 */
	static FullScreenAd showingDialog() throws Exception {
		waitFor("dialog", 10, () -> ShadowDialog.getLatestDialog() instanceof FullScreenAd
				&& ShadowDialog.getLatestDialog().isShowing());
		return (FullScreenAd) ShadowDialog.getLatestDialog();
	}

	static AdView adViewOf(Dialog d) {
		return (AdView) ((ViewGroup) d.findViewById(R.id.adLayout)).getChildAt(0);
	}

	/**
	 * The id field of the newest getAd answer for the slot, which click reports must carry as
	 * adid.
	 */
	static String lastAdId(String slot) throws Exception {
		List<Request> ads = BannerTest.adsFor(slot);
		return new JSONObject(ads.get(ads.size() - 1).answer()).getString("id");
	}

	@Test
	public void fullScreenAdShowsPausesTheBannerAndClosesItself() throws Exception {
		Mobile159adContainer c = bannerShowing();
		c.getFullScreenAd("full1", false, true);
		// waitOffMain runs no main-thread work, so the request arriving shows it comes from a
		// library thread; half a second later the static WebView still holds no data, because its
		// load is posted to the main thread.
		waitOffMain("full1 asked", 10, () -> BannerTest.adsFor("full1").size() == 1);
		Thread.sleep(500);
		WebView wv = ReflectionHelpers.getStaticField(FullScreenAd.class, "wv");
		assertNull("the ad loads on the UI thread", shadowOf(wv).getLastLoadDataWithBaseURL());
		FullScreenAd d = showingDialog();
		Request ad = BannerTest.adsFor("full1").get(0);
		// Full-screen requests carry pt 2.
		assertEquals("2", ad.get("pt"));
		assertEquals(BannerTest.content(BannerTest.adsFor("full1")), shadowOf(adViewOf(d)).getLastLoadDataWithBaseURL().data);
		assertTrue(Data.fullScreenAdShow);
		// With the first flag false, the exit button is left out of the layout.
		assertNull(d.exitbtn.getParent());
		// The banner request count taken now must grow again once the dialog is gone.
		int banners = BannerTest.adsFor("banner1").size();

		// The answer's s is 2 seconds; 3 more allow for delay.
		waitFor("closed after s seconds", 2 + 3, () -> !d.isShowing());
		assertFalse(Data.fullScreenAdShow);
		waitFor("banner again", 10, () -> BannerTest.adsFor("banner1").size() > banners);
	}

	@Test
	public void exitButtonOrMissingResourceClosesTheAdAndUnknownSlotNeverShows() throws Exception {
		Mobile159adContainer c = bannerShowing();
		c.getFullScreenAd("full1", true, false);
		FullScreenAd r = showingDialog();
		WebViewClient client = shadowOf(adViewOf(r)).getWebViewClient();
		// default.jpg is served with status 200, so this resource keeps the dialog open even after
		// the main thread runs.
		client.onLoadResource(adViewOf(r), server.url() + "default.jpg");
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("a resource that loads keeps the ad", r.isShowing());
		// The server answers 404 for missing; the check runs on another thread, so the dialog is
		// still showing right after the call and closes within five seconds.
		client.onLoadResource(adViewOf(r), server.url() + "missing");
		assertTrue("resources are checked off the UI thread", r.isShowing());
		waitFor("closed on a missing resource", 5, () -> !r.isShowing());

		c.getFullScreenAd("full1", true, false);
		FullScreenAd d = showingDialog();
		// With the first flag true the exit button sits in buttonlayout, and an ACTION_UP on it
		// closes the dialog at once, without a looper run.
		assertSame(d.findViewById(R.id.buttonlayout), d.exitbtn.getParent());
		d.exitbtn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(d.isShowing());

		// For an unknown slot the flag turns on before any answer, then the -3 answer clears it
		// without a new dialog, so the latest dialog is still the closed one.
		c.getFullScreenAd("nope", false, true);
		assertTrue(Data.fullScreenAdShow);
		waitFor("closed on -3", 10, () -> !Data.fullScreenAdShow);
		assertEquals("-3", BannerTest.adsFor("nope").get(0).answer());
		assertSame(d, ShadowDialog.getLatestDialog());
	}

	@Test
	public void adLinksStartTheirIntentsAndReportTheClick() throws Exception {
		AdView banner = (AdView) bannerShowing().getChildAt(0);
		String bannerAd = lastAdId("banner1");
		WebViewClient client = shadowOf(banner).getWebViewClient();
		// The call:, map: and web: prefixes become tel:, geo: and a browsable http address and are
		// started as Activities with true returned; a plain http address returns false and starts
		// nothing.
		assertTrue(client.shouldOverrideUrlLoading(banner, "call:0912345678"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0912345678", dial.getDataString());
		assertTrue(client.shouldOverrideUrlLoading(banner, "map:25.03,121.56"));
		assertEquals("geo:25.03,121.56", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(client.shouldOverrideUrlLoading(banner, "web:http://127.0.0.1/shop"));
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://127.0.0.1/shop", web.getDataString());
		assertTrue(web.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertFalse(client.shouldOverrideUrlLoading(banner, "http://127.0.0.1/plain"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Each handled link reports a click from a library thread; the server answers 1 because it
		// issued that ad id.
		waitOffMain("three clicks off the UI thread", 5, () -> server.requests("clickAd").size() == 3);
		for (Request click : server.requests("clickAd")) {
			assertEquals(bannerAd, click.get("adid"));
			assertEquals("banner1", click.get("pid"));
			assertEquals("1", click.answer());
		}

		// A fresh banner container replaces the previous one; with both flags false, following a
		// link in the full-screen ad also closes the dialog.
		bannerShowing().getFullScreenAd("full1", false, false);
		FullScreenAd d = showingDialog();
		assertTrue(shadowOf(adViewOf(d)).getWebViewClient().shouldOverrideUrlLoading(adViewOf(d), "call:0912345678"));
		assertEquals("tel:0912345678", shadowOf(activity).getNextStartedActivity().getDataString());
		assertFalse(d.isShowing());
		waitOffMain("full-screen click off the UI thread", 5, () -> server.requests("clickAd").size() == 4);
		// The fourth click names the full-screen ad and its slot, not the banner's.
		assertEquals(lastAdId("full1"), server.requests("clickAd").get(3).get("adid"));
		assertEquals("full1", server.requests("clickAd").get(3).get("pid"));
	}
}
