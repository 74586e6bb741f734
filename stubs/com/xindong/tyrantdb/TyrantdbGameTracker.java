// Stand-in for the Tyrantdb analytics tracker: records what it is given in android.util.Log
// under the tag "Tyrantdb"; it sends nothing anywhere.
package com.xindong.tyrantdb;

import android.app.Activity;
import android.util.Log;

import java.util.Arrays;

/**
 * Each method only writes one Tyrantdb log line built from its arguments, and init's line leaves
 * out the activity and isCustomDebug.
 */
public class TyrantdbGameTracker {
	private static final String TAG = "Tyrantdb";

	public enum TGTUserType { TGTTypeRegistered }

	public enum TGTUserSex { TGTSexUnknown }

	public static void init(Activity activity, String appId, String channel, String version, boolean isCustomDebug) {
		Log.i(TAG, "init " + appId + " channel=" + channel + " version=" + version);
	}

	public static void setUser(String userId, TGTUserType type, TGTUserSex sex, int age, String name) {
		Log.i(TAG, "setUser " + userId + " " + type + " " + sex + " " + age + " " + name);
	}

	public static void setLevel(int level) {
		Log.i(TAG, "setLevel " + level);
	}

	public static void setServer(String server) {
		Log.i(TAG, "setServer " + server);
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.i(TAG, "onRequestPermissionsResult " + requestCode + " " + Arrays.toString(permissions)
				+ " " + Arrays.toString(grantResults));
	}
}
