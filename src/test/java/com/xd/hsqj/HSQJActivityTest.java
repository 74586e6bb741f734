package com.xd.hsqj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.StrictMode;

import com.xd.xdsdk.XDSDK;

import gameserver.AuthServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HSQJActivityTest {
	/**
	 * The server is shared, so its sid-to-uid map lasts across tests; tests only compare uids with
	 * each other, never with a fixed number.
	 */
	private static AuthServer server;
	private HSQJActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AuthServer();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(HSQJActivity.class).setup().get();
		// With both names set, every answer is expected as User.OnUser or Pay.OnPay;
		// nothingIsSentUntilBothListenerNamesAreSet overrides them.
		activity.sdkSetUserListener("User", "OnUser");
		activity.sdkSetPayListener("Pay", "OnPay");
	}

	/** What reached the given stand-in (Unity, Tyrantdb, XDSDK), in order. */
	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	static String last(String tag) {
		List<String> logs = logs(tag);
		// Gives null when nothing was logged under the tag, so an assertion fails on the
		// comparison instead of on an index.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1);
	}

	/** Waits up to 10 s for the stand-in's nth message, as the auth answer comes from its own thread. */
	static String await(String tag, int n) throws InterruptedException {
		// Polls every 10 ms, at most 1000 times, while fewer than n lines exist; n counts from 1,
		// and if the count is still short, get(n - 1) throws an index error rather than a timeout
		// message.
		for (int i = 0; i < 1000 && logs(tag).size() < n; i++) {
			Thread.sleep(10);
		}
		return logs(tag).get(n - 1);
	}

	@Test
	public void startPermitsNetworkAndRegistersCallback() {
		// A policy that kills on network use is set first, so the LAX check proves that starting
		// the activity replaced it; nulling the callback likewise proves that start registers one.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectNetwork().penaltyDeath().build());
		XDSDK.callback = null;
		Robolectric.buildActivity(HSQJActivity.class).setup();
		assertEquals(StrictMode.ThreadPolicy.LAX.toString(), StrictMode.getThreadPolicy().toString());
		assertNotNull(XDSDK.callback);
	}

	@Test
	public void nothingIsSentUntilBothListenerNamesAreSet() {
		// An empty method name, or a null object name, is expected to block every send, so neither
		// init nor pay reaches Unity until both names of a listener are set.
		activity.sdkSetUserListener("User", "");
		activity.sdkSetPayListener(null, "OnPay");
		activity.sdkInit();
		activity.xdPay("Gem", "gem1", "6", "s1", "r1");
		assertTrue(logs("Unity").isEmpty());
		activity.sdkSetUserListener("Game", "OnInit");
		activity.sdkInit();
		assertEquals(Arrays.asList("Game.OnInit code=0&msg=init success"), logs("Unity"));
	}

	@Test
	public void initSendsSuccessOrFailureAndStartsTracker() {
		activity.sdkInit();
		assertEquals("User.OnUser code=0&msg=init success", last("Unity"));
		assertEquals("init YOUR_TYRANTDB_APP_ID channel=official version=1.0", last("Tyrantdb"));
		// The XDSDK stub only reports success from initSDK, so failures are injected through its
		// public callback.
		XDSDK.callback.onInitFailed("no network");
		assertEquals("User.OnUser code=1&msg=init failed", last("Unity"));
	}

	@Test
	public void loginVerifiesTokenWithAuthServer() throws Exception {
		activity.sdkLogin(server.url(), "12");
		// setUp does not call sdkInit, so the first Tyrantdb line is the setUser that follows the
		// auth answer; waiting for it means the answer has been handled.
		await("Tyrantdb", 1);
		String message = last("Unity");
		assertTrue(message, message.startsWith("User.OnUser code=2&msg="));
		String uid = new JSONObject(message.substring("User.OnUser code=2&msg=".length())).getString("uid");
		assertEquals(uid, activity.sdkUserId());
		assertTrue(activity.isSdkLogined());
		// The trailing "0 " means age 0 and an empty name; a null name would show as "null".
		assertEquals("setUser " + uid + " TGTTypeRegistered TGTSexUnknown 0 ", last("Tyrantdb"));
		// The bind token is a sid the server has not seen, so it hands out a new uid, which must
		// replace the first.
		XDSDK.callback.onGuestBindSucceed("guest-token");
		await("Tyrantdb", 2);
		assertEquals("User.OnUser code=2&msg={\"uid\":\"" + activity.sdkUserId() + "\"}", last("Unity"));
		assertFalse(uid.equals(activity.sdkUserId()));
	}

	@Test
	public void loginErrorsReachUnity() throws Exception {
		// An empty url is expected to stop login before XDSDK is called.
		activity.sdkLogin("", "12");
		assertTrue(logs("XDSDK").isEmpty());
		// An empty channel makes the server answer 400 with text, which is expected to reach Unity
		// as the message with code 3.
		activity.sdkLogin(server.url(), "");
		assertEquals("User.OnUser code=3&msg=missing sid or channel", await("Unity", 1));
		XDSDK.callback.onLoginFailed("denied");
		assertEquals("User.OnUser code=3&msg=login failed", last("Unity"));
		XDSDK.callback.onLoginCanceled();
		assertEquals("User.OnUser code=5&msg=login canceled", last("Unity"));
		assertEquals("", HSQJActivity.getPostRequestData(new HashMap<String, String>(), "utf-8").toString());
		// The socket accepts nothing, so the request never gets an answer; returning within 1 s
		// shows that sdkLogin does not block its caller. The socket is closed on leaving the
		// block, and the failure is expected as the fourth Unity line, after the 400 answer, the
		// failure and the cancel.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			long start = System.currentTimeMillis();
			activity.sdkLogin("http://127.0.0.1:" + silent.getLocalPort() + "/auth", "12");
			assertTrue(System.currentTimeMillis() - start < 1000);
		}
		assertEquals("User.OnUser code=3&msg=login failed", await("Unity", 4));
	}

	@Test
	public void logoutClearsUser() throws Exception {
		activity.sdkLogin(server.url(), "12");
		await("Tyrantdb", 1);
		activity.sdkLogout();
		assertEquals("User.OnUser code=7&msg=logout success", last("Unity"));
		assertNull(activity.sdkUserId());
		assertFalse(activity.isSdkLogined());
	}

	@Test
	public void switchLogsOutAndInAgain() throws Exception {
		activity.sdkLogin(server.url(), "12");
		await("Tyrantdb", 1);
		String firstUser = activity.sdkUserId();
		// sdkSwitch runs on another thread, as the game calls it; the main looper is idled
		// afterwards, so work the switch posts to the main thread runs only at that point.
		Thread game = new Thread(activity::sdkSwitch);
		game.start();
		game.join();
		shadowOf(Looper.getMainLooper()).idle();
		await("Tyrantdb", 2);
		// There is no initSDK line because this test never calls sdkInit.
		assertEquals(Arrays.asList("login", "logout", "login"), logs("XDSDK"));
		List<String> unity = logs("Unity");
		assertEquals("User.OnUser code=7&msg=logout success", unity.get(unity.size() - 2));
		assertTrue(last("Unity").startsWith("User.OnUser code=2&msg="));
		assertNotNull(activity.sdkUserId());
		// The second login gets a new random token from the stub, so it is a new sid and gets a
		// different uid.
		assertFalse(activity.sdkUserId().equals(firstUser));
	}

	@Test
	public void payHandsOrderToXdsdkAndRelaysResult() {
		// An empty url still stores channel 12, which the order carries as EXT; the price "6" is
		// expected as 600, that is, scaled by 100.
		activity.sdkLogin("", "12");
		activity.xdPay("Gem", "gem1", "6", "s1", "r1");
		String order = last("XDSDK");
		assertTrue(order, order.contains("Product_Price=600") && order.contains("EXT=12")
				&& order.contains("Product_Id=gem1") && order.contains("Role_Id=r1"));
		// The stub's pay always answers failure, so pay fail comes at once, and the other results
		// are injected.
		assertEquals("Pay.OnPay code=1&msg=pay fail", last("Unity"));
		XDSDK.callback.onPayCompleted();
		assertEquals("Pay.OnPay code=0&msg=pay success", last("Unity"));
		XDSDK.callback.onPayCanceled();
		assertEquals("Pay.OnPay code=2&msg=pay canceled", last("Unity"));
	}

	@Test
	public void trackingReachesTracker() {
		activity.sdkSetServerID("7");
		activity.sdkTrackAccount("role", 30);
		activity.onRequestPermissionsResult(4, new String[] {"p"}, new int[] {0});
		assertEquals(Arrays.asList("setServer 7", "setLevel 30", "onRequestPermissionsResult 4 [p] [0]"),
				logs("Tyrantdb"));
	}

	@Test
	public void userCenterOpensInXdsdk() {
		activity.sdkUserCenter("7", "role", "1.0");
		assertEquals("openUserCenter", last("XDSDK"));
	}

	@Test
	public void channelAndAppData() {
		// The channel is null until sdkLogin sets it, even when the url is empty.
		assertNull(activity.getChannelId());
		activity.sdkLogin("", "12");
		assertEquals("12", activity.getChannelId());
		assertEquals("txwy001", activity.getTxwyAppId());
		assertEquals("1001", activity.getMetaDataInApplication("ASC_ChannelID"));
		// A missing meta-data key gives empty text, not null.
		assertEquals("", activity.getMetaDataInApplication("NO_SUCH_KEY"));
		assertEquals("com.xd.hsqj", activity.getBundleIdentifier());
	}

	@Test
	public void prices() {
		// Whole amounts drop decimals (150.0 gives $150), 120.50 keeps one place, and 9.9 is
		// expected as $9.90.
		assertEquals("$150", HSQJActivity.sdkDisplayPrice(150.0, "USD"));
		assertEquals("$120.5", HSQJActivity.sdkDisplayPrice(120.50, "USD"));
		assertEquals("$9.90", HSQJActivity.sdkDisplayPrice(9.9, "USD"));
		assertFalse(activity.isHavePriceData());
		assertNull(activity.getProductPrice("gem1"));
	}

	@Test
	public void activityResultGoesToXdsdkAndFocusIsImmersive() {
		// The stub logs only the codes of the forwarded result, so the intent itself is not
		// checked.
		activity.onActivityResult(3, -1, new Intent());
		assertEquals("onActivityResultData 3 -1", last("XDSDK"));
		activity.onWindowFocusChanged(true);
		assertEquals(0x1706, activity.getWindow().getDecorView().getSystemUiVisibility());
	}
}
