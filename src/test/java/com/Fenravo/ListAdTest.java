/*
 * Checks list ads: an AdListElement row inside a RowAdapter list hooked up by listAdController
 * loads a list1 ad, is tracked in Data.mListAd, stops requesting once its row is removed, and
 * resumes when the row returns or when started again.
 */
package com.Fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.RelativeLayout;

import com.Fenravo.example.ExampleActivity.RowAdapter;
import com.Fenravo.example.ExampleActivity.TextRow;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** List ads: list rows from a host adapter, scrapped rows, stop and start. */
@RunWith(RobolectricTestRunner.class)
public class ListAdTest extends AdTestBase {
	/** The container of the list's ad row, once its ad is loaded. */
	static Mobile159listContainer shownAd(ListView list) {
		// Text rows are plain TextViews, so only ad rows are RelativeLayouts; a row's first child
		// is the list container, returned once it holds an AdView.
		for (int i = 0; i < list.getChildCount(); i++)
			if (list.getChildAt(i) instanceof RelativeLayout) {
				Mobile159listContainer c = (Mobile159listContainer) ((RelativeLayout) list.getChildAt(i)).getChildAt(0);
				if (c.getChildAt(0) instanceof AdView)
					return c;
			}
		return null;
	}

	static int listAds() {
		return BannerTest.adsFor("list1").size();
	}

	@Test
	public void adRowsShowListAdsAndStopWhenScrapped() throws Exception {
		// Registers app1 and waits for the data; the list later replaces this container as the
		// content view.
		shownContainer();
		AdListElement ad = new AdListElement();
		ad.setId("app1", "list1", Mobile159adContainer.setAnimation(2));
		RowAdapter adapter = new RowAdapter(activity);
		List<ListElement> rows = adapter.rows;
		rows.add(new TextRow("first"));
		rows.add(ad);
		rows.add(new TextRow("last"));
		ListView list = new ListView(activity);
		list.setAdapter(adapter);
		Mobile159listContainer.listAdController(list);
		activity.setContentView(list);

		waitFor("list ad", 10, () -> shownAd(list) != null);
		Mobile159listContainer first = shownAd(list);
		// List ads are requested with pt 3.
		assertEquals("3", BannerTest.adsFor("list1").get(0).get("pt"));
		assertEquals(BannerTest.content(BannerTest.adsFor("list1")),
				shadowOf((AdView) first.getChildAt(0)).getLastLoadDataWithBaseURL().data);
		// One entry per ad row, whose ad key holds the shown container.
		assertEquals(1, Data.mListAd.size());
		assertSame(first, Data.mListAd.get(0).get("ad"));

		rows.remove(ad);
		adapter.notifyDataSetChanged();
		// Removing the row and refreshing the adapter scraps its view and empties the entry's vid;
		// after 500 ms for a request in flight, five 1-second refresh periods must add none.
		waitFor("scrapped", 5, () -> "".equals(Data.mListAd.get(0).get("vid")));
		Thread.sleep(500);
		int asked = listAds();
		Thread.sleep(5000);
		assertEquals(asked, listAds());

		rows.add(ad);
		adapter.notifyDataSetChanged();
		waitFor("ad row again", 10, () -> shownAd(list) != null && listAds() > asked);
		Mobile159listContainer again = shownAd(list);
		// The 5-second sleep after stopListAd lets any request already under way land before
		// taking the count that startListAd must exceed.
		again.stopListAd();
		Thread.sleep(5000);
		int stopped = listAds();
		again.startListAd();
		waitFor("started again", 10, () -> listAds() > stopped);
	}
}
