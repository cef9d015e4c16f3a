/*
 * Contract for list rows that build their own view from a possibly recycled convertView and report
 * their clickability and layout id.
 */
package com.Fenravo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public interface ListElement{
	View getViewForListElement(LayoutInflater inflater, Context context, View convertView);
	boolean isClickable();
	int getLayoutId();
}
