package com.jx.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.landeza.sdk.LandezaSDK;
import com.landeza.util.PreferencesUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(GameTestRunner.class)
public class SocialLoginTest {
	private static final String NAME = "player@example.com";
	private static final String FB = "com.facebook.auth.login";
	/** What jxgame tells the game of a failed login. */
	private static final String FAILED = "loginSuccess(||)";

	@Before
	public void reset() {
		// Logs out first so that a token left by an earlier test cannot turn this test's login
		// into an automatic one.
		LoginManager.getInstance().logOut();
	}

	@After
	public void clear() throws Exception {
		Host.finish();
		Host.server.expiredFbTokens.clear();
		LoginManager.offline = GraphRequest.offline = GoogleAuthUtil.offline = false;
		AccessToken.declined.clear();
	}

	private static jxgame launchWith(String type) throws Exception {
		// The account is added before the launch, so it is already there when login starts.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(NAME, type));
		return Host.launch(true);
	}

	/** The login page's sdk.login(account, pwd, type), as the page calls it; returns the page's WebView. */
	private static WebView pageLogin(jxgame game, int type) throws Exception {
		game.onSdkLogin();
		Activity login = Host.next(game);
		Host.settle();
		WebView page = (WebView) login.findViewById(com.sdk.thirdproject.R.id.webview);
		// Account and password are left empty, so the chosen type alone decides the sign-in.
		Host.js(page, "login", "", "", type);
		return page;
	}

	/** loginSuccess calls that reached the game, once there are n (the clock runs past auto-login's 4 s). */
	private static List<String> logins(final int n) throws Exception {
		// Rebuilt on each poll, so it holds every loginSuccess call made so far in order, not just
		// new ones; the caller reads the newest one at index n-1.
		final List<String> calls = new ArrayList<String>();
		Host.await(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll moves the main looper on by 1 s, so delayed work such as the 4 s
				// automatic login runs while the test waits.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				calls.clear();
				for (String c : Host.gameCalls()) {
					if (c.startsWith("loginSuccess(")) calls.add(c);
				}
				return calls.size() >= n;
			}
		});
		Host.settle();
		return calls;
	}

	private static String loginOf(String kind, String id) {
		// The expected call for the account the server linked to (kind, id): its uid followed by
		// "||)".
		return "loginSuccess(" + Host.server.account(Host.server.linked(kind, id)).get("uid") + "||)";
	}

	@Test
	public void googleLoginReachesTheGameAndTheNextOneIsAutomatic() throws Exception {
		jxgame game = launchWith("com.google");
		pageLogin(game, 2);
		String first = logins(1).get(0);
		assertEquals(loginOf("google", NAME), first);
		assertEquals("google", PreferencesUtils.getString(game, "loginMethod"));
		// The login must reach the server as a POST and never as a GET.
		assertTrue(Host.server.methods().contains("POST /api/google_login.php"));
		assertFalse(Host.server.methods().contains("GET /api/google_login.php"));
		game.onSdkLogin(); // logged in: logs out and logs in again, without the page
		Host.next(game);
		// The automatic login must give the same uid as the first one.
		assertEquals(first, logins(2).get(1));
	}

	@Test
	public void googleLoginFailuresAreReportedAndLogNobodyIn() throws Exception {
		jxgame game = Host.launch(true);
		WebView page = pageLogin(game, 2); // no account: the connection fails
		assertEquals(Arrays.asList(FAILED), logins(1));
		// The dialog shown during the failed login must be closed afterwards.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(AccountManager.get(game)).addAccount(new Account(NAME, "com.google"));
		GoogleAuthUtil.offline = true; // connected, but no token
		// Counted before the retry; an unchanged count shows that no token means no request is
		// sent.
		int sent = Collections.frequency(Host.server.requests(), "/api/google_login.php");
		Host.js(page, "login", "", "", 2);
		assertEquals(Arrays.asList(FAILED, FAILED), logins(2));
		assertEquals(sent, Collections.frequency(Host.server.requests(), "/api/google_login.php"));
		// A failed login must leave nobody logged in and no saved login method.
		assertFalse(LandezaSDK.getInstance(game).isLogined);
		assertEquals("", PreferencesUtils.getString(game, "loginMethod"));
	}

	@Test
	public void facebookLoginReachesTheGameAndItsTokenServesTheNextLogin() throws Exception {
		jxgame game = launchWith(FB);
		pageLogin(game, 3);
		List<String> calls = logins(1);
		AccessToken token = AccessToken.getCurrentAccessToken();
		assertEquals(loginOf("facebook", token.getUserId()), calls.get(0));
		assertEquals(NAME, Host.server.account(Host.server.linked("facebook", token.getUserId())).get("fb_email"));
		// The token is saved, and the next login must reuse it.
		assertEquals(token.getToken(), PreferencesUtils.getString(game, "fb_token"));
		assertTrue(Host.server.methods().contains("POST /api/facebook_login.php"));
		assertFalse(Host.server.methods().contains("GET /api/facebook_login.php"));
		game.onSdkLogin();
		Host.next(game);
		assertEquals(calls.get(0), logins(2).get(1));
		// The same object shows that the second login made no new sign-in.
		assertSame(token, AccessToken.getCurrentAccessToken());
	}

	@Test
	public void expiredFacebookTokenIsDroppedAndTheLoginAsksAgain() throws Exception {
		jxgame game = launchWith(FB);
		pageLogin(game, 3);
		String first = logins(1).get(0), old = PreferencesUtils.getString(game, "fb_token");
		// The server now rejects the saved token, so the next login must get and save a new one.
		Host.server.expiredFbTokens.add(old);
		game.onSdkLogin();
		Host.next(game);
		assertEquals(first, logins(2).get(1));
		assertEquals(AccessToken.getCurrentAccessToken().getToken(), PreferencesUtils.getString(game, "fb_token"));
		assertNotEquals(old, PreferencesUtils.getString(game, "fb_token"));
	}

	@Test
	public void facebookLoginCancelledOrFailedIsReported() throws Exception {
		jxgame game = Host.launch(true);
		WebView page = pageLogin(game, 3); // no account: cancelled
		Host.idle();
		assertTrue(ShadowToast.showedToast("Facebook login onCancel:"));
		assertEquals(Arrays.asList(FAILED), logins(1));
		assertEquals("", PreferencesUtils.getString(game, "fb_token"));
		LoginManager.offline = true;
		Host.js(page, "login", "", "", 3);
		assertEquals(Arrays.asList(FAILED, FAILED), logins(2));
		assertEquals("Login Error:msg=network error", Host.lastToast());
	}

	@Test
	public void facebookLoginGoesOnWithoutTheEmail() throws Exception {
		jxgame game = launchWith(FB);
		GraphRequest.offline = true; // the "me" request fails
		pageLogin(game, 3);
		String first = logins(1).get(0);
		assertEquals(loginOf("facebook", AccessToken.getCurrentAccessToken().getUserId()), first);
		PreferencesUtils.putString(game, "loginMethod", ""); // the page again, and a new sign-in
		PreferencesUtils.putString(game, "fb_token", "");
		AccessToken.declined.add("email"); // then the dialog asking for it again is dismissed
		pageLogin(game, 3);
		Host.idle();
		// Dismissing the dialog that asks for the email again must still let the login go on with
		// the same uid.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		assertEquals(first, logins(2).get(1));
	}
}
