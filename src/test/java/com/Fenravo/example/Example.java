/*
 * Runs ExampleActivity from launch to destroy against its own AdServer, prints each ad a user
 * would see, then every request the server recorded. shown and rowAds read what each AdView was
 * given, so the printout shows the HTML or address served. Each step waits with
 * AdTestBase.waitFor, which also runs the main looper so the library's posted work happens.
 */
package com.Fenravo.example;

import static com.Fenravo.AdTestBase.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.Fenravo.AdTestBase;
import com.Fenravo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.AdServer;

/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server and prints what its user
 * would see: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	/** What an ad's WebView shows: the HTML it was given, or the address it loads. */
	static String shown(Object view) {
		// Anything but a WebView, such as the default image or an empty container, counts as
		// nothing shown.
		if (!(view instanceof WebView))
			return null;
		WebView wv = (WebView) view;
		// HTML ads are loaded with loadDataWithBaseURL and URL ads by address; whichever was used
		// is returned.
		return shadowOf(wv).getLastLoadDataWithBaseURL() != null ? shadowOf(wv).getLastLoadDataWithBaseURL().data
				: shadowOf(wv).getLastLoadedUrl();
	}

	/** What the list's ad rows show, row by row. */
	static List<String> rowAds(ExampleActivity activity) {
		List<String> ads = new ArrayList<String>();
		// Only ad rows, RelativeLayouts holding the list container, add an entry, which is null
		// until their ad has loaded.
		for (int i = 0; i < activity.list.getChildCount(); i++)
			if (activity.list.getChildAt(i) instanceof RelativeLayout)
				ads.add(shown(((ViewGroup) ((ViewGroup) activity.list.getChildAt(i)).getChildAt(0)).getChildAt(0)));
		return ads;
	}

	@Test
	public void run() throws Exception {
		// Port 0 lets the system pick a free port; refresh is 2 s and close 3 s, and mobile159.url
		// must be set before the Activity is built, since onCreate creates the container.
		AdServer server = new AdServer(0, 2, 3, "banner1,list1,full1");
		System.setProperty("mobile159.url", server.url());
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
		ExampleActivity activity = controller.get();
		AdTestBase.showWindow(activity, true);

		waitFor("banner ad", 20, () -> shown(activity.banner.getChildAt(0)) != null);
		String first = shown(activity.banner.getChildAt(0));
		System.out.println("== banner ad: " + first);
		// Waits until every ad row holds a loaded ad.
		waitFor("list ads", 10, () -> !rowAds(activity).contains(null));
		for (String ad : rowAds(activity))
			System.out.println("== list row ad: " + ad);

		// The button asks for full1, whose dialog closes itself after the 3 s the server gives.
		activity.fullScreen.performClick();
		waitFor("full-screen ad", 10, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("== full-screen ad: " + shown(((ViewGroup) dialog.findViewById(R.id.adLayout)).getChildAt(0)));
		waitFor("full-screen ad closes itself", 10, () -> !dialog.isShowing());
		System.out.println("== full-screen ad closed itself");

		// The banner refreshes every 2 seconds, so a different ad appears.
		waitFor("next banner ad", 20, () -> !first.equals(shown(activity.banner.getChildAt(0))));
		System.out.println("== banner ad: " + shown(activity.banner.getChildAt(0)));


		// Destroying the Activity destroys the banner through onDestroy before the requests are
		// printed.
		controller.pause().stop().destroy();
		System.out.println("== the stand-in's requests:");
		for (String endpoint : new String[] { "getMID", "getAllAppPage", "getAd", "clickAd" })
			for (AdServer.Request r : server.requests(endpoint))
				System.out.println(r);
	}
}
