/*
 * Exercises what the game calls after login: role uploads through setUserInfo, the notice dialog,
 * the floating ball and its menu, the ball's slide animation, the exit dialog, the small H5 game,
 * marketing events, APK install and the permission helper. Most tests log in through Host, then
 * check the server's recorded roles, feedbacks and requests, toasts, dialogs, and messages logged
 * under the AppEvents and AppsFlyer tags. Singletons and static flags persist between tests, so
 * keep saves or clears them before each test and restore resets them after it, once Host.finish
 * has drained pending work.
 */
package com.jx.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.from.installapk.platform.TapfunsPlatform;
import com.from.installapk.util.JsonUtil;
import com.landeza.sdk.LandezaSDK;
import com.landeza.util.AnimatorUtils;
import com.landeza.util.PermissionRequest;
import com.landeza.util.PreferencesUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.UploadUtils;
import com.landeza.window.BigViewFactory;
import com.landeza.window.FloatViewService;
import com.landeza.window.GameWebView;
import com.landeza.window.NoticeDialog;
import com.landeza.window.PopWindowManager;
import com.landeza.window.SHWebViewActivity;
import com.sdk.thirdproject.R;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(GameTestRunner.class)
public class InGameTest {
	/**
	 * Value of SDKSettings.isLandscape before the test, since the exit-dialog test switches to
	 * portrait.
	 */
	private boolean landscape;

	@Before
	public void keep() throws Exception {
		landscape = SDKSettings.isLandscape;
		// Clears the BigViewFactory singleton so a test never starts with the instance an earlier
		// test built.
		Host.field(BigViewFactory.class, "mInstance").set(null, null);
	}

	@After
	public void restore() throws Exception {
		// Draining first keeps late answers from running after the statics below are reset.
		Host.finish();
		SDKSettings.isLandscape = landscape;
		TapfunsPlatform.getIntance().setGameFlag(false);
		JsonUtil.getIntance().googleBean.setGame_url(null);
		Host.field(BigViewFactory.class, "mInstance").set(null, null);
		Host.field(PermissionRequest.class, "pr").set(null, null);
	}

	/**
	 * Builds the role JSON setUserInfo takes; only type, server, name and level vary. For example,
	 * role("0", "0", "Hero", "10") gives nType 0, serverSel 0, userName Hero, userLv 10, with
	 * userId r7 fixed.
	 */
	private static String role(String type, String server, String name, String lv) {
		return "{\"serverSel\":\"" + server + "\",\"nType\":\"" + type + "\",\"userId\":\"r7\",\"userName\":\"" + name
				+ "\",\"userLv\":\"" + lv + "\",\"serverName\":\"S3\",\"userEMoney\":\"5\",\"userVip\":\"1\"}";
	}

	/**
	 * Joins every message of the tag with newlines, so one contains() check covers all entries.
	 */
	private static String log(String tag) {
		StringBuilder b = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			b.append(item.msg).append('\n');
		}
		return b.toString();
	}

	/**
	 * Returns the first NoticeDialog among the shown dialogs, or null when none was shown.
	 */
	private static NoticeDialog notice() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof NoticeDialog) {
				return (NoticeDialog) d;
			}
		}
		return null;
	}

	private static Object popField(String name) throws Exception {
		// The PopWindowManager is held in a static field of FloatViewService, so its popups are
		// read from that instance.
		Object manager = Host.field(FloatViewService.class, "sPopWindowManager").get(null);
		return Host.field(PopWindowManager.class, name).get(manager);
	}

	private static WebView contentWebView(Activity a) {
		return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	// job 10, and job 11's mistake: on the first run the notice is not shown
	@Test
	public void enterGameSendsRoleAndFeedbackAndAdEvents() throws Exception {
		jxgame game = Host.loggedIn();
		// Roles recorded before this call, so the next index is the upload this call causes.
		int roles = Host.server.roles().size();
		game.setUserInfo(role("0", "0", "Hero", "10"));
		Host.settle();
		Map<String, String> r = Host.server.roles().get(roles);
		assertEquals("enterGame", r.get("type"));
		// With serverSel "0" the upload is expected to carry server_id 1, along with the logged-in
		// uname.
		assertEquals("r7 Hero 10 1 " + SDKSettings.uname, r.get("role_id") + " " + r.get("role_name") + " "
				+ r.get("level") + " " + r.get("server_id") + " " + r.get("uname"));
		// The sign is only checked for its length of 32 characters.
		assertEquals(32, r.get("sign").length());
		List<Map<String, String>> fb = Host.server.feedbacks();
		Map<String, String> f = fb.get(fb.size() - 1);
		assertEquals(SDKSettings.uname + " 1 1", f.get("uname") + " " + f.get("server_id") + " " + f.get("status"));
		assertTrue(log("AppEvents").contains("logEvent game_login"));
		assertTrue(log("AppsFlyer").contains("trackEvent(af_login"));
		assertTrue(notice() == null || !notice().isShowing());
	}

	@Test
	public void eachRoleTypeUploadsItsOwnType() throws Exception {
		jxgame game = Host.loggedIn();
		int roles = Host.server.roles().size();
		// Each pair is {nType, level}. Type 1 at level 3 gives createRole3, type 2 at 8 gives only
		// "8", type 2 at 9 uploads nothing, type 2 at 28 gives levelUp28, and type 3 at 30 gives
		// exitGame30.
		String[][] calls = { { "1", "3" }, { "2", "8" }, { "2", "9" }, { "2", "28" }, { "3", "30" } };
		for (String[] c : calls) {
			game.setUserInfo(role(c[0], "4", "Hero", c[1]));
			Host.settle();
		}
		List<String> types = new ArrayList<String>();
		for (Map<String, String> r : Host.server.roles().subList(roles, Host.server.roles().size())) {
			types.add(r.get("type") + r.get("level"));
		}
		// level 9 is no event; the tutorial has no type name
		assertEquals("[createRole3, 8, levelUp28, exitGame30]", types.toString());
		String events = log("AppEvents");
		assertTrue(events.contains("logEvent completed_create_role"));
		assertTrue(events.contains("logEvent fb_mobile_tutorial_completion"));
		assertTrue(events.contains("logEvent fb_mobile_level_achieved {fb_level=28}"));
		assertTrue(log("AppsFlyer").contains("trackEvent(af_speciallevel_1, {level=28}"));
	}

	@Test
	public void roleMistakesAreToldByToast() throws Exception {
		jxgame game = Host.loggedIn();
		int roles = Host.server.roles().size();
		// An empty role name is refused with a toast, and nothing reaches the server.
		game.setUserInfo(role("1", "4", "", "3"));
		Host.settle();
		assertEquals("A parameter is missing", Host.lastToast());
		assertEquals(roles, Host.server.roles().size());

		// A fresh launch without logging in refuses the role with its own toast.
		game = Host.launch(true);
		game.setUserInfo(role("3", "4", "Hero", "3"));
		Host.settle();
		assertEquals("Please log in first", Host.lastToast());
		assertEquals(roles, Host.server.roles().size());
	}

	// job 11
	@Test
	public void noticeShowsOnLaterRunsAndThePageClosesIt() throws Exception {
		// Marks the first run as done so entering the game shows the notice.
		PreferencesUtils.putBoolean(RuntimeEnvironment.getApplication(), "isFirstRun", false);
		jxgame game = Host.loggedIn();
		game.setUserInfo(role("0", "2", "Hero", "10"));
		Host.settle();
		NoticeDialog dialog = notice();
		assertTrue(dialog.isShowing());
		WebView page = (WebView) dialog.findViewById(R.id.wv_notice);
		assertEquals(Host.server.baseUrl() + "notice.html", shadowOf(page).getLastLoadedUrl());
		// The notice page closes its own dialog through the bridge on its WebView.
		Host.js(page, "closeNoticeView");
		assertFalse(dialog.isShowing());
	}

	// job 15
	@Test
	public void floatBallOpensTheMenuAndAnItemPage() throws Exception {
		jxgame game = Host.loggedIn();
		PopupWindow ball = (PopupWindow) popField("mPopupFloatBall");
		assertTrue(ball.isShowing());
		// A click on the small ball opens the menu; each named item must have its icon set as
		// background.
		ball.getContentView().findViewById(R.id.btn_small).performClick();
		PopupWindow menu = (PopupWindow) popField("mPopupFloatMenu");
		assertTrue(menu.isShowing());
		View items = menu.getContentView();
		for (String name : new String[] { "Account", "Help", "FB fans", "News" }) {
			assertTrue(name, items.findViewWithTag(name).getBackground() != null);
		}
		items.findViewWithTag("Help").performClick();
		Activity page = Host.next(game);
		assertTrue(page instanceof SHWebViewActivity);
		assertEquals(Host.server.baseUrl() + "float/que.html", shadowOf(contentWebView(page)).getLastLoadedUrl());
		assertFalse(menu.isShowing());
		// The ball is hidden while the help page opens and is shown again within three seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(ball.isShowing());

		FloatViewService.dismissPopView();
		assertFalse(ball.isShowing());
		FloatViewService.showPopView();
		assertTrue(ball.isShowing());
	}

	// job 15: the ball's slide to the edge, run again, moves only its own view and tells only its own caller
	@Test
	public void eachBallSlideRunsAloneAndEndsOnce() throws Exception {
		Application a = RuntimeEnvironment.getApplication();
		AnimatorUtils anim = new AnimatorUtils(a);
		final List<String> ends = new ArrayList<String>();
		View first = new View(a);
		View second = new View(a);
		// first is reset to 0 before each slide, so if the second slide also moved first it would
		// end away from 0. The list shows each listener ran once, in order.
		for (final View v : new View[] { first, second }) {
			first.setTranslationX(0);
			anim.doHideSmallView(v, -25, new AnimatorUtils.ViewAnimListener() {
				public void end() {
					ends.add(v == first ? "first" : "second");
				}
			});
			// Two seconds lets the slide run to its end of -25.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		assertEquals(0f, first.getTranslationX(), 0f);
		assertEquals(-25f, second.getTranslationX(), 0f);
		assertEquals("[first, second]", ends.toString());
	}

	// job 16
	@Test
	public void exitDialogNoKeepsTheGameYesEndsIt() throws Exception {
		jxgame game = Host.launch(true);
		float density = game.getResources().getDisplayMetrics().density;
		game.onExitGame();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The width is the dp size scaled by density and rounded half up. At density 1.5, (int)
		// (350 * 1.5 + 0.5) gives 525 pixels.
		assertEquals((int) (350 * density + 0.5f), dialog.getWindow().getAttributes().width);
		dialog.findViewById(R.id.btn_no).performClick();
		assertFalse(dialog.isShowing());
		// No only dismisses the dialog; the process stays alive.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// In portrait the dialog is 300 by 200 dp instead of 350 wide.
		SDKSettings.isLandscape = false;
		game.onExitGame();
		dialog = ShadowDialog.getLatestDialog();
		assertEquals((int) (300 * density + 0.5f), dialog.getWindow().getAttributes().width);
		assertEquals((int) (200 * density + 0.5f), dialog.getWindow().getAttributes().height);
		dialog.findViewById(R.id.btn_yes).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	// job 17
	@Test
	public void smallGameOpensInsteadOfTheGameAndBackEndsIt() throws Exception {
		String url = Host.server.baseUrl() + "h5/game.html";
		// With the game flag and a game URL set before login, a successful login opens GameWebView
		// instead of reporting loginSuccess to the game.
		TapfunsPlatform.getIntance().setGameFlag(true);
		JsonUtil.getIntance().googleBean.setGame_url(url);
		jxgame game = Host.loggedIn();
		Activity h5 = Host.next(game);
		assertTrue(h5 instanceof GameWebView);
		WebView view = (WebView) h5.findViewById(R.id.web_gameview);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// a link the page follows opens, not the game url again
		String link = Host.server.baseUrl() + "h5/level2.html";
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
		assertEquals(link, shadowOf(view).getLastLoadedUrl());
		assertFalse(Host.gameCalls().toString().contains("loginSuccess"));
		// Back on the H5 page finishes the game and kills the process.
		h5.onBackPressed();
		assertTrue(game.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));

		JsonUtil.getIntance().googleBean.setGame_url(null);
		// Without a configured URL, StartSmallGame falls back to a fixed default address.
		LandezaSDK.StartSmallGame(game);
		h5 = Host.next(game);
		view = (WebView) h5.findViewById(R.id.web_gameview);
		assertEquals("http://h5.game.example/", shadowOf(view).getLastLoadedUrl());
	}

	// job 18
	@Test
	public void marketingCallsPostAndToastAndLogEvents() throws Exception {
		jxgame game = Host.launch(true);
		LandezaSDK sdk = LandezaSDK.getInstance(game);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("event", "MOBILE_APP_INSTALL");
		// facebookMarketApi sends the map to the given URL and toasts the outcome; the server's
		// last recorded request path must match.
		sdk.facebookMarketApi(Host.server.baseUrl() + "api/login_ini.php", map);
		Host.settle();
		assertTrue(Host.lastToast(), Host.lastToast().startsWith("Sent,\ncode=0,\nmsg={"));
		List<String> requests = Host.server.requests();
		assertEquals("/api/login_ini.php", requests.get(requests.size() - 1));

		// A path the server does not serve produces the failure toast with its 404 code.
		sdk.facebookMarketApi(Host.server.baseUrl() + "fb/activities", map);
		Host.settle();
		assertTrue(Host.lastToast(), Host.lastToast().startsWith("Sending failed,\ncode=404,"));

		sdk.facebookOrder(199, "USD");
		assertTrue(log("AppEvents").contains(
				"logEvent fb_mobile_add_to_cart valueToSum=199.0 {fb_content_type=product, fb_currency=USD}"));
		// The AppsFlyer part of the order logs asynchronously, so the test keeps idling until that
		// line appears.
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				return log("AppsFlyer").contains("registerValidatorListener");
			}
		});
		UploadUtils.uploadFacebookLevel("30");
		assertTrue(log("AppEvents").contains("logEvent fb_mobile_level_achieved {fb_level=30}"));
	}

	// job 19
	@Test
	public void installAppStartsTheInstallerForAnExistingFile() throws Exception {
		jxgame game = Host.launch(true);
		// installApp only starts the installer for a file that exists; a temp file makes that
		// true.
		File apk = File.createTempFile("update", ".apk");
		apk.deleteOnExit();
		assertTrue(jxgame.installApp(apk.getPath()));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(apk.getPath(), intent.getData().getPath());
		assertFalse(jxgame.installApp(apk.getPath() + ".missing"));
		assertTrue(jxgame.getSDPath().endsWith("/"));
	}

	// job 20
	@Test
	public void permissionHelperAsksWhenNotHeldAndTellsTheListener() throws Exception {
		jxgame game = Host.launch(true);
		final List<String> told = new ArrayList<String>();
		PermissionRequest.OnHasGetPermissionListener listener = new PermissionRequest.OnHasGetPermissionListener() {
			public void onSuccess(String permissionName) {
				told.add("ok " + permissionName);
			}

			public void onFail(String grantError) {
				told.add("fail " + grantError);
			}
		};
		PermissionRequest pr = PermissionRequest.getInstance();
		// READ_PHONE_STATE was granted at launch, so nothing is requested and the listener is not
		// called.
		pr.singlePermissionRequest(Manifest.permission.READ_PHONE_STATE, 5, listener);
		assertNull(shadowOf(game).getLastRequestedPermission());
		pr.singlePermissionRequest(Manifest.permission.CAMERA, 5, listener);
		assertEquals(PermissionRequest.REQUEST_CODE_SINGLE_ASK_PERMISSIONS,
				shadowOf(game).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.CAMERA, shadowOf(game).getLastRequestedPermission().requestedPermissions[0]);
		String[] camera = { Manifest.permission.CAMERA };
		// A granted result tells onSuccess with the permission name; a denied one tells onFail
		// with the grant result, -1 for PERMISSION_DENIED.
		game.onRequestPermissionsResult(1001, camera, new int[] { PackageManager.PERMISSION_GRANTED });
		game.onRequestPermissionsResult(1001, camera, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("[ok android.permission.CAMERA, fail grantResults:-1]", told.toString());
	}
}
