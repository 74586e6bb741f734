package com.xd.hsqj;

import static com.xd.hsqj.HSQJActivityTest.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HSQJActivityBaseTest {
	private HSQJActivityBase activity;

	@Before
	public void setUp() {
		// setup() takes the activity through creation, and the Unity activity's onCreate sets
		// UnityPlayer.currentActivity, which is what startMakesItTheUnityActivity checks.
		activity = Robolectric.buildActivity(HSQJActivityBase.class).setup().get();
	}

	@Test
	public void startMakesItTheUnityActivity() {
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void channelData() {
		assertEquals("1001", activity.getChannelId());
		assertEquals("xd", activity.getChannelTag());
		assertEquals("1001", activity.getMetaDataInApplication("ASC_ChannelID"));
		assertEquals("com.xd.hsqj", activity.getBundleIdentifier());
		assertFalse(activity.isChannelForceUpdate());
		// The meta-data is changed in the shadow's stored package info after the first check, so
		// the second check expects isChannelForceUpdate to read FORCE_UPDATE again on each call,
		// with "0" counting as a forced update.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.xd.hsqj")
				.applicationInfo.metaData.putString("FORCE_UPDATE", "0");
		assertTrue(activity.isChannelForceUpdate());
	}

	@Test
	public void openOtherAppStartsItsLaunchIntentWithExtras() {
		ComponentName other = new ComponentName("com.other.app", "com.other.app.Main");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(other);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(other, launcher);
		// A package with no launcher activity is expected to start nothing, so no intent is
		// queued.
		activity.openOtherApp("com.not.installed", "k1,v1");
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The extras text is read as key,value pairs: "k1,v1,k2" gives the extra k1=v1, and the
		// lone k2, which has no value, is expected to be dropped.
		activity.openOtherApp("com.other.app", "k1,v1,k2");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(other, started.getComponent());
		assertEquals("v1", started.getStringExtra("k1"));
		assertFalse(started.hasExtra("k2"));
	}

	@Test
	public void reinitSdkInitsFrameworkThenLoadsNativePlugins() {
		activity.reinitSDK();
		// The framework's init line must come before the native line, since the whole list is
		// compared in order.
		assertEquals(Arrays.asList("init HSQJActivityBase", "native plugins loaded"), logs("PluginWrapper"));
	}

	@Test
	public void focusIsImmersive() {
		activity.onWindowFocusChanged(true);
		// The decor view's visibility flags after gaining focus are compared with one fixed value,
		// so adding or removing any flag breaks this check.
		assertEquals(0x1706, activity.getWindow().getDecorView().getSystemUiVisibility());
	}
}
