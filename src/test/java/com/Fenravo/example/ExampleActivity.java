/*
 * A host Activity: onCreate builds a vertical layout with a banner container for app1, a button
 * for the full-screen ad and a list mixing text rows with ad rows, and onDestroy tears the banner
 * down. Example runs this Activity, and ListAdTest reuses RowAdapter and TextRow, filling the
 * public rows list itself.
 */
package com.Fenravo.example;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.Fenravo.AdListElement;
import com.Fenravo.ListElement;
import com.Fenravo.Mobile159adContainer;
import com.Fenravo.Mobile159listContainer;

import java.util.ArrayList;
import java.util.List;

/** A host app's Activity: a banner, a list with ad rows, and a button for the full-screen ad. */
public class ExampleActivity extends Activity {
	Mobile159adContainer banner;
	ListView list;
	Button fullScreen;
	/**
	 * Made by the field initializer, so it exists before onCreate fills it.
	 */
	final RowAdapter adapter = new RowAdapter(this);

	/** A plain row of the host's list. */
	public static class TextRow implements ListElement {
		final String text;

		public TextRow(String text) {
			this.text = text;
		}
		/**
		 * Builds a new TextView on each call; convertView is not reused.
		 */
		public View getViewForListElement(LayoutInflater inflater, Context context, View convertView) {
			TextView tv = new TextView(context);
			tv.setText(text);
			return tv;
		}
		public boolean isClickable() {
			return true;
		}
		public int getLayoutId() {
			// Returns the platform layout id, though getViewForListElement builds its view in
			// code.
			return android.R.layout.simple_list_item_1;
		}
	}

	/** The host's adapter: each row makes its own view. */
	public static class RowAdapter extends BaseAdapter {
		final Activity activity;
		public final List<ListElement> rows = new ArrayList<ListElement>();

		public RowAdapter(Activity activity) {
			this.activity = activity;
		}
		public int getCount() {
			return rows.size();
		}
		public Object getItem(int position) {
			return rows.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		/**
		 * Each row makes its own view, so ad rows and text rows share one adapter; item ids are
		 * simply the positions.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			return rows.get(position).getViewForListElement(activity.getLayoutInflater(), activity, convertView);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		banner = new Mobile159adContainer(this, "app1");
		layout.addView(banner);
		// The banner ad is requested in onCreate, before the layout becomes the content view.
		banner.getBamnnreAd("banner1", Mobile159adContainer.setAnimation(0));

		fullScreen = new Button(this);
		fullScreen.setText("Show a full-screen ad");
		// Both flags true: the setting whose dialog Example waits on to close by itself.
		fullScreen.setOnClickListener(v -> banner.getFullScreenAd("full1", true, true));
		layout.addView(fullScreen);

		// An ad row follows every second text row: Row 1, Row 2, ad, Row 3, Row 4, ad, six rows in
		// all.
		for (int i = 1; i <= 4; i++) {
			adapter.rows.add(new TextRow("Row " + i));
			if (i % 2 == 0) {
				AdListElement ad = new AdListElement();
				ad.setId("app1", "list1", Mobile159adContainer.setAnimation(1));
				adapter.rows.add(ad);
			}
		}
		list = new ListView(this);
		list.setAdapter(adapter);
		// listAdController is applied after the adapter is set, as ListAdTest also does.
		Mobile159listContainer.listAdController(list);
		// Height 0 with weight 1 gives the list the space left below the banner and button.
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
	}

	@Override
	protected void onDestroy() {
		// destroy runs before the Activity finishes; after it, no more ads are requested, as
		// LocationTest checks.
		banner.destroy();
		super.onDestroy();
	}
}
