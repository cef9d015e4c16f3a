/*
 * Holds SDK-wide state as one instance created when the class loads, plus static fields: the
 * member id and a default banner image cached in SharedPreferences, the refresh time, a list of ad
 * page slots, the last known location and the list-ad registry. getData loads the id and banner
 * from preferences whenever the id is unset and then returns the shared instance. Page slots start
 * as three defaults, banner, list and dialog, and setPage appends slots sent by the server. locate
 * registers GPS and network listeners, and destroy removes them.
 */
package com.Fenravo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

 class Data {
	/**
	 * Null or empty means not loaded yet, and getData then reads it from preferences.
	 */
	private static String MID = null;
	/**
	 * Default refresh time, replaced by the first value given to setPage.
	 */
	private static int Time = 30;
	/**
	 * Each entry maps key 0 to the page name, key 1 to the width and key 2 to the height. Defaults
	 * store Integer sizes, while setPage stores the sizes as Strings.
	 */
	private ArrayList<SparseArray<Object>> Pages;
	//default ad image bytes
	private static ByteArrayInputStream banner = null;
	
	private static Data instance=new Data();
	static final String mimetype="text/html";
	static final String encoding="utf-8";
	
	static MyLocation gpsListener = null;
	static MyLocation networkListener = null;
	static LocationManager locationManager;
	
	//for get lat
	protected static Double lat = 0.0;
	//for get lng 
	protected static Double lng = 0.0;
	//for Demo
	protected static int demo =0;
	protected static char locatProvider='N';
	//廣告會自動的更新其廣告內容 但List廣告需要一個arrayList
	//來儲存的給每個id的seeAndgone id&廣告class
	protected static ArrayList<HashMap<String, Object>> mListAd=null;
	
	
	//full show
	protected static boolean fullScreenAdShow = false;
	
	private Data() {
		ArrayList<SparseArray<Object>> temp=new ArrayList<SparseArray<Object>>();
		
		//載入廣告頁面的預設資料
		String[] pagename={"banner","list","dialog"};
		// Sizes are multiplied by Utils.density and truncated; with a density of 2.0 the banner
		// slot is 640 by 100 pixels.
		int[] width={(int)(320 * Utils.density),(int)(320 * Utils.density),(int)(300 * Utils.density)};
		int[] height={(int)(50 * Utils.density),(int)(25 * Utils.density),(int)(250 * Utils.density)};
		
		
		
		for(int i=0;i<3;i++){
			SparseArray<Object> pageItem=new SparseArray<Object>();
			pageItem.put(0, pagename[i]);
			pageItem.put(1, width[i]);
			pageItem.put(2, height[i]);
			temp.add(pageItem);
		}
		
		
		Pages = temp;
	}
	/**
	 * Rebuilds the three defaults and drops every slot added by setPage. Density is read again, so
	 * a changed Utils.density takes effect.
	 */
	protected void reSetPages(){
		if(Pages!=null){
			ArrayList<SparseArray<Object>> temp=new ArrayList<SparseArray<Object>>();
		
			//載入廣告頁面的預設資料
			String[] pagename={"banner","list","dialog"};
			int[] width={(int)(320 * Utils.density),(int)(320 * Utils.density),(int)(300 * Utils.density)};
			int[] height={(int)(50 * Utils.density),(int)(25 * Utils.density),(int)(250 * Utils.density)};
			
			
			
			for(int i=0;i<3;i++){
				SparseArray<Object> pageItem=new SparseArray<Object>();
				pageItem.put(0, pagename[i]);
				pageItem.put(1, width[i]);
				pageItem.put(2, height[i]);
				temp.add(pageItem);
			}
			
			
			Pages = temp;
		}
	}
	/**
	 * The activity is used only to reach SharedPreferences, and only when MID is unset. setBanner
	 * ignores an empty stored string, so a missing DefaultAD leaves banner as it was.
	 */
	protected static Data getData(Activity activity){
		if(MID==null || MID.equals("")){
			SharedPreferences settings = activity.getSharedPreferences("159_PREF", Context.MODE_PRIVATE);		
			
			String mid = settings.getString("MID", "");
			String productBase64= settings.getString("DefaultAD", "");
			setBanner(productBase64);
			setMID(mid);
		}
		return instance;
	}
	/**
	 * value[0] is the member id and value[1] is passed to Utils, which returns the image as a
	 * Base64 string. Both are written with commit, which writes synchronously, and then cached in
	 * the static fields.
	 */
	protected void setDefaultAD(Activity activity,String[] value){
		//不存在資料才寫入SharedPreferences
		if(getMID().equals("") || getMID()==null || getBanner()==null){
			Utils utils =new Utils();
			//預設廣告Base64
			String bitmapBase64 = utils.getURLBitmapString(value[1]);
			SharedPreferences settings = activity.getSharedPreferences("159_PREF", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("MID", value[0]);
			editor.putString("DefaultAD", bitmapBase64);
			editor.commit();
			setMID(value[0]);
			setBanner(bitmapBase64);
		}
	}
	protected String getMID() {
		return MID;
	}
	private static void setMID(String mID) {
		MID = mID;
	}
	protected ByteArrayInputStream getBanner() {
		return banner;
	}
	/**
	 * Each call decodes into a new stream. getBanner hands this same stream object to every
	 * caller, so all readers share its read position.
	 */
	protected static void setBanner(String base64) {
		if(base64.equals(""))
			return;
		
		byte[] data= Base64.decode(base64.getBytes(), Base64.DEFAULT);
		//保存Byte[]成為inputstream
		banner = new ByteArrayInputStream(data);
	}
	
	protected int getTime() {
		return Time;
	}
	private static void setTime(int time) {
		Time = time;
	}
	/**
	 * Linear search on key 0 in which the first match wins. Defaults come first, so a server slot
	 * that reuses a default name is never returned, and an unknown name gives null.
	 */
	protected SparseArray<Object> getPage(String pagename) {
		for(int i=0;i<Pages.size();i++){
			if(Pages.get(i).get(0).toString().equals(pagename))
				return Pages.get(i);
		}
		return null;
	}
	protected int getPageSize() {
		return Pages.size();
	}
	/**
	 * Expects value[0] to be the refresh time, value[1] a slot count n, and then n triples of
	 * name, width and height; slot i reads indexes 3i-1, 3i and 3i+1. With n=2, the slots come
	 * from indexes 2-4 and 5-7. A non-numeric first or second value makes parseInt throw
	 * NumberFormatException.
	 */
	protected void setPage(String[] value) {
		if(value==null || value.length==0)
			return;
		
		
		//設置重整時間
		setTime(Integer.parseInt(value[0]));
		//宣告並設置廣告位置大小及寬度
		SparseArray<Object> pageItem;
		for(int i=1;i<=Integer.parseInt(value[1]);i++){
			pageItem=new SparseArray<Object>();
			pageItem.put(0, value[3*i-1]);
			pageItem.put(1, value[3*i]);
			pageItem.put(2, value[3*i+1]);
			Pages.add(pageItem);
		}
		
	}

	/**
	 * The size must exceed 3 because the three default slots are always present, so at least one
	 * server slot has to have been added.
	 */
	protected boolean isDataReady() {
		if(!getMID().equals("") && getPageSize()>3)
			return true;
		else{
			return false;
		}
	}
	
	/**
	 * Stores the manager for destroy and keeps any listener already set, so each provider is
	 * requested at most once. GPS asks for updates every 5000 ms and network every 3000 ms, with
	 * no minimum distance. A rejected request resets its listener so a later call can try again.
	 */
	protected static void locate(LocationManager locationManager){
		Data.locationManager=locationManager;
		
		 try {
			if (gpsListener == null) {
			 gpsListener = new MyLocation(locationManager);
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0.0F,
			gpsListener);
			}
		 } catch (IllegalArgumentException eg) {
		 	if(Utils.deBug)
		 		Log.v("Mobile159-Data_locate", "GPS IllegalArgumentException");
			gpsListener = null;
		 }
		 try {
			if (networkListener == null) {
			 networkListener = new MyLocation(locationManager);
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000L, 0.0F,
			networkListener);
			}
		 } catch (IllegalArgumentException e) {
			if(Utils.deBug)
				Log.v("Mobile159-Data_locate", "AGPS IllegalArgumentException");
			 networkListener=null;
		 }
	}
	
	/**
	 * Each listener is nulled after removal so that locate will register it anew.
	 */
	public void destroy(){
		if(gpsListener != null){
			locationManager.removeUpdates(gpsListener);
			gpsListener=null;
		}
		if(networkListener != null){
			locationManager.removeUpdates(networkListener);
			networkListener=null;
		}
	}
	
}
