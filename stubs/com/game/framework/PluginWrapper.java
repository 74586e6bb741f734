// Stand-in for the channel plugin framework: loads its native side (stubs/plugins.c, built by the
// build as libplugins) and records init in android.util.Log under the tag "PluginWrapper".
package com.game.framework;

import android.app.Activity;
import android.util.Log;

public class PluginWrapper {
	static {
		System.loadLibrary("plugins");
	}

	public static void init(Activity activity) {
		Log.i("PluginWrapper", "init " + activity.getClass().getSimpleName());
	}
}
