/*
 * Base Unity activity on TyrantdbActivity that reads channel settings from the manifest meta-data,
 * launches other installed apps with string extras, reloads native plugins and keeps the window in
 * immersive full-screen. Each channel getter calls getMetaDataInApplication, which returns "" for
 * a missing key or a failed lookup.
 */
package com.xd.hsqj;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.game.framework.PluginWrapper;
import com.xindong.tyrantdb.unity.TyrantdbActivity;

public class HSQJActivityBase extends TyrantdbActivity {
	
	private static final String TAG = "HSQJActivity";
	
	//get Channel Id
	public String getChannelId() {
		// getMetaDataInApplication already strips "A" for this key, so "A12" comes back as "12"
		// either way.
		return getMetaDataInApplication("ASC_ChannelID").replace("A", "");
	}
	
	public String getChannelTag() {
		return getMetaDataInApplication("XDAD_CHANNEL");
	}
	
	public boolean isChannelForceUpdate() {
		String value = getMetaDataInApplication("FORCE_UPDATE");
		// Any non-empty value counts, so FORCE_UPDATE set to "false" still returns true; only an
		// absent or empty entry returns false.
		return !isStringNullOrEmpty(value);
	}
	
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
		return (text == null) || (text.length() == 0) || text.equals("");
	}
	
	public void openOtherApp(String identifier, String strings) {
		
		// Null when the package is not installed or has no launcher activity, and then nothing is
		// started.
		Intent appIntent = getPackageManager().getLaunchIntentForPackage(identifier);
		if(appIntent != null)
			{
			// extras come as comma-separated key,value pairs
			String stringArray[] = strings.split(",");
			// The i+1 < length test skips a trailing key without a value: "a,1,b" adds only a="1".
			for(int i=0; i+1 < stringArray.length; i+=2)
			{
				appIntent.putExtra(stringArray[i], stringArray[i+1]);
			}
			
			startActivity(appIntent);    
		}
	}
	
	public void reinitSDK() {
		Log.i(TAG, "HSQJActivity.reinitSDK");
		// PluginWrapper gets this activity before the native loader runs. nativeLoadPlugins throws
		// UnsatisfiedLinkError if no loaded native library provides it.
		PluginWrapper.init(this);
			nativeLoadPlugins();
	}
	
	private native void nativeLoadPlugins();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@TargetApi(Build.VERSION_CODES.KITKAT)
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "HSQJActivity.onWindowFocusChanged : hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		// Reapplied on each focus gain because the system can clear these flags while focus is
		// elsewhere.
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
	
	public String getBundleIdentifier() {
		return getPackageName();
	}
}
