/*
 * Bridges a Unity game to the XDSDK login and payment SDK and to TyrantdbGameTracker analytics,
 * from inside the Unity player activity. Unity calls the public sdk* methods, and most of them
 * post the SDK work to the UI thread. SDK results arrive through the XDCallback registered in
 * onCreate. They go back to Unity through UnitySendMessage as "code=N&msg=..." strings, sent to
 * the GameObject and method saved by sdkSetUserListener or sdkSetPayListener. After an SDK login
 * succeeds, the token is form-POSTed to the URL given to sdkLogin, and the reply's "uid" becomes
 * userId. Listeners should be set before sdkInit, and sdkLogin must run before a login, because
 * messages are dropped without a listener and the auth step reads authUrl and ccid from fields.
 */
package com.xd.hsqj;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.xd.xdsdk.XDCallback;
import com.xd.xdsdk.XDSDK;
import com.xindong.tyrantdb.TyrantdbGameTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HSQJActivity extends UnityPlayerActivity {
	
	private static final String TAG = "HSQJActivity";
	
	/**
	 * Auth endpoint saved by sdkLogin. The login thread posts to it, and sdkSwitch does nothing
	 * while it is null or empty.
	 */
	private String authUrl = null;
	/**
	 * Unity GameObject and method that receive init, login and logout messages; while either is
	 * null or empty, those messages are dropped.
	 */
	private String userObjName = null;
	private String userCallback = null;
	/**
	 * Unity target for pay results (code 0 success, 1 failure, 2 canceled), set by
	 * sdkSetPayListener and dropped while null or empty.
	 */
	private String payObjName = null;
	private String payCallback = null;
	
	/**
	 * Taken from the "uid" field of a successful auth response and reset to null by
	 * onLogoutSucceed.
	 */
	private String userId = null;
	/**
	 * Set true when the auth thread starts, whatever the server then answers; only onLogoutSucceed
	 * sets it back to false.
	 */
	private boolean isLogined = false;
	
	private boolean isTxSupportWebPay = false;
	
	/**
	 * Maps a product id to its display price; getProductPrice returns null for ids not present.
	 */
	private Map<String,String> priceDict = new HashMap<String,String>();
	
	/**
	 * Channel id passed in by sdkLogin, sent as "channel" in the auth POST and as "EXT" in xdPay;
	 * it is null until sdkLogin runs.
	 */
	private String ccid = null;
	public String getChannelId() {
		return ccid;
	}
	
	public String getTxwyAppId(){
		return getMetaDataInApplication("TXWY_APP_ID");
	}
	
	/**
	 * Reads a key from the manifest meta-data and converts any value type with String.valueOf. A
	 * missing key, missing meta-data or a lookup error yields "". For "ASC_ChannelID" every "A" is
	 * removed, so "A1A2" becomes "12".
	 */
	public String getMetaDataInApplication(String mkey) {
		String value = "";
		try {
			ApplicationInfo aInfo = getPackageManager().getApplicationInfo(
					getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = aInfo.metaData;
			if (null != bundle) {
				Object obj = bundle.get(mkey);
				if (null != obj) {
					value = String.valueOf(obj);
				}
				Log.i(TAG, "key = " + mkey + "   value = " + value);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(mkey.equals("ASC_ChannelID")){
			value = value.replace("A", "");
		}
		return value;
	}
	
	public boolean isStringNullOrEmpty(String text) {
		// The null test short-circuits, so null returns true without length() being called.
		return (text == null) || (text.length() == 0) || text.equals("");
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// permitAll lets network calls run on the UI thread without NetworkOnMainThreadException.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {  
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();  
			StrictMode.setThreadPolicy(policy);  
		}
		
		// Every SDK result below becomes a Unity message only when the matching listener fields
		// are non-empty; otherwise it is only logged.
		XDSDK.setCallback(new XDCallback() {
			@Override
			public void onInitSucceed() {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				if(!isStringNullOrEmpty(userObjName)&&!isStringNullOrEmpty(userCallback)) {
					UnityPlayer.UnitySendMessage(userObjName, userCallback,
							"code=0&msg=init success");
				}
			}
			@Override
			public void onInitFailed(String msg) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +":" + msg);
				if(!isStringNullOrEmpty(userObjName)&&!isStringNullOrEmpty(userCallback)) {
					UnityPlayer.UnitySendMessage(userObjName, userCallback,
							"code=1&msg=init failed");
				}
			}
			@Override
			public void onPayCompleted() {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				if(!isStringNullOrEmpty(payObjName)&&!isStringNullOrEmpty(payCallback)) {
					UnityPlayer.UnitySendMessage(payObjName, payCallback,
							"code=0&msg=pay success");
				}
			}
			@Override
			public void onPayFailed(String msg) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +":" + msg);
				if(!isStringNullOrEmpty(payObjName)&&!isStringNullOrEmpty(payCallback)) {
					UnityPlayer.UnitySendMessage(payObjName, payCallback,
							"code=1&msg=pay fail");
				}
			}
			@Override
			public void onPayCanceled() {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				if(!isStringNullOrEmpty(payObjName)&&!isStringNullOrEmpty(payCallback)) {
					UnityPlayer.UnitySendMessage(payObjName, payCallback,
							"code=2&msg=pay canceled");
				}
			}
			@Override
			public void onLoginSucceed(final String token) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				// The auth round trip runs on its own thread, so the 3 s connect and 5 s read timeouts
				// never block the UI thread.
				new Thread(new Runnable() {
					public void run() {
						isLogined = true;
						
						try {
							Map<String, String> params = new HashMap<String, String>();
							params.put("sid",token);
							params.put("channel",getChannelId());
							// Yields "sid=<token>&channel=<ccid>" with URL-encoded values, so a
							// token "a b" is sent as "sid=a+b"; HashMap iteration decides which
							// pair comes first.
							String poststr = getPostRequestData(params, "utf-8").toString();
							
							// The values are already percent-encoded, so the body is ASCII and
							// data.length is the right Content-Length whatever the default
							// charset.
							byte[] data = poststr.getBytes();
							
							URL url = new URL(authUrl);
							
							HttpURLConnection httpConn = (HttpURLConnection)url.openConnection();
							httpConn.setConnectTimeout(3000);
							httpConn.setReadTimeout(5000);
							httpConn.setDoInput(true);
							httpConn.setDoOutput(true);
							httpConn.setRequestMethod("POST");
							httpConn.setUseCaches(false);
							
							httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
							httpConn.setRequestProperty("Content-Length", String.valueOf(data.length));

							// Writing the body and closing the stream sends the request;
							// getResponseCode then waits for the reply within the read timeout.
							OutputStream outStream = httpConn.getOutputStream();
							outStream.write(data);
							outStream.close();
							
							int response = httpConn.getResponseCode();
							
							if (response == HttpURLConnection.HTTP_OK) {
								InputStream inStream = httpConn.getInputStream();
								String result = dealPostResponseResult(inStream);
								
								// A body that is not JSON throws JSONException and lands in the
								// same catch as a missing uid.
								JSONObject myJsonObject = new JSONObject(result);
								// getString throws if "uid" is absent. The catch below then
								// sends Unity a login failure.
								userId = myJsonObject.getString("uid");
								
								// userId is assigned before Unity is told, and Unity receives the
								// whole response text, not just the uid.
								if(!isStringNullOrEmpty(userObjName)&&!isStringNullOrEmpty(userCallback)) {
									UnityPlayer.UnitySendMessage(userObjName, userCallback,
											"code=2&msg=" + result);
								}
								Log.i(TAG, "HSQJActivity.sdkLogin : result = " + result);
								
								// Registers the uid with the tracker as a registered user with
								// unknown sex.
								TyrantdbGameTracker.setUser(userId, TyrantdbGameTracker.TGTUserType.TGTTypeRegistered, TyrantdbGameTracker.TGTUserSex.TGTSexUnknown, 0, "");
								Log.i(TAG,"TyrantdbGameTracker.setUser: "+userId );
							}
							else {
								// getErrorStream can return null when the server sent no body;
								// reading it in dealPostResponseResult then throws
								// NullPointerException, which the catch below turns into a code 3
								// failure.
								InputStream errorStream = httpConn.getErrorStream();
								String error = dealPostResponseResult(errorStream);
								
								if(!isStringNullOrEmpty(userObjName)&&!isStringNullOrEmpty(userCallback)) {
									UnityPlayer.UnitySendMessage(userObjName, userCallback,
											"code=3&msg=" + error);
								}
								Log.i(TAG, "HSQJActivity.sdkLogin : error = " + error);
							}
							httpConn.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
							// Calls the enclosing callback's onLoginFailed, so Unity gets the
							// fixed "login failed" text while the exception string goes only to
							// the log.
							onLoginFailed(e.toString());
						}
					}
				}).start();
			}
			@Override
			public void onLoginFailed(String msg) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName() +":" + msg);
				if(!isStringNullOrEmpty(userObjName)&&!isStringNullOrEmpty(userCallback)) {
					UnityPlayer.UnitySendMessage(userObjName, userCallback,
							"code=3&msg=login failed");
				}
			}
			@Override
			public void onLoginCanceled() {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				if(!isStringNullOrEmpty(userObjName)&&!isStringNullOrEmpty(userCallback)) {
					UnityPlayer.UnitySendMessage(userObjName, userCallback,
							"code=5&msg=login canceled");
				}
			}
			@Override
			public void onGuestBindSucceed(String token) {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				// A bound guest account goes through the same flow as a new login, including a
				// fresh auth POST.
				onLoginSucceed(token);
			}
			@Override
			public void onLogoutSucceed() {
				Log.e(TAG, Thread.currentThread().getStackTrace()[2].getMethodName());
				userId = null;
				isLogined = false;
				if(!isStringNullOrEmpty(userObjName)&&!isStringNullOrEmpty(userCallback)) {
					UnityPlayer.UnitySendMessage(userObjName, userCallback,
							"code=7&msg=logout success");
				}
			}
		});
	}
	
	public void sdkInit() {
		try {
			// runOnUiThread moves both SDK initialisations onto the UI thread whichever thread
			// Unity calls from. The tracker gets the AD_CHANNEL meta-data and this package's
			// versionName. XDSDK reports through onInitSucceed or onInitFailed, so
			// sdkSetUserListener must come first for Unity to hear the outcome.
			HSQJActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					XDSDK.initSDK(UnityPlayer.currentActivity, "YOUR_XDSDK_APP_ID", 0);
					
					try {
						TyrantdbGameTracker.init(UnityPlayer.currentActivity, "YOUR_TYRANTDB_APP_ID", getMetaDataInApplication("AD_CHANNEL"),
								getPackageManager().getPackageInfo(getPackageName(), 0).versionName, false);
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	//设置游戏账户信息
	public void sdkTrackAccount(String userInfo,int grade)
	{
		// Only grade reaches the tracker, as the player level.
		TyrantdbGameTracker.setLevel(grade);
	}
	
	public String getBundleIdentifier() {
		return UnityPlayer.currentActivity.getPackageName();
	}
	
	public void sdkSetUserListener(String objname, String callbackname) {
		// The names become UnitySendMessage's GameObject and method arguments; passing null or
		// empty turns the messages off.
		this.userObjName = objname;
		this.userCallback = callbackname;
	}
	public void sdkSetPayListener(String objname, String callbackname) {
		this.payObjName = objname;
		this.payCallback = callbackname;
	}
	
	public void sdkSetPriceListener(String objname, String callbackname) {
		
	}
	public void sdkSetGoogleListener(String objname, String callbackname) {
		
	}
	
	public void sdkLogin(String url,String commonChannelId) {
		this.authUrl = url;
		this.ccid = commonChannelId;
		Log.i(TAG, "HSQJActivity.sdkLogin : authUrl = " + authUrl);
		// With a null or empty url the fields are still overwritten, but no login starts and no
		// callback is sent.
		if (this.authUrl != null && !this.authUrl.equals("")) {
			XDSDK.login();
		}
	}
	
	/**
	 * Joins key=value pairs with '&' and URL-encodes each value; deleteCharAt drops the trailing
	 * '&'. An empty map makes deleteCharAt(-1) throw, and the catch then returns an empty buffer.
	 * An encoding error likewise returns the text built so far.
	 */
	public static StringBuffer getPostRequestData(Map<String, String> params, String encode) {   
		StringBuffer stringBuffer = new StringBuffer();
		try{
			for (Map.Entry<String, String> entry : params.entrySet()){
				stringBuffer.append(entry.getKey())
						.append("=")   
						.append(URLEncoder.encode(entry.getValue(), encode)) 
						.append("&");   
			}   
			stringBuffer.deleteCharAt(stringBuffer.length() - 1);   
			return stringBuffer;
		}catch(Exception e){
			e.printStackTrace();
		}
		return stringBuffer;
	 }  
	  
	 /**
	  * Reads the whole stream in 1024-byte chunks and decodes it with the platform default
	  * charset. Only IOException is caught, and it returns the bytes read so far; a null stream
	  * throws NullPointerException to the caller.
	  */
	 public static String dealPostResponseResult(InputStream inputStream) {  
		 ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		 byte[] data = new byte[1024];
		 int len = 0;
		 try {
			 while((len=inputStream.read(data))!=-1) {
				 byteArrayOutputStream.write(data, 0, len); 
			 }
		 } catch (IOException e) {
			 e.printStackTrace();  
		 }
	     return new String(byteArrayOutputStream.toByteArray());
	 }
	 
	public void sdkLogout() {
		try {
			HSQJActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// The result arrives at onLogoutSucceed, which clears the login state and
					// sends code 7.
					XDSDK.logout();
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The login is queued on the UI thread behind the logout, so it runs after it from any thread.
	 */
	public void sdkSwitch() {
		// Reuses authUrl and ccid from the last sdkLogin; without a prior non-empty URL nothing
		// happens.
		if (this.authUrl != null && !this.authUrl.equals("")) {
			sdkLogout();
			HSQJActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					sdkLogin(authUrl,ccid);
				}
			});
			
		}
	}
	public String sdkUserId() {
		return userId;
	}
	public boolean isSdkLogined() {
		return isLogined;
	}
	
	public void sdkSetServerID(final String serverid) {
		try {
			HSQJActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					TyrantdbGameTracker.setServer(serverid);
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sdkBugReport(final String serverid, final String rolename, final String versioncode) {
		
	}
	
	public void sdkUserCenter(final String serverid, final String rolename, final String versioncode) {
		try {
			HSQJActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					// Only XDSDK.openUserCenter runs, on the UI thread; none of the arguments are
					// read.
					XDSDK.openUserCenter();
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void sdkGoogleInventory(final String productid, final String serverid) {
		
	}
	
	/**
	 * Prefixes the currency symbol for the default locale. Below 100 the price gets exactly two
	 * decimals in the default locale's format, so 9.9 gives symbol + "9.90". From 100 up,
	 * price.toString() is kept minus trailing fractional zeros, so 100.0 gives symbol + "100" and
	 * 250.5 stays "250.5". An unknown currency code makes Currency.getInstance throw
	 * IllegalArgumentException.
	 */
	public static String sdkDisplayPrice(Number price, String currencyCode) {
		String ret = null;
		DecimalFormat df = new DecimalFormat("0.00");
		Currency currency = Currency.getInstance(currencyCode);
		String symbol = currency.getSymbol();
		double money = Double.parseDouble(price.toString());
		if(money>=100) {
			ret = price.toString();
			// Zeros are trimmed only when a '.' is present, so a whole number such as 200 keeps
			// its zeros; the second replace then removes a bare trailing '.', turning "100." into
			// "100".
			if (ret.indexOf(".") > 0) {  
				ret = ret.replaceAll("0+?$", "");
				ret = ret.replaceAll("[.]$", "");
			}
			ret = symbol+ret;
		}
		else{
			ret = symbol+df.format(price);
		}
		return ret;
	}
	
	public boolean isHavePriceData()
	{
		boolean ret = false;
		if(priceDict != null && priceDict.size() != 0) {
			ret = true;
		}
		else {
			ret = false;
		}
		return ret;
	}
	
	public String getProductPrice(String productid)
	{
		String price = null;
		if(priceDict != null && priceDict.size() > 0) {
			// Returns null when the map is empty or the id is absent; the price is logged either
			// way.
			if(priceDict.containsKey(productid)) {
				price = priceDict.get(productid);
			}
		}
		Log.i(TAG, "HSQJActivity.getProductPrice : price = " + price + "   productid = " + productid);
		return price;
	}
	/**
	 * 通过 XDSDK 支付
	 */
	public void xdPay(final String productName,final String productId,final String productPrice,final String sid,final String roleId){
		try {
			// The order map goes to XDSDK.pay on the UI thread, and the outcome returns through
			// onPayCompleted, onPayFailed or onPayCanceled to the pay listener.
			HSQJActivity.this.runOnUiThread(new Runnable() {
				public void run() {
				
					Map<String, String> info = new HashMap<String, String>();
					info.put("Product_Name", productName);
					info.put("Product_Id", productId);
					// Appends the text "00" rather than doing arithmetic, so "6" becomes "600".
					info.put("Product_Price", productPrice+"00");
					info.put("Sid", sid);
					info.put("Role_Id", roleId);
					info.put("OrderId", "");
					info.put("EXT", ccid);
					XDSDK.pay(info);
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void sdkPay(final String productid, final String serverid, final String versioncode, final int price) {
		
	}
	
	public void sdkPayWithWeb(final String productid, final String serverid, final int price) {
		
	}
	
	public boolean isSdkSupportWebPay(final int price) {
		try {
			HSQJActivity.this.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Returns isTxSupportWebPay as currently stored; price does not affect it.
		Log.i(TAG, "HSQJActivity.isSdkSupportWebPay : isTxSupportWebPay = " + isTxSupportWebPay);
		return isTxSupportWebPay;
	}
	
	public void sdkShareToLine(String text,String path) {
		
	}
	
	public void sdkILike(String pageID,String classID) {
		
	}
	
	public void unlockGoogleAchievement(String id) {
		
	}
	
	public void openGoogleAchievementView() {
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// XDSDK sees each activity result before the superclass does; an exception from either
			// is logged and not rethrown.
			XDSDK.onActivityResultData(requestCode, resultCode, data);
			super.onActivityResult(requestCode, resultCode, data);
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "HSQJActivity.onWindowFocusChanged : hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		// Immersive flags are reapplied on every focus gain, because the system can clear them
		// while the window is out of focus, for example behind a dialog.
		if(hasFocus) {
			try {
				getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Permission results are handed to the tracker.
		TyrantdbGameTracker.onRequestPermissionsResult(requestCode,permissions,grantResults);
	}
}
