package com.jx.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.sdk.thirdproject.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the game under Robolectric, its host here: `mvn -q test -Dtest=Start`. Not part of the
 * test run.
 */
@RunWith(GameTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		jxgame game = Host.launch(true);
		System.out.println("SDK server: " + Host.server.baseUrl());
		System.out.println("init: " + Host.initResult);
		game.onSdkLogin();
		Activity login = Host.next(game);
		Host.settle();
		WebView webView = (WebView) login.findViewById(R.id.webview);
		System.out.println("login screen: " + login.getClass().getName());
		System.out.println("login page: " + shadowOf(webView).getLastLoadedUrl());
		System.out.println("game calls: " + Host.gameCalls());
	}
}
