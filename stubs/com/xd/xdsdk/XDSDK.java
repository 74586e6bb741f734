// Stand-in for XDSDK, the sign-in and pay service (not served anywhere). It records each call in
// android.util.Log under the tag "XDSDK" and answers through the registered callback: init
// succeeds, login gives a fresh token, logout succeeds, pay answers unpaid. Other answers (a
// failure, a cancel, a paid order) come only from a test's own call on the public callback.
package com.xd.xdsdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class XDSDK {
	private static final String TAG = "XDSDK";

	public static XDCallback callback;

	public static void setCallback(XDCallback xdCallback) {
		callback = xdCallback;
	}

	public static void initSDK(Activity activity, String appId, int aOrientation) {
		Log.i(TAG, "initSDK " + appId);
		callback.onInitSucceed();
	}

	public static void login() {
		Log.i(TAG, "login");
		callback.onLoginSucceed(UUID.randomUUID().toString());
	}

	public static void logout() {
		Log.i(TAG, "logout");
		callback.onLogoutSucceed();
	}

	public static void openUserCenter() {
		Log.i(TAG, "openUserCenter");
	}

	public static void pay(Map<String, String> info) {
		Log.i(TAG, "pay " + info);
		callback.onPayFailed("unpaid");
	}

	public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResultData " + requestCode + " " + resultCode);
	}
}
