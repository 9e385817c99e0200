package com.jx.game;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import com.landeza.activity.PermissionActivity;
import com.landeza.async.util.AsyncHttp;
import com.landeza.constant.Constant;
import com.landeza.sdk.LandezaSDK;
import com.landeza.sdk.callback.InitCallback;
import com.landeza.server.SdkServer;
import com.xtools.xtools;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part as Android would: points the SDK at the stand-in server, launches the
 * game, answers the permission request, builds each activity the code starts from its intent.
 */
public class Host {
	public static SdkServer server;
	public static String initResult;

	/** Starts the stand-in server once and forgets the SDK of an earlier run in this process. */
	public static void reset() throws Exception {
		if (server == null) {
			server = SdkServer.start();
		}
		Constant.BaseUrl = server.baseUrl();
		Object old = field(LandezaSDK.class, "sdkInstance").get(null);
		if (old != null) {
			field(LandezaSDK.class, "isStop").set(old, true);
			field(LandezaSDK.class, "sdkInstance").set(null, null);
		}
		initResult = null;
	}

	/** Launches jxgame from the launcher and answers the phone-state request as the player would. */
	public static jxgame launch(boolean grant) throws Exception {
		reset();
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, jxgame.class.getName());
		jxgame game = Robolectric.buildActivity(jxgame.class, launcher).setup().get();
		final InitCallback inner = LandezaSDK.getInstance(game).getCallback();
		LandezaSDK.getInstance(game).setCallback(new InitCallback() {
			public void onInitSuccess(int code, String msg) {
				initResult = "success " + code + " " + msg;
				inner.onInitSuccess(code, msg);
			}

			public void onInitFailed(int code, String msg) {
				initResult = "failed " + code + " " + msg;
				inner.onInitFailed(code, msg);
			}

			public void onInitError(String msg) {
				initResult = "error " + msg;
				inner.onInitError(msg);
			}
		});
		PermissionActivity perm = (PermissionActivity) next(game);
		if (shadowOf(perm).getLastRequestedPermission() != null) {
			int result = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
			if (grant) {
				shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
			}
			perm.onRequestPermissionsResult(shadowOf(perm).getLastRequestedPermission().requestCode,
					new String[] { Manifest.permission.READ_PHONE_STATE }, new int[] { result });
			shadowOf(perm).getNextStartedActivity();
		}
		settle();
		return game;
	}

	private static int accounts;

	/** Launches the game and logs a new account in through the login page, as job 2 does. */
	public static jxgame loggedIn() throws Exception {
		jxgame game = launch(true);
		String uname = "player" + (++accounts) + "x";
		server.addAccount(uname, "secret99");
		game.onSdkLogin();
		Activity login = next(game);
		settle();
		js((WebView) login.findViewById(com.sdk.thirdproject.R.id.webview), "login", uname, "secret99", 1);
		settle();
		return game;
	}

	/** Builds the activity that {@code from} started last, as Android would. */
	public static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread until the condition holds: the SDK's requests answer from a pool thread. */
	public static void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Waits until every request the SDK sent has been answered and handled on the main thread. */
	public static void settle() throws Exception {
		final Field pending = field(AsyncHttp.class, "sRequestCount");
		await(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return pending.getInt(null) <= 0;
			}
		});
	}

	/**
	 * Ends a test with its requests answered and AsyncTask's serial executor empty. Robolectric's
	 * reset after the test drops what is still queued: an answer would keep {@code sRequestCount}
	 * above 0, and a preferences save that SDKSettings' init work waits for would stop that executor
	 * for good.
	 */
	public static void finish() throws Exception {
		settle();
		final CountDownLatch done = new CountDownLatch(1);
		AsyncTask.execute(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		await(new Callable<Boolean>() {
			public Boolean call() {
				return done.getCount() == 0;
			}
		});
	}

	/** Calls what the page calls on the {@code sdk} object that the code registered on the WebView. */
	public static void js(WebView webView, String method, Object... args) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("sdk");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				m.invoke(bridge, args);
				return;
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** What reached the native game through xtools. */
	public static List<String> gameCalls() {
		List<String> calls = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(xtools.TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	public static Field field(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
