/*
 * Shows rotating web ads inside a FrameLayout and falls back to a stored banner image when the
 * device is offline. Work moves through prepareData. It registers the device first
 * (getUserMIDRunnable), then loads the page list (getUserPageRunnable), and once data is ready it
 * starts the RotateAdRunnable loop. That loop posts for an ad, swaps in a new WebView on the UI
 * thread, sleeps, and queues itself again. The flags adPlay, playAct, linkchecking and hasWindow
 * are shared between the UI thread and the single worker thread, and they decide whether each loop
 * keeps going. When the device is offline, checkInternetRunnable polls every 10 seconds until it
 * can call prepareData again.
 */
package com.Fenravo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ad container that expects an Activity context. All network calls run on its private scheduler,
 * and every view change is posted back with runOnUiThread.
 */
@SuppressLint("ViewConstructor")
public class Mobile159adContainer extends FrameLayout {

	/**
	 * The pool has one thread, so queued runnables run one at a time. A runnable that sleeps, such
	 * as the poll or rotation loop, delays everything queued behind it.
	 */
	private final ScheduledExecutorService scheduler = Executors
			.newScheduledThreadPool(1);
	/**
	 * Bound to the thread that builds the container. prepareData uses it so that location setup
	 * runs on that thread even when prepareData is called from the worker.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in the checkInternetRunnable constructor before the task is queued. Most callers test it
	 * first, so normally only one polling task is alive.
	 */
	private boolean linkchecking = false;
	/**
	 * Static cache that every instance shares. It is decoded once from data.getBanner() the first
	 * time an offline banner is shown.
	 */
	static Drawable bannerDrawable = null;

	/**
	 * Static, so the app id from the most recently built container is the one sent by every
	 * instance.
	 */
	private static String my159appID;
	/**
	 * Static and reloaded by each constructor. All instances read the same Data object.
	 */
	static Data data;
	/**
	 * True only while the window is visible. The poll and rotation loops end on their next pass
	 * when it is false.
	 */
	private boolean hasWindow = false;
	protected String myPageID;
	protected advertisement myContent = null;
	Activity application;
	/**
	 * adPlay means an ad was requested, and prepareData restarts rotation only while it is true.
	 * playAct means a rotation loop is queued or running. offplay marks a banner request, the only
	 * kind that gets the offline image.
	 */
	private boolean adPlay = false;
	private boolean playAct = false;
	private boolean offplay = false;
	/**
	 * Written by the WebChromeClient when a page reaches 100 percent. The rotation loop waits up
	 * to three extra intervals for it before the final interval.
	 */
	private static boolean finishView = false;
	protected static final String TAG = "inMobile159";
	private Animation myAnimation;
	/**
	 * Shared retry budget. Each post lowers it and each successful reply resets it to 10.
	 * prepareData schedules nothing once it drops below 0, which takes 11 failed posts in a row
	 * (10 to -1).
	 */
	private static int Linkcheck = 10;

	/**
	 * Throws ClassCastException if the context is not an Activity.
	 */
	public Mobile159adContainer(Context context, String mobile159AppId) {
		super(context);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1){
			// Lets network and disk work run on this thread without a StrictMode penalty;
			// prepareData can run here directly from the constructor.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy);
			this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		}
		if (Utils.deBug)
			Log.v(TAG, "Your mobile159 ID is " + mobile159AppId);
		application = (Activity) context;
		my159appID = mobile159AppId;
		Utils.getSystemInfo(application);

		// Load shared data before choosing a step, because prepareData decides between
		// registration, page fetch and rotation from this state.
		data = Data.getData(application);
		myContent = null;
		this.setBackgroundColor(Color.TRANSPARENT);
		// When online, the first step runs at once on the constructing thread. When offline,
		// polling starts and calls prepareData once connectivity returns.
		if (Utils.ishaveInternet()) {
			prepareData();
		} else {
			if (!linkchecking)
				scheduler.execute(new checkInternetRunnable(this));
		}
	}

	/**
	 * Maps true to 1 and false to 0 and returns the same boolean. Data.demo is sent as field 8 of
	 * every ad request.
	 */
	public final static boolean steDemo(boolean demo) {
		if (demo)
			Data.demo = 1;
		else
			Data.demo = 0;
		if (Data.demo == 0)
			return false;
		else
			return true;
	}

	/**
	 * Starts banner rotation only when online, data is ready and no loop is active. If a loop is
	 * already active, the else branch clears playAct, so that loop stops after its current wait.
	 * adPlay stays true, so a later prepareData or startAd can start a fresh loop for the new
	 * page.
	 */
	public void getBamnnreAd(String pagename, Animation animation) {
		adPlay = true;
		offplay = true;
		myPageID = pagename;
		myAnimation = animation;
		if (Utils.ishaveInternet() && data.isDataReady() && !playAct) {
			playAct = true;
			scheduler.execute(new RotateAdRunnable(this, my159appID,
					myPageID));
		} else {
			// Only the offline case starts polling. When online but data is not ready, rotation
			// starts later from prepareData because adPlay is already set.
			if (!Utils.ishaveInternet() && !linkchecking) {
				scheduler.execute(new checkInternetRunnable(this));
				if (Utils.deBug)
					Log.v(TAG, "getBamnnreAd no internet");
			}
			playAct = false;
		}
	}

	/**
	 * List variant. It sends the caller's type and uses list sizing. Unlike the banner request, on
	 * failure it also clears adPlay, so prepareData will not restart it; only another call does.
	 */
	protected void getListAd(String pagename, Animation animation, String type) {
		adPlay = true;
		offplay = false;
		myPageID = pagename;
		myAnimation = animation;
		if (Utils.ishaveInternet() && data.isDataReady() && !playAct) {
			playAct = true;
			scheduler.execute(new RotateAdRunnable(this, my159appID,
					myPageID, type));
		} else {
			if (!Utils.ishaveInternet() && !linkchecking) {
				scheduler.execute(new checkInternetRunnable(this));
				if (Utils.deBug)
					Log.v(TAG, "getListAd no internet");
			}
			playAct = false;
			adPlay = false;
		}
	}

	public void getFullScreenAd(String pagename, boolean exitBtn,
			boolean autoClose) {
		// Resources are looked up by name in the host app. getIdentifier returns 0 for a missing
		// name, and a style of 0 selects the FullScreenAd constructor without a theme.
		int lay = this.getResources().getIdentifier(
				"mobile159_fullscreen_ad", "layout",
				application.getPackageName());
		int lid = this.getResources().getIdentifier("adLayout", "id",
				application.getPackageName());
		int bid = this.getResources().getIdentifier("buttonlayout", "id",
				application.getPackageName());
		int btnimg = this.getResources().getIdentifier(
				"mobile159ad_exit", "drawable",
				application.getPackageName());
		int sty = this.getResources().getIdentifier("Mobile159_fullscreen_Ad",
				"style", application.getPackageName());
		if (Utils.ishaveInternet() && data.isDataReady()) {
			// Sizes the dialog from page "2", or from the "dialog" entry when that page is
			// missing.
			LayoutParams params = setParams("2", "dialog");
			final FullScreenAd dialog;
			if (sty == 0)
				dialog = new FullScreenAd(this);
			else
				dialog = new FullScreenAd(this, sty);
			dialog.setDialogView(lay, lid, bid, btnimg, params, my159appID,
					pagename, exitBtn, autoClose);
			dialog.setCancelable(false);
			playAct = false;
			// RotateAdRunnable refuses to run while this flag is true, so any banner loop on
			// screen ends on its next pass.
			Data.fullScreenAdShow = true;
			dialog.exitbtn.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// Closes only on finger release. Returning false leaves the touch to other
					// handlers.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						dialog.endDialog();
					}
					return false;
				}
			});
		} else {
			if (Utils.deBug)
				Log.v(TAG, "getFullScreenAd no internet or not finish");
		}
	}

	/**
	 * Polls connectivity every 10 seconds while the view still has a window. It resumes
	 * prepareData when the network returns.
	 */
	private static class checkInternetRunnable implements Runnable {

		private WeakReference<Mobile159adContainer> Owner159ViewReference;

		public checkInternetRunnable(Mobile159adContainer runnView) {
			this.Owner159ViewReference = new WeakReference<Mobile159adContainer>(
					runnView);
			// Set on the caller's thread before the task is queued, so checks made meanwhile
			// already see a poll in progress.
			runnView.linkchecking = true;
		}

		public synchronized void run() {
			if (Utils.deBug)
				Log.v(TAG, "CIR Start");
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference
					.get();
			// A collected or hidden view ends the poll. The flag is cleared only for a view that
			// still exists, so a later start can poll again.
			if (Mobile159adViewLayout != null && Mobile159adViewLayout.hasWindow) {
				if (Utils.ishaveInternet()) {
					if (Utils.deBug)
						Log.v(TAG, "CIR finish");
					Mobile159adViewLayout.linkchecking = false;
					Mobile159adViewLayout.prepareData();
				} else {
					if (Utils.deBug)
						Log.v(TAG, "CIR no internet");
					// Offline with an ad requested. playAct is cleared so prepareData can start a
					// new loop later, and banner requests get the stored image on the UI thread.
					if (Mobile159adViewLayout.adPlay) {
						Mobile159adViewLayout.playAct = false;
						if (Mobile159adViewLayout.offplay)
							Mobile159adViewLayout.application
									.runOnUiThread(new OffLineAdRunnable(
											Mobile159adViewLayout));
					}
					try {
						if (Utils.deBug)
							Log.v(TAG, "CIR Stop");
						// Holds the only worker thread for 10 seconds, then queues this same
						// instance again. Any other queued task waits behind each poll.
						Thread.sleep(1000 * 10);
						Mobile159adViewLayout.scheduler.execute(this);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (Mobile159adViewLayout != null
						&& !Mobile159adViewLayout.hasWindow)
					Mobile159adViewLayout.linkchecking = false;
				if (Utils.deBug)
					Log.v(TAG, "CIR finish ");
				return;
			}
		}
	}

	/**
	 * Registers the device once to get its MID. It posts device and screen details with the app id
	 * and saves the comma-separated reply through setDefaultAD.
	 */
	private static class getUserMIDRunnable implements Runnable {

		private String LinkAddress = "getMID";
		private WeakReference<Mobile159adContainer> Owner159ViewReference;
		private String OwnerAppId;

		public getUserMIDRunnable(Mobile159adContainer runView,
				String my159appID) {
			this.Owner159ViewReference = new WeakReference<Mobile159adContainer>(
					runView);
			this.OwnerAppId = my159appID;
			Utils.getBuildInfo();
		}

		public synchronized void run() {
			String[] valueData;
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference
					.get();
			if (Mobile159adViewLayout != null) {
				// Does nothing once a MID is stored, so a duplicate queued task returns without a
				// post.
				if (data.getMID().equals("")) {
					String r = null;
					valueData = new String[] {
							"a_" + Utils.sdkName,
							Utils.phoneManufacturer,
							Utils.phoneModel,
							Utils.IMEI_MAC,
							Utils.wPixels + "X" + Utils.hPixels,
							Utils.xdpi + "X" + Utils.ydpi,
							OwnerAppId
									};
					Linkcheck--;
					r = Utils
							.doPost(LinkAddress, Utils.getMidKey, valueData, true);
					// null, "-1" and "-2" are failures. When online, this task does not retry;
					// only an offline failure starts polling, and it does so without checking
					// linkchecking.
					if (r == null || r.equals("-1") || r.equals("-2")) {
						if (Utils.ishaveInternet()) {
							if ("-1".equals(r)) {
								if (Utils.deBug)
									Log.i(TAG, "新設備註冊時出錯");
							} else if ("-2".equals(r)) {
								if (Utils.deBug)
									Log.i(TAG, "無參數");
							}
						} else {
							if (Utils.deBug)
								Log.i(TAG, "GUM no internet");
							Mobile159adViewLayout.scheduler
									.execute(new checkInternetRunnable(
											Mobile159adViewLayout));
						}
					} else {
						Linkcheck = 10;
						String[] request = r.split(",");
						data.setDefaultAD(Mobile159adViewLayout.application,
								request);
						if (Utils.deBug)
							Log.v(TAG, "GUM The connection is complete");
						// With a MID stored, prepareData moves on to the page fetch.
						Mobile159adViewLayout.prepareData();
					}
				}
				return;
			} else {
				if (Utils.deBug)
					Log.i(TAG, "GUM view lost");
				return;
			}
		}
	}

	/**
	 * Loads the app's page list and saves the comma-separated reply through setPage. It runs only
	 * while data is not yet ready.
	 */
	private static class getUserPageRunnable implements Runnable {

		private String LinkAddress = "getAllAppPage";
		private WeakReference<Mobile159adContainer> Owner159ViewReference;
		private String OwnerAppId;

		public getUserPageRunnable(Mobile159adContainer runView,
				String my159appID) {
			this.Owner159ViewReference = new WeakReference<Mobile159adContainer>(
					runView);
			this.OwnerAppId = my159appID;
		}

		public synchronized void run() {
			String[] valueData;
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference
					.get();
			if (Mobile159adViewLayout != null && Utils.ishaveInternet()) {
				if (!data.isDataReady()) {
					String r = null;
					// Payload order: MID, app id, longitude, latitude, location provider, network
					// provider, phone service.
					valueData = new String[] {
							data.getMID(),
							OwnerAppId,
							String.valueOf(Data.lng),
							String.valueOf(Data.lat),
							String.valueOf(Data.locatProvider),
							String.valueOf(Utils.internetProvider),
							Utils.phoneService};
					Linkcheck--;
					r = Utils.doPost(LinkAddress, Utils.getUserPageKey,
							valueData, true);
					if (r == null || r.equals("-1") || r.equals("-2")) {
						if (Utils.ishaveInternet()) {
							if ("-1".equals(r)) {
								if (Utils.deBug)
									Log.i(TAG, "新設備註冊時出錯");
							} else if ("-2".equals(r)) {
								if (Utils.deBug)
									Log.i(TAG, "無參數");
							} else {
								if (Utils.deBug)
									Log.i(TAG, "error");
							}
							// An online failure retries through prepareData. Each try lowers
							// Linkcheck, and prepareData waits 500 ms whenever it is not 10, so
							// retries are paced and stop after the counter passes 0.
							Mobile159adViewLayout.prepareData();
						} else {
							if (Utils.deBug)
								Log.i(TAG, "GUM no internet");
							Mobile159adViewLayout.scheduler
									.execute(new checkInternetRunnable(
											Mobile159adViewLayout));
						}
					} else {
						Linkcheck = 10;
						String[] request = r.split(",");
						data.setPage(request);
						if (Utils.deBug)
							Log.v(TAG, "GUP The connection is complete");
						Mobile159adViewLayout.prepareData();
					}
				}
				return;
			} else {
				if (Mobile159adViewLayout == null) {
					if (Utils.deBug)
						Log.i(TAG, "GUP view lost");
					return;
				} else if (!Utils.ishaveInternet()
						&& !Mobile159adViewLayout.linkchecking) {

					Mobile159adViewLayout.scheduler
							.execute(new checkInternetRunnable(
									Mobile159adViewLayout));
					if (Utils.deBug)
						Log.i(TAG, "GUP no internet");
				}
			}
		}
	}

	/**
	 * Runs on the UI thread and puts the stored banner image in place of the web ad.
	 */
	private static class OffLineAdRunnable implements Runnable {
		private WeakReference<Mobile159adContainer> Owner159ViewReference;

		public OffLineAdRunnable(Mobile159adContainer adWhirlLayout) {
			this.Owner159ViewReference = new WeakReference<Mobile159adContainer>(
					adWhirlLayout);
		}

		public void run() {
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference
					.get();
			if (Mobile159adViewLayout != null) {
				// Clears the current ad so its data is dropped while offline.
				Mobile159adViewLayout.myContent = null;
				// An empty container gets the image, and a WebView child is replaced by it. If the
				// first child is already an ImageView, the banner is already showing and nothing
				// changes.
				if (Mobile159adViewLayout.getChildCount() == 0) {
					ImageView iv = new ImageView(Mobile159adViewLayout.application);
					if (bannerDrawable == null) {
						ByteArrayInputStream bais = data.getBanner();
						bannerDrawable = Drawable.createFromStream(bais, "product_image");
					}
					iv.setImageDrawable(bannerDrawable);
					Mobile159adViewLayout.addView(iv, Mobile159adViewLayout
							.setParams("1", "banner"));
					if (Utils.deBug)
						Log.v(TAG, "is off line play ");
				} else if (Mobile159adViewLayout.getChildAt(0) instanceof WebView) {
					Mobile159adViewLayout.removeAllViews();
					ImageView iv = new ImageView(Mobile159adViewLayout.application);
					if (bannerDrawable == null) {
						ByteArrayInputStream bais = data.getBanner();
						bannerDrawable = Drawable.createFromStream(bais, "product_image");
					}
					iv.setImageDrawable(bannerDrawable);
					Mobile159adViewLayout.addView(iv, Mobile159adViewLayout
							.setParams("1", "banner"));
				} else {
					if (Utils.deBug)
						Log.i(TAG, "view lost");
				}
				// When online again, prepareData runs here on the UI thread. When offline, a poll
				// starts unless one is running; the poll that posted this runnable normally still
				// holds the flag.
				if (Utils.ishaveInternet()) {
					Mobile159adViewLayout.prepareData();
				} else {
					if (!Mobile159adViewLayout.linkchecking) {
						Mobile159adViewLayout.scheduler
								.execute(new checkInternetRunnable(
										Mobile159adViewLayout));
					}
				}
			}
		}
	}

	/**
	 * One ad rotation loop. Each pass fetches an ad, shows it, waits, and queues itself again
	 * while adPlay and playAct both hold.
	 */
	private static class RotateAdRunnable implements Runnable {

		private String LinkAddress = "getAd";
		private WeakReference<Mobile159adContainer> Owner159ViewReference;
		/**
		 * Slots 0 to 3 are fixed at construction: MID, app id, page id and type. Slots 4 to 8 are
		 * refreshed on every pass: location, network provider and demo flag.
		 */
		private String[] valueData = new String[9];
		private JSONObject result;
		LayoutParams params ;

		public RotateAdRunnable(Mobile159adContainer adWhirlLayout,
				String my159appID, String pageId) {
			this.Owner159ViewReference = new WeakReference<Mobile159adContainer>(
					adWhirlLayout);
			// Banner sizes come from page "1", or from "banner" when it is missing. The list
			// constructor uses page "3", or "list".
			params = adWhirlLayout.setParams("1", "banner");
			valueData[0] = data.getMID();
			valueData[1] = my159appID;
			valueData[2] = pageId;
			valueData[3] = "1";
		}

		public RotateAdRunnable(Mobile159adContainer adWhirlLayout,
				String my159appID, String pageId, String type) {
			this.Owner159ViewReference = new WeakReference<Mobile159adContainer>(
					adWhirlLayout);
			params = adWhirlLayout.setParams("3", "list");
			valueData[0] = data.getMID();
			valueData[1] = my159appID;
			valueData[2] = pageId;
			valueData[3] = type;
		}

		public synchronized void run() {
			Mobile159adContainer Mobile159adViewLayout = Owner159ViewReference
					.get();
			// All five checks must hold. Clearing playAct, hiding the window or opening a
			// full-screen ad therefore ends the loop at its next pass.
			if (Mobile159adViewLayout != null && Utils.ishaveInternet()
					&& Mobile159adViewLayout.playAct
					&& !Data.fullScreenAdShow && Mobile159adViewLayout.hasWindow) {
				String r = null;
				valueData[4] = String.valueOf(Data.lng);
				valueData[5] = String.valueOf(Data.lat);
				valueData[6] = String.valueOf(Data.locatProvider);
				valueData[7] = String.valueOf(Utils.internetProvider);
				valueData[8] = String.valueOf(Data.demo);
				// Any type containing "3" is treated as a list ad.
				if (valueData[3].indexOf("3") != -1) {
					boolean viewCanSee = true;
					if (Data.mListAd != null)
						for (int i = 0; i < Data.mListAd.size(); i++) {
							if (Data.mListAd.get(i).get("pid")
									.equals(valueData[2])) {
								// A matching list entry with an empty vid skips the post and sets
								// r to "-4". The run then returns without rescheduling and without
								// changing any flag.
								if (Data.mListAd.get(i).get("vid").toString().equals("")) {
									viewCanSee = false;
									r = "-4";
									break;
								}
							}
						}
					if (viewCanSee) {
						Linkcheck--;
						r = Utils.doPost(LinkAddress, Utils.getAdkey,
								valueData, true);
						if (Utils.deBug)
							Log.v(TAG, "ListAD The connection is complete");
					}
				} else {
					Linkcheck--;
					r = Utils.doPost(LinkAddress, Utils.getAdkey, valueData,
							true);
					if (Utils.deBug)
						Log.v(TAG, "BannerAD The connection is complete");
				}
				if (r == null || r.equals("-1") || r.equals("-2")
						|| r.equals("-3") || r.equals("-4")) {
					// "-3" rejects the page id. It clears both flags and always logs, so the
					// prepareData below starts no new loop.
					if ("-3".equals(r)) {
						Mobile159adViewLayout.playAct = false;
						Mobile159adViewLayout.adPlay = false;
						Log.e(TAG, "版位ID無效，您可能尚未註冊版位資訊或未開啟版位,請至159開發商官網修改");
					} else if ("-4".equals(r)) {
						if (Utils.deBug)
							Log.i(TAG, "ListAd stop 重複播放偵測---跳出");
						return;
					} else {
						if (Utils.deBug)
							Log.i(TAG, "下載失敗");
						// Other failures clear playAct, so prepareData can start a new loop at
						// once, in banner form, while adPlay holds.
						if ( Mobile159adViewLayout.adPlay) {
							Mobile159adViewLayout.playAct = false;
						}
					}
					if (Utils.ishaveInternet()){
						Mobile159adViewLayout.prepareData();
					}else
						Mobile159adViewLayout.scheduler
								.execute(new checkInternetRunnable(
										Mobile159adViewLayout));

				} else {
					Linkcheck = 10;
					try {
						// The reply is JSON with "id", "t" (type) and "c" (content). The current
						// page id is stored with it for click reports.
						result = new JSONObject(r);

						if (Mobile159adViewLayout.myContent == null)
							Mobile159adViewLayout.myContent = new advertisement();
						Mobile159adViewLayout.myContent.id = result
								.getString("id");
						Mobile159adViewLayout.myContent.ty = result.getString("t");
						Mobile159adViewLayout.myContent.c = result.getString("c");
						Mobile159adViewLayout.myContent.pid = valueData[2];
						Mobile159adViewLayout.forceLayout();
						// When the container is empty or shows the offline image, all children are
						// cleared and the WebView is added alone. Otherwise the new WebView is
						// added before the old child is removed.
						if (Mobile159adViewLayout.getChildCount() == 0
								|| Mobile159adViewLayout.getChildAt(0) instanceof ImageView) {
							// 第一次載入廣告
							Mobile159adViewLayout.application
									.runOnUiThread(new Runnable() {

										public void run() {
											Mobile159adViewLayout
													.removeAllViews();
											WebView wv = Mobile159adViewLayout
													.createWebview(

															Mobile159adViewLayout.application,
															Mobile159adViewLayout);
											// Type "u" loads c as a URL. Any other type loads c as
											// inline markup with Data's MIME type and encoding.
											if (Mobile159adViewLayout.myContent.ty
													.equals("u"))
												wv.loadUrl(Mobile159adViewLayout.myContent.c);
											else {
												wv.loadDataWithBaseURL("",
														Mobile159adViewLayout.myContent.c,
														Data.mimetype, Data.encoding,
														"");
											}
											Mobile159adViewLayout.addView(
													wv, params);
										}
									});

						} else { // add , remove
							Mobile159adViewLayout.application
									.runOnUiThread(new Runnable() {

										public void run() {
											View oldView = Mobile159adViewLayout
													.getChildAt(0);
											WebView wv = Mobile159adViewLayout
													.createWebview(
															Mobile159adViewLayout.application,
															Mobile159adViewLayout);
											if (Mobile159adViewLayout.myContent.ty
													.equals("u"))
												wv.loadUrl(Mobile159adViewLayout.myContent.c);
											else
												wv.loadDataWithBaseURL("",
														Mobile159adViewLayout.myContent.c,
														Data.mimetype, Data.encoding,
														"");
											Mobile159adViewLayout.addView(
													wv, params);
											Mobile159adViewLayout
													.removeView(oldView);
										}
									});
						}
						// Uses the getTime interval in seconds. With 10 and a page that has
						// already finished, the wait is 10 s; if it never finishes, three extra
						// waits make it 40 s.
						for (int i = 0; finishView == false && i < 3; i++)
							Thread.sleep(data.getTime() * 1000);
						Thread.sleep(data.getTime() * 1000);
						if (Mobile159adViewLayout.adPlay
								&& Mobile159adViewLayout.playAct){
							if (Utils.deBug)
								Log.v(TAG, "change ad");
							
							// Queues this same instance again, reusing its params and fixed
							// payload slots.
							Mobile159adViewLayout.scheduler.execute(this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A bad JSON reply ends the loop by clearing playAct. An interrupted
						// sleep, for example from shutdownNow in destroy, also ends it because
						// nothing is rescheduled.
						Mobile159adViewLayout.playAct = false;
						if (Utils.deBug) {
							Log.e(TAG, "ad JSONObject error");
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						if (Utils.deBug){
							Log.e(TAG, "ad Thread.sleep error");
						}
					}
				}
				return;
			} else {
				// A missing view ends here. A view without a window clears playAct so a later
				// startAd can start a new loop.
				if (Mobile159adViewLayout == null
						|| !Mobile159adViewLayout.hasWindow) {
					if (Utils.deBug)
						Log.i(TAG, "view lost");
					if (Mobile159adViewLayout == null)
						return;
					Mobile159adViewLayout.playAct = false;
				}
				if (!Mobile159adViewLayout.playAct || Data.fullScreenAdShow) {
					Mobile159adViewLayout.playAct = false;
					if (Utils.deBug)
						Log.i(TAG, "Ad stop");
				}
				// Only an offline stop starts polling, and only if no poll is running.
				if (!Utils.ishaveInternet() && !Mobile159adViewLayout.linkchecking) {
					if (Utils.deBug)
						Log.i(TAG, "no internet");
					Mobile159adViewLayout.scheduler
							.execute(new checkInternetRunnable(
									Mobile159adViewLayout));
				}
			}
		}
	}

	/**
	 * Reports an ad click with the ad id, app id and page id plus current location. The server
	 * reply is ignored.
	 */
	private static class ReturnAdRunnable implements Runnable {
		private String LinkAddress = "clickAd";
		private String[] valueData = new String[8];

		public ReturnAdRunnable(String myAdID, String my159appID, String pageId) {
			valueData[0] = data.getMID();
			valueData[1] = myAdID;
			valueData[2] = my159appID;
			valueData[3] = pageId;
		}

		public synchronized void run() {
			// Nothing is sent while offline, so that click is not reported.
			if (Utils.ishaveInternet()) {
				valueData[4] = String.valueOf(Data.lng);
				valueData[5] = String.valueOf(Data.lat);
				valueData[6] = String.valueOf(Data.locatProvider);
				valueData[7] = String.valueOf(Utils.internetProvider);
				if (Utils.deBug)
					Log.v(TAG, "The Ad click");
				Utils.doPost(LinkAddress, Utils.clickAdkey, valueData, true);
			}
		}
	}

	/**
	 * Picks the next step from shared state: MID registration, then page fetch, then rotation. If
	 * a MID exists but the page count is above 3 while data is not ready, nothing is scheduled.
	 */
	void prepareData() {
		// Location setup runs once, on the handler's thread, until Data.locationManager is set.
		if (Data.locationManager == null) {
			if (Utils.deBug)
				Log.v(TAG, "no location");
			handler.post(new Runnable() {
				public void run() {
					Data.locate((LocationManager) application
							.getSystemService(Context.LOCATION_SERVICE));
				}
			});
			Utils.internet(application);
		}
		// Waits 500 ms on the calling thread after any failed post, which spaces out retries.
		if (Linkcheck != 10)
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		if (Linkcheck >= 0) {
			if (data.isDataReady()) {
				// Starts the banner-form loop only if an ad was requested and none is active.
				// Setting playAct first blocks a second start.
				if (adPlay && !playAct) {
					playAct = true;
					scheduler.execute(new RotateAdRunnable(this, my159appID,
							myPageID));
				}
			} else {
				if (data.getMID().equals(""))
					scheduler.execute(new getUserMIDRunnable(this, my159appID));
				else if (data.getPageSize() <= 3)
					scheduler.execute(new getUserPageRunnable(this, my159appID));
			}
		}
	}

	/**
	 * Builds bottom-centred LayoutParams from a page entry, where index 1 is the width and index 2
	 * the height. Precondition: data holds either pageId or defaultId.
	 */
	private LayoutParams setParams(String pageId, String defaultId) {
		SparseArray<Object> bannerSize = data.getPage(pageId);
		if (bannerSize == null)
			bannerSize = data.getPage(defaultId);
		String width = bannerSize.get(1).toString();
		String height = bannerSize.get(2).toString();
		return new LayoutParams(Integer.parseInt(width),
				Integer.parseInt(height), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL);
	}

	final WebView createWebview(Activity activity,
			final Mobile159adContainer container) {
		// Every ad gets a new AdView with its own clients, and each client points back at this
		// container.
		WebView wv = new AdView(activity);
		WebChromeClient mychromeClient = new WebChromeClient() {
			public void onShowCustomView(View view,
					WebChromeClient.CustomViewCallback callback) {
			};

			public void onProgressChanged(WebView view, int newProgress) {
				// Marks the page finished, which shortens the rotation wait, and plays the chosen
				// animation on the container.
				if (newProgress == 100) {
					if (Utils.deBug)
						Log.v(TAG, "download finish");
					finishView = true;
					startMyAnimation(container);
				} else
					finishView = false;
			}
		};
		wv.setWebChromeClient(mychromeClient);
		WebViewClient myWebViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any navigation first stops rotation, so the loop ends after its current wait.
				stopAd();
				// The prefixes are matched anywhere in the URL. Matching URLs go to dolink and are
				// kept out of the WebView.
				if (url.indexOf("call:") != -1 || url.indexOf("map:") != -1
						|| url.indexOf("download:") != -1
						|| url.indexOf("web:") != -1
						|| url.indexOf("youtube:") != -1
				){
					dolink(url);
					return true;
				}else
					return super.shouldOverrideUrlLoading(view, url);
			}

			// Strips the prefix by its length (5, 4, 9, 4, 8), assuming the URL starts with it.
			// For example, "call:0123" becomes a dial intent for "tel:0123", and "web:" or
			// "youtube:" links open as browsable view intents.
			public void dolink(String mUrl) {
				Intent intent = null;
				if (Utils.ishaveInternet()) {
					if (mUrl.indexOf("call:") != -1) {
						mUrl = mUrl.substring(5);
						intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
								+ mUrl));
					} else if (mUrl.indexOf("map:") != -1) {
						mUrl = mUrl.substring(4);
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"
								+ mUrl));
					} else if (mUrl.indexOf("download:") != -1) {
						mUrl = mUrl.substring(9);
						intent = browsableIntent(mUrl);
					} else if (mUrl.indexOf("web:") != -1) {
						mUrl = mUrl.substring(4);
						intent = browsableIntent(mUrl);
					} else if (mUrl.indexOf("youtube:") != -1) {
						mUrl = mUrl.substring(8);
						intent = browsableIntent(mUrl);
					}
					// The click report runs on its own thread, so it does not wait behind a
					// sleeping task on the scheduler.
					new Thread(new ReturnAdRunnable(myContent.id,
							my159appID, myContent.pid)).start();
					getContext().startActivity(intent);
					stopAd();
				}
			}

			// A view intent with the browsable category. Its component and selector are cleared
			// (the selector only on API 15 and up), so resolution goes through normal matching.
			private Intent browsableIntent(String link) {
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
				viewIntent.setComponent(null);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
					viewIntent.setSelector(null);
				return viewIntent;
			}
		};
		wv.setWebViewClient(myWebViewClient);
		return wv;
	}

	/**
	 * Returns a new animation for a type code. 0 is a fade, 1 a scale, 2 a rotation, 3 and 4 slide
	 * from the left and right, 5 and 6 from the top and bottom, and 7 to 10 slide in from the
	 * corners. Any other code gets a 50 ms fade.
	 */
	public final static Animation setAnimation(int type) {
		Animation am;
		switch (type) {
		case 0:
			am = new AlphaAnimation(0.1f, 1.0f);
			am.setDuration(500);
			break;
		case 1:
			am = new ScaleAnimation(0, 1.4f, 0, 1.4f, Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);
			am.setDuration(500);
			break;
		case 2:
			am = new RotateAnimation(0, 350, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			am.setDuration(500);
			break;
		case 3:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);

			am.setDuration(500);
			break;
		case 4:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
			am.setDuration(500);
			break;
		case 5:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);

			am.setDuration(1000);
			break;
		case 6:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);

			am.setDuration(1000);
			break;
		case 7:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			am.setDuration(500);
			break;
		case 8:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
			am.setDuration(500);
			break;
		case 9:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
			am.setDuration(500);
			break;
		case 10:
			am = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
			am.setDuration(500);
			break;
		default:
			am = new AlphaAnimation(0.1f, 1.0f);
			am.setDuration(50);
		}
		return am;
	}

	/**
	 * Runs on the UI thread from the WebChromeClient. It animates the whole container, not just
	 * the new WebView.
	 */
	private void startMyAnimation(Mobile159adContainer container) {
		setAnimation(container.myAnimation);
		startAnimation(container.myAnimation);
	}
	
	/**
	 * Drops the Activity and the current ad, releases Data, and calls shutdownNow. That interrupts
	 * a sleeping poll or rotation task and discards queued tasks.
	 */
	public final void destroy(){		
		application = null;
		myContent = null;
		data.destroy();
		scheduler.shutdownNow();
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Acts only when hasWindow changes, so repeated callbacks do not start a second loop.
		if (visibility == View.VISIBLE && hasWindow == false) {
			hasWindow = true;
			startAd();
		} else if (visibility != View.VISIBLE && hasWindow == true) {
			hasWindow = false;
			stopAd();
		}
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Losing window focus is treated like becoming invisible, so ads pause whenever the window
		// loses focus.
		if (hasWindowFocus && hasWindow == false) {
			onWindowVisibilityChanged(View.VISIBLE);
		} else if (!hasWindowFocus && hasWindow == true) {
			onWindowVisibilityChanged(View.INVISIBLE);
		}
	}

	/**
	 * Only clears playAct. adPlay stays set, so startAd can resume rotation later.
	 */
	protected void stopAd() {
		stopBannerAd();
	}
	protected void stopBannerAd() {
		if (Utils.deBug)
			Log.v(TAG, "Ad stop  ID = " + myPageID);
		if (playAct)
			playAct = false;
	}
	protected void stopListAd() {
		if (Utils.deBug)
			Log.v(TAG, "Ad stop  ID = " + myPageID);
		if (playAct)
			playAct = false;
	}

	/**
	 * Always resumes in banner form, even for a container that was showing a list ad.
	 */
	protected void startAd() {
			startBannerAd();
	}

	protected void startBannerAd() {
		if (Utils.deBug)
			Log.v(TAG, "banner START ID = " + myPageID);
		// If data is not ready, prepareData runs the missing setup step. Otherwise the loop
		// restarts after one second, but only when an ad was requested, none is active and the
		// window is visible.
		if (Utils.ishaveInternet()) {
			if (!data.isDataReady()) {
				playAct = false;
				prepareData();
			} else if (adPlay && !playAct && hasWindow) {
				playAct = true;
				scheduler.schedule(new RotateAdRunnable(this, my159appID,
						myPageID), 1, TimeUnit.SECONDS);
				if (Utils.deBug)
					Log.v(TAG, "banner restart" + myPageID);
			}
		} else if (!linkchecking){
			playAct = false;
			scheduler.execute(new checkInternetRunnable(this));
			if (Utils.deBug)
				Log.v(TAG, "no internet" + my159appID);
		}
	}
	/**
	 * Same as startBannerAd but restarts the loop with list type "3".
	 */
	protected void startListAd() {
		if (Utils.deBug)
			Log.v(TAG, "List START  ID = " + myPageID);
		if (Utils.ishaveInternet()) {
			if (!data.isDataReady()) {
				playAct = false;
				prepareData();
			} else if (adPlay && !playAct && hasWindow) {
				playAct = true;
				scheduler.schedule(new RotateAdRunnable(this, my159appID,
						myPageID, "3"), 1, TimeUnit.SECONDS);
				if (Utils.deBug)
					Log.v(TAG, "List restart" + myPageID);
			}
		}else if (!linkchecking){
			playAct = false;
			scheduler.execute(new checkInternetRunnable(this));
			if (Utils.deBug)
				Log.v(TAG, "no internet" + my159appID);
		}
	}
}
