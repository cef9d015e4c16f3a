/*
 * Shows a dimmed dialog holding a WebView ad for an ad container. setDialogView builds the window,
 * WebView and exit button and starts a background request; a valid reply loads the ad and calls
 * showDialog on the UI thread, while failed replies end the dialog. showDialog marks the ad as
 * shown, hides the container and either schedules an automatic close after the server's seconds or
 * shows the exit button. endDialog dismisses the dialog and lets the container reload and show
 * again. The activity, WebView, ad data and close time are static, so all instances share them.
 */
package com.Fenravo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 使用Dialog Theme  
 */
class FullScreenAd extends Dialog {
	/**
	 * Set by each constructor; the runnables use it to reach Data and to run code on the UI
	 * thread.
	 */
	private static Activity application;
	/**
	 * Created on the first successful reply and overwritten by later ones; its id is sent with
	 * click reports.
	 */
	private static advertisement myAdc;
	//存取ad Container
	private Mobile159adContainer myRootView;
	//存取ad fullScreenAd
	private ViewGroup avg,bvg;
	
	//加入進度條
	private ProgressBar progressbar;
	private static String my159appID;
	private static String myPageID;
	private static WebView wv;
	/**
	 * Seconds before auto close: 3 until a successful request sets it to the server's s value.
	 */
	private static int stopTime = 3;
	private static final String TAG="inFullScreenAd";
	protected Button exitbtn;
	/**
	 * Decides whether showDialog adds the exit button.
	 */
	boolean exitBtn;
	boolean autoClose;
	
	/**
	 * @param myView Mobile159adContainer
	 * @param theme 可自訂一個theme
	 */
	protected FullScreenAd(Mobile159adContainer myView, int theme){
		super(myView.getContext(), theme);
		progressbar=null;
		this.myRootView =myView;
		application=(Activity)myView.getContext();
	}
	protected FullScreenAd(Mobile159adContainer myView){
		super(myView.getContext());
		progressbar=null;
		this.myRootView =myView;
		application=(Activity)myView.getContext();
	}
	/**
	 * Must run before showDialog because it sets avg, bvg, wv and exitbtn. The layout params p
	 * size both the window and the WebView.
	 */
	protected void setDialogView(int showViewId,int advertisementLayout, int imagebtnLayout, int imagebtn,FrameLayout.LayoutParams p,String appid,String pagename,boolean isbtn,boolean autoClose){
		
		my159appID=appid;
		myPageID=pagename;
		this.autoClose=autoClose;
		
		// Without auto close the user needs a way out, so the button is forced on; with auto
		// close, isbtn decides.
		if(autoClose==false){
			this.exitBtn=true;
		}else{
			this.exitBtn=isbtn;
		}
		
		//無視標頭
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//顯示和留抓畫面
		setContentView(showViewId);
		avg = findViewById(advertisementLayout);
		avg.setBackgroundColor(Color.TRANSPARENT);
		WindowManager.LayoutParams lp =getWindow().getAttributes();
		lp.height=p.height;
		lp.width=p.width;
		//設定背景暗度
		lp.dimAmount=0.9f;
		getWindow().setAttributes(lp);
		//背景變暗
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		
		//userView
		wv=new AdView(application);
		setMyView(wv);
		
		exitbtn=new Button(application);
		// An imagebtn of 0 means no drawable was given, so a text button about 40 dp square is
		// used instead.
		if(imagebtn==0){
			exitbtn.setText(" X ");
			exitbtn.setWidth((int)(40 * Utils.density));
			exitbtn.setHeight((int)(40 * Utils.density));
		}else{
			exitbtn.setBackgroundResource(imagebtn);
		}
		//廣告位置
		avg.addView(wv,p);
		
		// The one-thread executor runs the request once; shutdown lets the queued task finish
		// before the thread is released.
		ScheduledExecutorService executor=Executors.newScheduledThreadPool(1);
		executor.execute(new GetAdRunnable(my159appID,myPageID,this));
		executor.shutdown();
		
		// With imagebtnLayout 0 the button goes into the ad layout itself at 45 dp square;
		// otherwise it goes into the given layout.
		if(imagebtnLayout==0){
			bvg=avg;
			android.widget.LinearLayout.LayoutParams btnparams = new android.widget.LinearLayout.LayoutParams((int)(45 * Utils.density),(int)(45 * Utils.density));
			exitbtn.setLayoutParams(btnparams);
		}else{
			bvg = findViewById(imagebtnLayout);
		}
		bvg.setBackgroundColor(Color.TRANSPARENT);
		
	}
	
	
	/**
	 * Called on the UI thread by GetAdRunnable once the ad has started loading. The progress bar
	 * is added after show, and the progress callback in setMyView hides it at 100.
	 */
	final void showDialog(){
		
		super.show();
		
		
		//加入進度條
		progressbar=new ProgressBar(getContext());
		//設定顯示範圍和位置
		FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(80,80,Gravity.CENTER);
		avg.addView(progressbar, params);
		
		
		//發出通知在每次切換畫面都會被觸發
		myRootView.onWindowVisibilityChanged(View.INVISIBLE);
		Data.fullScreenAdShow=true;
		
		if(autoClose){
			// A stopTime of 0 or less sets no timer and shows the button instead. A value of 5
			// closes the dialog 5000 ms after it appears.
			if(stopTime>0){
				new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                //關閉 
		            	endDialog();
		            }
		        },stopTime*1000);
			}else{
				this.exitBtn=true;
			}
		}
		if(exitBtn){
			showbtn();
		}
		
	}
	/**
	 * Can be reached from the timer, a load error, a failed request or a click. The isShowing
	 * check skips dismiss on a closed dialog, but prepareData and the visibility change run on
	 * every call.
	 */
	protected void endDialog(){
		//webview
		wv.stopLoading();
		wv.clearView();
		if(isShowing()){
			dismiss();
		}
		
		
		myRootView.prepareData();
		myRootView.onWindowVisibilityChanged(View.VISIBLE);
		Data.fullScreenAdShow=false;
	}
	/**
	 * Fades the button in from 10% to full opacity over 500 ms before adding it to bvg.
	 */
	protected void showbtn(){
		AlphaAnimation am = new AlphaAnimation(0.1f,1.0f);
		//設置生效時間
		am.setDuration(500);
		//設置按鈕
		exitbtn.setAnimation(am);
		bvg.addView(exitbtn);
	}
	
	/**
	 *設定廣告載入型態
	 */
	private void setMyView(WebView v){
		WebChromeClient mychromeClient = new WebChromeClient(){
	        // Scales 0-100 progress to the Activity's 0-10000 range. The bar hides at 100 and
	        // appears again when a later load reports less.
	        public void onProgressChanged(WebView view, int newProgress) {
	            ((Activity) view.getContext()).setProgress(newProgress*100);
	            
	            if(progressbar != null){
	            	if(newProgress == 100){
	            		progressbar.setVisibility(View.GONE);
	            		if(Utils.deBug)
		            		Log.v(TAG, "download finish");
	            	}
	            	else{
            			if(progressbar.getVisibility() == View.GONE)
            				progressbar.setVisibility(View.VISIBLE);
        			}
	            }
	            
	        }
	    };
	    v.setWebChromeClient(mychromeClient);
		
	    WebViewClient myWebViewClient=new WebViewClient(){
	    	public boolean shouldOverrideKeyEvent(WebView view,KeyEvent event) { 
	    		return super.shouldOverrideKeyEvent(view, event);
	        }
	    	@Override
        	public void onLoadResource(WebView view, String url){
        		// Each resource URL is requested again, off the UI thread, to read its status; any
        		// status other than 200, or a failed request (-1), closes the dialog.
        		new Thread(() -> {
        			HttpGet httpRequest = new HttpGet(url);
	                HttpClient httpclient = new DefaultHttpClient(); 
	                HttpResponse response = null;
	                try { 
	                     response = httpclient.execute(httpRequest); 
	                } catch (ClientProtocolException e) { 
	                        	e.printStackTrace();
	                } catch (IOException e) { 
	                        	e.printStackTrace();
	                } 
	                int error = response != null ? response.getStatusLine().getStatusCode() : -1;
	                // The connection manager is shut down whatever the outcome, releasing the
	                // client's connections.
	                httpclient.getConnectionManager().shutdown();
	                if(error != 200){
	                	application.runOnUiThread(FullScreenAd.this::endDialog);
	                }
        		}).start();
        		
        		super.onLoadResource(view, url);
        	}
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		super.onReceivedError(view, errorCode, description, failingUrl);
        		endDialog();
        	}
        	
        	public boolean shouldOverrideUrlLoading (WebView view, String url){
        		String mUrl = url;
        		Intent intent = null;
        		
        		// The checks run in order and the first match wins. The prefix length is cut from
        		// the front, so call:12345 dials tel:12345 and map:25.0,121.5 opens
        		// geo:25.0,121.5.
        		if (url.indexOf("call:")!=-1){
            		mUrl=mUrl.substring(5);
            		intent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+mUrl));
        		}
        		else if (url.indexOf("map:")!=-1){
        			mUrl=mUrl.substring(4);
        			intent = new Intent(Intent.ACTION_VIEW,Uri.parse("geo:"+mUrl));
        		}
        		else if (url.indexOf("download:")!=-1){
            		mUrl=mUrl.substring(9);
            		intent = new Intent(Intent.ACTION_VIEW,Uri.parse(mUrl));
        		}
        		else if (url.indexOf("web:")!=-1){
            		mUrl=mUrl.substring(4);
            		intent = new Intent(Intent.ACTION_VIEW,Uri.parse(mUrl));
        		}
        		// The click is reported off the UI thread for every link, even one with no matching
        		// prefix. The dialog always closes, and returning true stops the WebView from navigating.
        		new Thread(new ReturnAdRunnable(myAdc.id,my159appID,myPageID)).start();
        		
        		if(intent != null)
        			getContext().startActivity(intent);
        		endDialog();
        		return true;
        	}
	    };
	    v.setWebViewClient(myWebViewClient);
	}
		
	
	/**
	 * Posts getAd with nine fields: member id, app id, page id and a fixed 2, then longitude,
	 * latitude, location provider, internet provider and demo flag. The last five are read in run,
	 * so they reflect the moment of the request.
	 */
	static class GetAdRunnable implements Runnable{
		private String LinkAddress = "getAd";
		private String[] valueData=new String[9];
		FullScreenAd myad;
		private JSONObject jsonData;
		
		
		public GetAdRunnable(String my159appID,String pageId , FullScreenAd ad) {
			valueData[0]=Data.getData(application).getMID();
			valueData[1]=my159appID;
			valueData[2]=pageId;
			valueData[3]="2";
			this.myad=ad;
		}
		
		synchronized public void run() {
			valueData[4]=String.valueOf(Data.lng);
			valueData[5]=String.valueOf(Data.lat);
			valueData[6]=String.valueOf(Data.locatProvider);
			valueData[7]=String.valueOf(Utils.internetProvider);
			valueData[8]=String.valueOf(Data.demo);
			String r=Utils.doPost(LinkAddress,Utils.getAdkey,valueData,true);
			// Null, -1, -2 and -3 are failures; any other reply is parsed as JSON that must hold
			// the keys id, t, c and s.
			if ( (r != null) && (!r.equals("-1")) && (!r.equals("-2")) && (!r.equals("-3"))){
				final Activity activity=(Activity)myad.myRootView.getContext();
				if(Utils.deBug)
	        		Log.v(TAG,"The connection is complete");
				

				if (myAdc == null)
					myAdc = new advertisement();					
				try {
					jsonData=new JSONObject(r);
					
					
					//datamationId = id;
					myAdc.id = jsonData.getString("id");
					//datamationType = type (u=url c=source)
					myAdc.ty = jsonData.getString("t");
					//datamationComment = comment
					myAdc.c= jsonData.getString("c");
					//datamationTime = second
					stopTime = Integer.parseInt(jsonData.getString("s"));
					
					
				// The ad is loaded and the dialog shown on the UI thread.
				activity.runOnUiThread(new Runnable()
		        {
		           @Override
		           public void run()
		           {
						// A type of u means c is a URL; any other type loads c as markup with an
						// empty base URL, using Data's mime type and encoding.
						if(myAdc.ty.equals("u"))
							//this is webview method
							wv.loadUrl(myAdc.c);
						else
							//this is webview method
							wv.loadDataWithBaseURL("",myAdc.c,Data.mimetype,Data.encoding,"");
						
		        	   	//開啟廣播頁面	       
		        	   myad.showDialog();
		           }
		        });
				
				}catch (JSONException e) {
					e.printStackTrace();
					if(Utils.deBug)
			    		Log.e(TAG,"資料錯誤 請將此訊息回報 --"+e);
						
					//異常關閉dialog 回復正常
					application.runOnUiThread(myad::endDialog);
				}
			}
			else{
				// Unlike other failures, -3 is logged even when Utils.deBug is off.
				if("-3".equals(r)){
					Log.e(TAG, "版位ID無效，您可能尚未註冊版位資訊或未開啟版位,請至159開發商官網修改");
					//異常關閉dialog 回復正常
					application.runOnUiThread(myad::endDialog);
					
				}else{
				if(Utils.deBug)
					Log.e(TAG,"連線錯誤");
				//異常關閉dialog 回復正常
				application.runOnUiThread(myad::endDialog);
				
				}
			}
			
			
			
		}
		
	}
	
	/**
	 * 回復廣告被點擊
	 */
	static private class ReturnAdRunnable implements Runnable{
		private String LinkAddress = "clickAd";
		private String[] valueData=new String[8];
		
		/**
		 * The member id is read when the link is clicked, while location and providers are filled
		 * in by run.
		 */
		public ReturnAdRunnable(String myAdID,String my159appID,String pageId) {
			valueData[0]=Data.getData(application).getMID();
			valueData[1]=myAdID;
			valueData[2]=my159appID;
			valueData[3]=pageId;
		}
		
		synchronized public void run() {
			if(Utils.ishaveInternet()){
				valueData[4]=String.valueOf(Data.lng);
				valueData[5]=String.valueOf(Data.lat);
				valueData[6]=String.valueOf(Data.locatProvider);
				valueData[7]=String.valueOf(Utils.internetProvider);
				
				if(Utils.deBug)
		    		Log.v(TAG,"The Ad click");
				
				// Sent only when Utils reports a connection, and the reply is ignored.
				Utils.doPost(LinkAddress,Utils.clickAdkey,valueData,true);
			}
		}
		
	}
}
