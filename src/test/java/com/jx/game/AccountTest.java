/*
 * Drives the SDK's account flows end to end under Robolectric. Each test launches the game through
 * Host and opens the login activity, then calls the page's JavaScript bridge with Host.js and
 * waits for the server's answers with Host.settle. It then checks the URL last loaded into the
 * WebView, toasts, the calls the native game received, and what the server recorded. Static state
 * (SDKSettings, Host.server switches) outlives a test, so tearDown puts it back. Host.launch must
 * come before loginScreen, and each bridge call needs a settle before its assertions.
 */
package com.jx.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.landeza.sdk.LoginActivity;
import com.landeza.util.PreferencesUtils;
import com.landeza.util.SDKSettings;
import com.landeza.window.FloatViewService;
import com.landeza.window.SHWebViewActivity;
import com.sdk.thirdproject.R;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(GameTestRunner.class)
public class AccountTest {
	/**
	 * Base of the bundled asset pages; expected URLs append the page name and its query string to
	 * it.
	 */
	private static final String PAGE = "file:///android_asset/landeza/";

	@After
	public void tearDown() throws Exception {
		// Pending answers and queued AsyncTask work must finish before Robolectric's reset. Then
		// the static switches tests flip are restored, so a failing quick-register path or an
		// empty float menu cannot leak into the next test.
		Host.finish();
		SDKSettings.isDebug = false;
		Host.server.failPath("api/quick_register.php", false);
		Host.server.noFloatItems = false;
	}

	private static WebView web(Activity a) {
		return (WebView) a.findViewById(R.id.webview);
	}

	/**
	 * Shows javascript: URLs too, so asserting on it checks the script the SDK evaluated in the
	 * page, not only the pages loaded.
	 */
	private static String url(WebView w) {
		return shadowOf(w).getLastLoadedUrl();
	}

	/** Opens the login screen from the game and waits for its page. */
	private static Activity loginScreen(jxgame game) throws Exception {
		// onSdkLogin only queues the LoginActivity intent; Host.next builds that activity and
		// settle lets its startup requests finish before the page URL is read.
		game.onSdkLogin();
		Activity login = Host.next(game);
		Host.settle();
		return login;
	}

	@Test
	public void job2LoginWithPassword() throws Exception {
		jxgame game = Host.launch(true);
		SDKSettings.isDebug = true;
		String uid = Host.server.addAccount("alice01", "secret99");
		Activity login = loginScreen(game);
		WebView w = web(login);
		// A fresh launch with no saved account opens the plain login page.
		assertEquals(PAGE + "landeZaLogin.html?type=login", url(w));

		// Host.js picks the bridge method by name and argument count, so these four arguments
		// select the four-parameter login.
		Host.js(w, "login", "alice01", "wrong", 1);
		Host.settle();
		assertEquals("javascript:reportLoginError('login' , 'Wrong password.')", url(w));
		assertEquals("Login Failed", Host.lastToast());
		// A failed login still reaches the game, as loginSuccess with an empty uid between the
		// separators.
		assertTrue(Host.gameCalls().contains("loginSuccess(||)"));

		Host.js(w, "login", "alice01", "secret99", 1);
		Host.settle();
		assertTrue(Host.gameCalls().contains("loginSuccess(" + uid + "||)"));
		assertTrue(login.isFinishing());
		assertEquals(FloatViewService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals("alice01", PreferencesUtils.getString(game, "username"));
		// the password travels in the body of a POST and never reaches the log
		assertTrue(Host.server.methods().contains("POST /api/login.php"));
		assertFalse(Host.server.methods().contains("GET /api/login.php"));
		// Every log line of the whole test is scanned, not only the SDK's tags.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("secret99"));
		}
	}

	@Test
	public void job3QuickRegistrationThenLogin() throws Exception {
		jxgame game = Host.launch(true);
		Activity login = loginScreen(game);
		WebView w = web(login);

		// The first quick registration gets a server failure, which must surface only as a toast
		// with code 500.
		Host.server.failPath("api/quick_register.php", true);
		Host.js(w, "quickRegist", "", "", 0);
		Host.settle();
		assertTrue(ShadowToast.showedToast("code=500;msg=Check your connection and try again."));
		Host.server.failPath("api/quick_register.php", false);

		Host.js(w, "quickRegist", "", "", 0);
		Host.settle();
		// Splitting the script on single quotes puts each quoted argument at an odd index. For
		// example, registSuccess('u1' , 'p1') splits into "javascript:registSuccess(", "u1", " ,
		// ", "p1", ")", so the name is at 1 and the password at 3.
		String[] shown = url(w).split("'");
		assertEquals("javascript:registSuccess(", shown[0]);
		String uid = Host.server.account(shown[1]).get("uid");
		assertEquals(Host.server.account(shown[1]).get("pwd"), shown[3]);

		// Sending the generated name and password back logs in over the login request, never the
		// GET quick_login path.
		Host.js(w, "quickRegist", shown[1], shown[3], 1);
		Host.settle();
		assertTrue(Host.gameCalls().contains("loginSuccess(" + uid + "||)"));
		assertTrue(login.isFinishing());
		assertFalse(Host.server.methods().contains("GET /api/quick_login.php"));
	}

	@Test
	public void job4AutoLoginShowsTheSwitchViewBindsMailAndSwitches() throws Exception {
		// loggedIn leaves a saved account, so the next launch auto-logs in and shows the switch
		// dialog instead of the login page.
		Host.loggedIn();
		String uname = SDKSettings.uname, uid = SDKSettings.uid;
		jxgame game = Host.launch(true);
		Activity login = loginScreen(game);
		WebView w = web(login);
		Dialog switchView = ShadowDialog.getLatestDialog();
		assertEquals(uname, ((TextView) switchView.findViewById(R.id.tv_uname)).getText().toString());

		switchView.findViewById(R.id.btn_bind).performClick();
		assertEquals(PAGE + "landeZaBindEmail.html", url(w));
		// An address without a valid form is rejected by a reportMailError script and is not
		// bound.
		Host.js(w, "bindMail", "not-a-mail");
		Host.settle();
		assertTrue(url(w).startsWith("javascript:reportMailError("));
		Host.js(w, "bindMail", "me@mail.example");
		Host.settle();
		assertEquals("javascript:showConfirm()", url(w));
		assertEquals("me@mail.example", Host.server.boundMail(uname));
		Host.js(w, "bindEmailConfirm");
		Host.idle();
		assertTrue(Host.gameCalls().contains("loginSuccess(" + uid + "||)"));
		assertTrue(login.isFinishing());

		// Drops intents still queued on the game so Host.next builds the activity onSdkSwitch
		// starts.
		shadowOf(game).clearNextStartedActivities();
		game.onSdkSwitch();
		login = Host.next(game);
		Host.settle();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_switch).performClick();
		// The switch button reopens the login page with the saved account and password in its
		// query and clears the stored login method.
		assertEquals(PAGE + "landeZaLogin.html?type=login&account=" + uname + "&pwd=secret99", url(web(login)));
		assertEquals("", PreferencesUtils.getString(game, "loginMethod"));
	}

	@Test
	public void autoLoginLeftWithBackReportsOnceAndAFailedOneShowsItsErrorOnTheLoadedPage() throws Exception {
		Host.loggedIn();
		String uname = SDKSettings.uname, success = "loginSuccess(" + SDKSettings.uid + "||)";
		jxgame game = Host.launch(true);
		loginScreen(game).onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Two successes are expected: one from loggedIn's own login and one from the auto login.
		// Pressing back and letting five seconds of delayed work run adds no third.
		assertEquals(2, Collections.frequency(Host.gameCalls(), success));

		// Preferences survive the relaunch below, so the auto login now sends a wrong password.
		PreferencesUtils.putString(game, "password", "wrong");
		WebView w = web(loginScreen(Host.launch(true)));
		String page = PAGE + "landeZaLogin.html?type=login&account=" + uname + "&pwd=wrong";
		assertEquals(page, url(w));
		// The error script is only applied once the page reports it has finished loading.
		shadowOf(w).getWebViewClient().onPageFinished(w, page);
		assertEquals("javascript:reportLoginError('login' , 'Wrong password.')", url(w));
	}

	@Test
	public void sslErrorOnTheLoginPageIsNeverProceeded() throws Exception {
		WebView w = web(loginScreen(Host.launch(true)));
		final List<String> answers = new ArrayList<String>();
		shadowOf(w).getWebViewClient().onReceivedSslError(w, new SslErrorHandler() {
			public void proceed() {
				answers.add("proceed");
			}

			public void cancel() {
				answers.add("cancel");
			}
		}, null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// The positive button of the SSL dialog still ends in cancel, and proceed is never called.
		assertEquals(Collections.singletonList("cancel"), answers);
	}

	@Test
	public void job5ForgottenPassword() throws Exception {
		jxgame game = Host.launch(true);
		Host.server.addAccount("carol01", "secret99");
		// Binds the mail directly over HTTP so the reset flow has an address to compare against.
		new URL(Host.server.baseUrl() + "api/mail_bind.php?uname=carol01&umail=carol@mail.example").openStream().close();
		WebView w = web(loginScreen(game));

		Host.js(w, "forgetPasswd", "carol01");
		Host.idle();
		assertEquals(PAGE + "landeZaForgetPassword.html", url(w));
		Host.js(w, "forgetPwd", "carol01", "other@mail.example");
		Host.settle();
		assertTrue(url(w).startsWith("javascript:showError("));
		// A mismatched address yields a showError script whose last argument is '3'.
		assertTrue(url(w).endsWith(",'3')"));
		Host.js(w, "forgetPwd", "carol01", "carol@mail.example");
		Host.settle();
		assertEquals("javascript:showConfirmWeb()", url(w));
	}

	@Test
	public void job6HelpOpensTheFbPage() throws Exception {
		jxgame game = Host.launch(true);
		Activity login = loginScreen(game);
		// With no float items from the server the help call only toasts, and no activity starts.
		Host.server.noFloatItems = true;
		SDKSettings.isDebug = true;
		Host.js(web(login), "getHelp");
		Host.settle();
		assertTrue(Host.lastToast().startsWith("Please ask the operational staff"));
		assertNull(Host.next(login));

		Host.server.noFloatItems = false;
		Host.js(web(login), "getHelp");
		Host.settle();
		Activity help = Host.next(login);
		assertTrue(help instanceof SHWebViewActivity);
		// The help activity puts its WebView as the first child of the content frame.
		WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(Host.server.baseUrl() + "float/fb.html", url(page));
	}

	@Test
	public void job9LogoutBringsTheLoginScreenBack() throws Exception {
		jxgame game = Host.launch(true);
		// Logging out before any login just toasts the need-login string and starts nothing.
		game.onSdkLoginOut();
		assertEquals(game.getString(R.string.shsdk_need_login), Host.lastToast());
		assertNull(Host.next(game));

		game = Host.loggedIn();
		String success = "loginSuccess(" + SDKSettings.uid + "||)";
		shadowOf(game).clearNextStartedActivities();
		game.onSdkLoginOut();
		Host.idle();
		// Logging out stops the float service before the login screen comes back.
		assertEquals(FloatViewService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		Activity login = Host.next(game);
		assertTrue(login instanceof LoginActivity);
		Host.settle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertTrue(login.isFinishing());
		// The second success comes from the auto login on the reopened screen, which finishes
		// itself within four seconds.
		assertEquals(2, Collections.frequency(Host.gameCalls(), success));
	}
}
