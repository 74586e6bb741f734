// Stand-in for the Unity engine's player (not served anywhere): keeps the current activity and
// hands each message meant for the game's scripts to android.util.Log under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String objName, String method, String message) {
		Log.i("Unity", objName + "." + method + " " + message);
	}
}
