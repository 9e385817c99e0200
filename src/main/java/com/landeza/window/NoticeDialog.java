/*
 * A dialog that shows a game notice page in a WebView, built through a Builder that inflates the
 * content layout, wires click listeners and can set a theme. show loads SDKSettings.gameNoticeUrl
 * only when it is not the first run and the URL is non-empty. Otherwise the dialog never appears.
 * The page can close the dialog through a JavaScript bridge named "sdk", and any load error also
 * closes it.
 */
package com.landeza.window;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sdk.thirdproject.R;
import com.landeza.util.CommonUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;

@SuppressLint("JavascriptInterface")
public class NoticeDialog extends Dialog {
	private NoticeDialog(Builder builder) {
		super(builder.activity);
		mActivity = builder.activity;
		mView = builder.view;
	}

	private NoticeDialog(Builder builder, int resStyle) {
		super(builder.activity, resStyle);
		mActivity = builder.activity;
		mView = builder.view;
	}

	public static final class Builder {
		private View view;
		private int width, height;
		private Activity activity;
		/**
		 * -1 means no style was chosen, so build calls the constructor that uses the default
		 * dialog theme.
		 */
		private int resStyle = -1;

		public Builder(Activity context) {
			this.activity = context;
		}

		public Builder view(int resView) {
			view = LayoutInflater.from(activity).inflate(resView, null);
			return this;
		}

		public Builder heightdp(int val) {
			height = CommonUtils.dip2px(activity, val);
			return this;
		}

		public Builder widthdp(int val) {
			width = CommonUtils.dip2px(activity, val);
			return this;
		}

		public Builder style(int resStyle) {
			this.resStyle = resStyle;
			return this;
		}

		/**
		 * view must be called before this, or view is still null.
		 */
		public Builder addViewOnclick(int viewRes, View.OnClickListener listener) {
			view.findViewById(viewRes).setOnClickListener(listener);
			return this;
		}

		public NoticeDialog build() {
			if (resStyle != -1) {
				return new NoticeDialog(this, resStyle);
			} else {
				return new NoticeDialog(this);
			}
		}

	}

	private Activity mActivity;
	private View mView;
	private WebView webView;
	private WebSettings ws = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The content is the layout inflated by Builder.view, which must contain R.id.wv_notice
		// for initWebView.
		setContentView(mView);
		Window win = getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.gravity = Gravity.CENTER;
		win.setAttributes(lp);
	}

	private boolean mIsLanscape;

	private void initWebView() {
		webView = (WebView) mView.findViewById(R.id.wv_notice);
		ws = webView.getSettings();
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		// 设置WebView 支持手势
		ws.setBuiltInZoomControls(true);
		ws.setUseWideViewPort(false);
		ws.setSupportZoom(true);
		ws.setLoadWithOverviewMode(true);
	}

	@Override
	public void show() {
		initWebView();
		// gameNoticeUrl must not be null, because equals is called on it.
		if (!SDKSettings.isFirstRun && !SDKSettings.gameNoticeUrl.equals("")) {
			// 只有在非第一次登录 以及公告url不为空才显示
			LandezaLog.d("goto load notice url");
			webView.loadUrl(SDKSettings.gameNoticeUrl);
			// A background color of 0 is fully transparent.
			webView.setBackgroundColor(0);
			// 供网页调用关闭公告的方法
			webView.addJavascriptInterface(new Object() {
				// android4.2 以上js调用需要此注解
				@JavascriptInterface
				public void closeNoticeView() {
					LandezaLog.w("dismiss the notice dialog");
					dismiss();
				}
			}, "sdk");
			// 重写webView，监听错误
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// As a result, links tapped inside the notice do nothing at all.
					return true;// true:拦截，不加载新链接
				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Any load error closes the dialog, so a failed notice never stays on screen.
					dismiss();
					LandezaLog.d("load false");
				}
			});
			// super.show is called only inside this branch, so on the first run or with an empty
			// URL the dialog is never shown.
			super.show();
		}
	}

}
