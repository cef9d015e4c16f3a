/*
 * Gathers device, screen and network facts into static fields, checks connectivity, and sends
 * form-encoded POST requests to a configurable base URL. getSystemInfo must run first with an
 * Activity, because it stores that Activity in application, which getScreenInfo and ishaveInternet
 * later use to reach system services. doPost appends a type to the base URL, writes key/value
 * pairs as the request body and can read the reply back as one string. internet records whether
 * the active network is Wi-Fi or mobile, and fills Data's latitude, longitude and provider code
 * from the last network-provider fix.
 */
package com.Fenravo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

class Utils {
	// 系統資訊
	protected static int wPixels; // 螢幕寬
	protected static int hPixels; // 螢幕高
	protected static int xdpi;
	protected static int ydpi;
	protected static float density;
	protected static String sdkName; // android 系統版本
	protected static String phoneManufacturer; // Manufacturer
	protected static String phoneModel; // Model
	protected static String phoneService; // Phone Service
	protected static char internetProvider; // 網路供應商 : W(wifi) 3(3g)

	/**
	 * Holds the telephony device id, or the Wi-Fi MAC address when that id is null; set in
	 * getSystemInfo.
	 */
	protected static String IMEI_MAC; // UUID
	/**
	 * Each of these name arrays is paired index by index with a value array passed to doPost;
	 * doPost loops over value.length, so the key array must be at least as long as the values.
	 */
	protected static final String[] getMidKey = new String[] { 
									"os", "bad", "mod", "did", "size", "dpi", "app" }; // 取得編號(user password mid)的參數名稱

	protected static final String[] getUserPageKey = new String[] { 
									"mid", "app", "lng", "lat", "lt", "wg", "tc" }; // 取得首頁設定內容的參數名稱

	protected static final String[] getAdkey = new String[] { 
									"mid", "app", "pid", "pt", "lng",
									"lat", "lt", "wg", "demo" }; // 取得廣告的參數名稱

	protected static final String[] clickAdkey = new String[] { 
									"mid", "adid", "app", "pid", "lng",
									"lat", "lt", "wg" }; // 記錄點選廣告的參數名稱
	
	// for Debug
	protected static boolean deBug = false;

	private static Activity application;

	/**
	 * The base address comes from the system property mobile159.url, with the literal as fallback;
	 * doPost appends the request type to it.
	 */
	private static String clientUrl = System.getProperty("mobile159.url", "https://www.adserver.example/ads/"); // 連線位址

	// 取得系統資訊
	protected static void getSystemInfo(final Context context) {
		// The cast throws ClassCastException if the context is not an Activity; the stored
		// instance is what getScreenInfo and ishaveInternet rely on later.
		application = (Activity) context;

		// 取得目前載體的資訊
		TelephonyManager telMgr = (TelephonyManager) application
				.getSystemService(Context.TELEPHONY_SERVICE);
		// 設備識別碼
		IMEI_MAC = telMgr.getDeviceId();
		if (IMEI_MAC == null) { // 無載體的設定IMEI
			WifiManager wifiManager = (WifiManager) application
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			IMEI_MAC = wifiInfo.getMacAddress();
		}

		
		// Any SIM state numerically above SIM_STATE_ABSENT counts as having a SIM and stores the
		// operator name; otherwise phoneService becomes "No".
		if (telMgr.getSimState() > TelephonyManager.SIM_STATE_ABSENT)
			phoneService = telMgr.getNetworkOperatorName();
		else
			phoneService = "No";
		
		if(deBug) { Log.v("", "DID : "+ IMEI_MAC +" "+"phoneService : "+ phoneService); }

		getScreenInfo();
	}

	// get the screen information
	private static void getScreenInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		application.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The longer side is always stored as height and the shorter as width, so a landscape
		// 1920x1080 reading gives hPixels 1920 and wPixels 1080, the same as portrait.
		if (dm.widthPixels > dm.heightPixels) { // 橫向螢幕狀態存取
			hPixels = dm.widthPixels;
			wPixels = dm.heightPixels;
		} else {
			hPixels = dm.heightPixels;
			wPixels = dm.widthPixels;
		}

		// Densities are truncated to int, so 320.9 becomes 320.
		xdpi = (int) dm.xdpi;
		ydpi = (int) dm.ydpi;
		density = dm.density;

	}

	protected static void getBuildInfo() {
		sdkName = Build.VERSION.RELEASE; //Android 系統版本
		phoneManufacturer = Build.MANUFACTURER;
		phoneModel = Build.MODEL;
	}

	// 檢查是否有網路存在
	private static ConnectivityManager connMgr;
	private static NetworkInfo info;

	/**
	 * Synchronized because connMgr and info are shared static fields. The ConnectivityManager is
	 * looked up once and cached, while the active network info is re-read on every call.
	 */
	protected static synchronized boolean ishaveInternet() {
		if (connMgr == null) {
			connMgr = (ConnectivityManager) application
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			info = connMgr.getActiveNetworkInfo();
		} else {
			info = connMgr.getActiveNetworkInfo();
		}
		// Returns true only when the network is both connected and available; with no active
		// network, info is null and the result is false.
		if (info != null && info.isConnected()) {
			if (info.isAvailable()) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	// Get bitmap from the URL as a Base64 string
	protected String getURLBitmapString(String url) {
		// Returns null when the download or decode fails; otherwise the bitmap is re-encoded as
		// JPEG at quality 100 before Base64, so the string does not carry the server's original
		// bytes.
		Bitmap bitmap = getURLBitmap(url);
		if (bitmap == null) // 下載失敗
			return null;
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] bytes = stream.toByteArray();
		return Base64.encodeToString(bytes, Base64.DEFAULT); // base64轉字串
	}

	// Get bitmap from the URL
	protected Bitmap getURLBitmap(String url) {
		URL imageUrl = null;
		Bitmap bitmap = null;
		try {
			imageUrl = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		try {
			// Only a 3000 ms connect timeout is set here. Any exception is logged and the method
			// returns whatever bitmap it has, null if decoding never happened.
			HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
			conn.setConnectTimeout(3000);
			conn.connect();
			InputStream is = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(is);
			is.close();
		} catch (IOException e) {
			Log.d("getURLBitmap", " UT-getURLBitmap IOException->"+ e.toString());
		}catch (Exception e) {
			Log.d("getURLBitmap", " UT-getURLBitmap Exception->" + e.toString());
		}
		return bitmap;
	}

	/*********************
	 * 送出 POST
	 * @param result: 是否要得到 server 回覆的參數
	 * @return 連線失敗時為 null
	 *********************/
	protected static String doPost(String type, String[] key, String[] value, boolean result) {
		// For example, type "ad" posts to the base URL followed by "ad".
		String client = clientUrl + type;
		URL url = null;
		String returnString = "";
		HttpURLConnection urlConn = null; 
		try {
			url = new URL(client); // 連線位址
			urlConn = (HttpURLConnection) url.openConnection(); // 取得連線物件
			urlConn.setDoInput(true); // 要讀取回傳資料
			urlConn.setDoOutput(true); // 要送出參數
			urlConn.setRequestMethod("POST"); // 設定傳送方式
			urlConn.setUseCaches(false); // POST 不使用快取
			urlConn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded"); // 設定成瀏覽器格式
			urlConn.setRequestProperty("Charset", "utf-8"); // 設定字元編碼為
															// utf-8

			urlConn.connect();

			DataOutputStream dop = new DataOutputStream(
					urlConn.getOutputStream()); // 取出參數串流物件
			// The first pair has no leading "&", and each later pair does. The first pair goes
			// through writeBytes, which keeps only the low byte of each char, while later values
			// use getBytes() in the platform default charset. Neither path URL-encodes, so a value
			// must not contain & or =.
			for (int i = 0; i < value.length; i++) {
				if (i == 0)
					dop.writeBytes(key[i] + "=" + value[i]);
				else {
					dop.writeBytes("&" + key[i] + "=");
					dop.write(value[i].getBytes());
				}
			}

			dop.flush(); // 將資料推出
			dop.close(); // 關閉參數串流物件

			// When result is false nothing is read and the empty string is returned, which callers
			// can tell apart from the null returned on failure.
			if (result) {
				InputStreamReader in = new InputStreamReader(urlConn.getInputStream()); // 設定回傳串流參數
				BufferedReader bufferedReader = new BufferedReader(in); // 從回傳參數串流中讀取資料
				String readLine = null;
				while ((readLine = bufferedReader.readLine()) != null) {
					// readLine drops line terminators, so a multi-line reply comes back joined
					// with no newlines.
					returnString += readLine;
				}
				in.close();
			}

		} catch (SocketTimeoutException e) {
			// Each network failure is logged only in debug mode and returns null. The finally
			// block still disconnects first.
			if (deBug)
				Log.d("HttpConnection", "Socket Timeout Exception");
			e.printStackTrace();
			return null;
		} catch (MalformedURLException e) {
			if (deBug)
				Log.d("HttpConnection", "Malformed URL Exception");
			e.printStackTrace();
			return null;
		} catch (SocketException e) {
			if (deBug)
				Log.d("HttpConnection", "Socket Exception");
			e.printStackTrace();
			return null;
		} catch (FileNotFoundException e) {
			if (deBug)
				Log.d("HttpConnection", "File Not Found Exception");
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			if (deBug)
				Log.d("HttpConnection", "IO Exception");
			e.printStackTrace();
			return null;
		} finally {
			urlConn.disconnect();
		}

		return returnString;
	}

	//判斷網路供應商
	protected static void internet(final Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) 
				context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) 
			 internetProvider='W'; // 如果是用WIFI
		else if (activeNetInfo != null&& activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) 
			 internetProvider='3'; // 如果是用3G
		
		LocationManager locationManager = (LocationManager) 
				context.getSystemService(Context.LOCATION_SERVICE);
		// Only the network provider's cached fix is used. When it is null, Data's fields are left
		// as they were; otherwise 'A' marks a network fix, the same code MyLocation uses.
		Location location=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if(location!=null){ //設定地理位置
			Data.lat=location.getLatitude();
			Data.lng=location.getLongitude();
			Data.locatProvider='A'; 
		}
	}
}
