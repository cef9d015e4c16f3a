/*
 * Supplies a list row that never reacts to clicks: it inflates a layout looked up by name, adds a
 * Mobile159listContainer to it and asks that container for a list ad. The ad uses the app id, page
 * name and animation stored by setId, so setId must be called before getViewForListElement.
 */
package com.Fenravo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class AdListElement implements ListElement {

	String myappid;
	String mypid;
	Animation myAnimation;
	
	/**
	 * The pagename argument becomes the page id later passed to getListAd.
	 */
	public void setId(String myappid, String pagename, Animation myAnimation) {
		this.myappid = myappid;
		this.mypid = pagename;
		this.myAnimation = myAnimation;
	}

	@Override
	public View getViewForListElement(LayoutInflater layoutInflater, Context context, View view) {
		// The layout id is resolved by name from the host app's resources at run time, so it does
		// not have to be compiled into this package.
		RelativeLayout relativeLayout = (RelativeLayout) layoutInflater.inflate(
				context.getResources().getIdentifier("mobile159_listad_item", "layout", context.getPackageName()),  
							null);
		Mobile159listContainer ad = new Mobile159listContainer(context,myappid);
		relativeLayout.addView(ad);
		// The container is passed as its own view argument, and getListAd reads its parent, so it
		// must be added to relativeLayout before this call.
		ad.getListAd(mypid, myAnimation,ad);
		return relativeLayout;
	}

	@Override
	public int getLayoutId() {
		return android.R.layout.simple_list_item_1;
	}

	@Override
	public boolean isClickable() {
		return false;
	}

	
	
}
