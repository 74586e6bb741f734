package com.xd.hsqj;

import android.app.Activity;
import android.util.Log;

import gameserver.AuthServer;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

/**
 * Plays the Unity game's part, and is no test: starts the auth server stand-in on loopback, has
 * Robolectric create the activity that -Dactivity names (HSQJActivity by default), then calls its
 * public methods by name, one call a line, from the file that -Dcalls names (by default the
 * activity's own .calls file beside this one). In a line, {auth} stands for the auth server's url,
 * and "" for empty text; "await TEXT" waits, as the game does for an answer that comes from another
 * thread, until a message holding TEXT reaches Unity after the call before it. Prints each call's
 * return value and all that is logged, which is where the stand-ins of Unity, the tracker, XDSDK
 * and the plugin framework hand on what reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		AuthServer server = new AuthServer();
		String name = System.getProperty("activity", "HSQJActivity");
		String calls = System.getProperty("calls", "src/test/java/com/xd/hsqj/" + name + ".calls");
		Activity activity = Robolectric.buildActivity(
				Class.forName("com.xd.hsqj." + name).asSubclass(Activity.class)).setup().get();
		int answered = 0;
		for (String line : Files.readAllLines(Paths.get(calls))) {
			String[] words = line.replace("{auth}", server.url()).trim().split("\\s+");
			if (words[0].isEmpty() || words[0].startsWith("#")) {
				continue;
			}
			if (words[0].equals("await")) {
				await(words[1], answered);
				continue;
			}
			answered = ShadowLog.getLogsForTag("Unity").size();
			Method method = find(activity.getClass(), words[0], words.length - 1);
			Object[] args = new Object[words.length - 1];
			for (int i = 0; i < args.length; i++) {
				args[i] = value(words[i + 1].replace("\"", ""), method.getParameterTypes()[i]);
			}
			Log.i("Game", String.join(" ", words) + " -> " + method.invoke(activity, args));
		}
		server.stop();
	}

	private static void await(String text, int answered) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			List<LogItem> unity = ShadowLog.getLogsForTag("Unity");
			for (LogItem item : unity.subList(answered, unity.size())) {
				if (item.msg.contains(text)) {
					return;
				}
			}
			Thread.sleep(10);
		}
		throw new IllegalStateException("no answer with " + text + " reached Unity in 10 s");
	}

	private static Method find(Class<?> type, String name, int count) {
		for (Method method : type.getMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == count) {
				return method;
			}
		}
		throw new IllegalArgumentException("no public " + name + " with " + count + " arguments");
	}

	/** Unity's argument types: text, whole numbers, decimals, true/false. */
	private static Object value(String word, Class<?> type) {
		if (type == int.class) {
			return Integer.valueOf(word);
		}
		if (type == boolean.class) {
			return Boolean.valueOf(word);
		}
		if (type == Number.class || type == double.class) {
			return Double.valueOf(word);
		}
		return word;
	}
}
