/*
 * Ad container for list rows: full-screen and banner requests do nothing here, and starting or
 * stopping maps to the parent's list-ad methods. getListAd records in Data.mListAd which list row
 * currently hosts each page's ad and then asks the parent for a list ad. listAdController installs
 * a recycler listener, so a scrapped row clears its entry's row id and stops that entry's
 * container.
 */
package com.Fenravo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsListView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 開放使用的廣告容器
 */
@SuppressLint("ViewConstructor")
public class Mobile159listContainer extends Mobile159adContainer {

	public Mobile159listContainer(Context context, String MobileAppId) {
		super(context,MobileAppId);
		
	}
	
	@Override
	public void getFullScreenAd(String pageId, boolean exitBtn,boolean autoClose) {
		
	}
	@Override
	public void getBamnnreAd(String pageId , Animation animation) {
		
	}

	/**
	 * Data.mListAd keeps one entry per page id: pid, vid (the parent view's hash code as its
	 * toString prints it, after '@' or '{') and the first container created for that id. Later calls only update vid.
	 */
	public void getListAd(String pageId , Animation animation,View myView){
		boolean isOld=false;
		
		// The id is the token after the first '@', '{' or space; a parent printing
		// android.widget.RelativeLayout{1a2b3c V.E... gives id[1] = 1a2b3c.
		String[] id=myView.getParent().toString().split("[@{ ]");
		
		if(Data.mListAd != null){
			for(int i=0;i<Data.mListAd.size();i++){
				//如果發現pagename為一樣則說明他曾經建立過一個廣告
				if(Data.mListAd.get(i).get("pid").equals(pageId)){
					
					HashMap<String, Object> item = (Data.mListAd.get(i));
					item.put("vid", id[1]);
					isOld=true;
					break;
				}
			}
		}else{
			Data.mListAd=new ArrayList<HashMap<String, Object>>();
			isOld=false;
		}
		// A page id seen before keeps its first container under "ad", so a later scrap stops that
		// container, not this one.
		if(isOld==false){
			if(Utils.deBug)
				Log.v("inMobile159", "add new id = "+pageId);
			HashMap<String, Object> item=new HashMap<String, Object>();
			item.put("pid", pageId);
			item.put("vid", id[1]);
			item.put("ad", this);
			
			Data.mListAd.add(item);
			
		}else{
			if(Utils.deBug)
				Log.v("inMobile159", "is ord id = "+pageId);
		}
			
		
		super.getListAd(pageId, animation,"3");
	}
	
	
	/**
	 * 暫停廣告框收到資訊
	 */
	public void stopListAd(){
		super.stopBannerAd();
	}
	/**
	 * 啟動廣告框接收資訊
	 */
	public void startListAd(){
		super.startListAd();
	}
	@Override
	protected void startAd() {
		super.startListAd();
	}
	@Override
	protected void stopAd() {
		super.stopListAd();
	}
	/**
	 * Must be given the list view that shows these ads. A scrapped view matches when the id parsed
	 * from its own toString equals a stored vid, and only the first match is handled.
	 */
	public final static void listAdController(AbsListView showview){
		
		showview.setRecyclerListener(new AbsListView.RecyclerListener(){

			@Override
			public void onMovedToScrapHeap(View view) {
				String[] id=view.toString().split("[@{ ]");
				if(Data.mListAd != null){
					for(int i=0;i<Data.mListAd.size();i++){
						if(Data.mListAd.get(i).get("vid").equals(id[1])){
							HashMap<String, Object> item = (Data.mListAd.get(i));
							// With vid cleared, the entry stops matching until getListAd records a
							// new row for its page.
							item.put("vid", "");
							((Mobile159listContainer)Data.mListAd.get(i).get("ad")).stopListAd();
							break;
						}
					}
				}
				
			}
			
		});
	}
	
}
