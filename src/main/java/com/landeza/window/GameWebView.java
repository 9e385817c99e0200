/*
 * A full-screen activity that plays a web game in a WebView, loading the URL from JsonUtil's
 * googleBean when it is set and the built-in default otherwise. A progress dialog stays up until a
 * page finishes loading. Links open in the same WebView, and pressing back ends the SDK activity
 * and the whole process.
 */
package com.landeza.window;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.from.installapk.util.JsonUtil;
import com.sdk.thirdproject.R;
import com.landeza.sdk.LandezaSDK;
import com.landeza.util.LandezaLog;

public class GameWebView extends Activity {
	private WebView webView;
	private String url = "http://h5.game.example/";

	final boolean DISABLE_SSL_CHECK_FOR_TESTING = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.landeza_gameview);
		webView = (WebView) findViewById(R.id.web_gameview);
		WebSettings ws = webView.getSettings();
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true);
		// 设置不使用缓存
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 自适应屏幕
		ws.setLoadWithOverviewMode(true);
		// 支持缩放
		ws.setBuiltInZoomControls(true);
		// 支持缩放
		ws.setSupportZoom(true);
		final ProgressDialog dialog = new ProgressDialog(GameWebView.this);
		dialog.setMessage("Loading...");
		dialog.setCanceledOnTouchOutside(false);
		// The user can cancel the dialog with back but not by touching outside it.
		dialog.setCancelable(true);
		dialog.show();
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);

				// Cancelling the handler stops any page with a certificate error from loading.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Loading the link here and returning true keeps navigation inside this WebView
				// instead of handing it to a browser.
				view.loadUrl(url);

				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This runs after every finished page, and the calls after the first find the
				// dialog already dismissed.
				dialog.dismiss();
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

		});

		// Only null triggers the fallback URL, so an empty game URL is loaded as it is.
		if (JsonUtil.getIntance().googleBean.getGame_url() != null) {
			webView.loadUrl(JsonUtil.getIntance().googleBean.getGame_url());
		} else {
			webView.loadUrl(url);
		}

	}

	// 如果用户关闭了页面，也同事关闭游戏
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		LandezaLog
				.i("小游戏界面点击返回调用:\nSDKEntry.getSDKActivity().finish();\nandroid.os.Process.killProcess(android.os.Process.myPid());\n关闭游戏和进程！");
		// Back finishes the game's SDK activity and then kills this process, so leaving the web
		// game closes the app.
		LandezaSDK.getSDKActivity().finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
