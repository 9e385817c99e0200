/*
 * Runs the SDK login screen in a full-screen WebView that loads bundled HTML pages and talks to
 * them both ways: page scripts call the object registered as "sdk", and the activity answers by
 * loading "javascript:" URLs. On creation it sends a login-init request. Its success stores the
 * Google client key and notice URL, then initLayout either shows the login page or auto-logs in
 * with the method saved under "loginMethod". Each login path builds a LoginMethod, publishes it on
 * the LandezaSDK instance and passes it a parameter map plus the callback. Activity results, stop
 * and destroy are forwarded to it. A successful auto-login shows the switch-account view, and a
 * delayed handler message completes the login unless a switch-view button or back cancels it
 * first.
 */
package com.landeza.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sdk.thirdproject.R;
import com.landeza.async.util.AsyncHttp;
import com.landeza.async.util.ShHttpResponse;
import com.landeza.constant.Constant;
import com.landeza.login.LoginMethod;
import com.landeza.login.LoginResult;
import com.landeza.login.LoginWith921;
import com.landeza.login.LoginWithFacebook;
import com.landeza.login.LoginWithGoogle;
import com.landeza.sdk.callback.AutoLoginListener;
import com.landeza.sdk.callback.LoginCallback;
import com.landeza.util.AndroidBug5497Workaround;
import com.landeza.util.CallbackUtil;
import com.landeza.util.CommonUtils;
import com.landeza.util.PreferencesUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;
import com.landeza.util.LandezaToast;
import com.landeza.window.SHWebViewActivity;
import com.landeza.window.SwitchViewManager;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	private Context context;
	private WebView webView;
	private WebSettings ws = null;

	/**
	 * The endpoint strings are built from Constant.BaseUrl when the instance is created, so a
	 * later change to BaseUrl does not reach them.
	 */
	private String registBaseUrl = Constant.BaseUrl + "api/register.php";
	private String loginInitUrl = Constant.BaseUrl + "api/login_ini.php";
	private String quickRegistUrl = Constant.BaseUrl + "api/quick_register.php";
	private String bindEmailUrl = Constant.BaseUrl + "api/mail_bind.php";
	private String forgetPwdUrl = Constant.BaseUrl + "api/forget_pwd/forget_pwd.php";
	/**
	 * Set from CallbackUtil in onCreate; every login outcome and error in this activity is
	 * reported through it.
	 */
	private LoginCallback callback;

	/**
	 * True after the server accepts an email binding and until the page calls bindEmailConfirm;
	 * while true, back at the root page does not finish the activity.
	 */
	private boolean isShowConfirmWeb;
	/**
	 * Stored by the auto-login listener together with loginResultCode; completion paths report
	 * success only when this is non-null.
	 */
	private LoginResult mLoginResult ; 
	/**
	 * Created anew on each successful auto-login and null before the first one.
	 */
	private SwitchViewManager mSwitchViewManager;
	private int loginResultCode;
	private String ad_channel_id = "aaa";
	/**
	 * Filled from "google_key" in the login-init response and handed to the Google login; stays
	 * empty until that response arrives.
	 */
	private String webAppClientIdValue = "";
	private String sign;
	/**
	 * Read from preferences in initLayout and reused to prefill the login page after a switch of
	 * account or a failed auto-login.
	 */
	private String name;
	private String pwd;
	/**
	 * Credentials generated by quick registration, sent later as oldUname/oldPwd when the page
	 * finishes the registration with loginType 1.
	 */
	private String oldAccount;
	private String oldPwd;
	/**
	 * The strategy of the latest attempt; each login path replaces it, and lifecycle and
	 * activity-result calls are forwarded to it.
	 */
	private LoginMethod loginMethod;
	// Script run on the page once it has loaded, such as the error of a failed auto-login
	private String pendingScript;

	// Finishes the login once the switch-account view has been shown for the delay
	private Handler handler = new Handler(){
		// Any delivered message completes the login; the what, obj and arg1 set by the auto-login
		// listener are not read here.
		public void handleMessage(android.os.Message msg){
			callbackSuccessAfterSwitchView();
		}
	};
	
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled", "JavascriptInterface" })
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		// Starts with the keyboard hidden and resizes the window when it opens, so page fields
		// stay visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
		context = this;		
		if(SDKSettings.isLandscape){
			setContentView(R.layout.landeza_login_dl_l);
		}else{
			setContentView(R.layout.landeza_login_dl_p);
		}

		if(SDKSettings.isLandscape){
			// The resize helper is attached only for the landscape layout.
			AndroidBug5497Workaround.assistActivity(this);
		}
		
		LandezaLog.e("LoginActivity-------onCreate");
		callback = CallbackUtil.getLoginCallback();
		webView = (WebView) findViewById(R.id.webview);
		// A zero color is fully transparent, so the layout behind the WebView shows through until
		// a page paints.
		webView.setBackgroundColor(0);
		this.ws = webView.getSettings();
		ws.setAllowFileAccess(true);
		ws.setJavaScriptEnabled(true);
		// Every load bypasses the cache, so pages are never served from an earlier copy.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setBuiltInZoomControls(true);
		ws.setUseWideViewPort(false);
		ws.setSupportZoom(true);
		ws.setLoadWithOverviewMode(true);
		webView.getSettings().setSavePassword(false);
		webView.setWebViewClient(new WebViewClient(){
			// Both dialog buttons cancel the handler, so a page with a certificate error is never
			// loaded whichever button is pressed.
			public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.notification_error_ssl_cert_invalid);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						handler.cancel();
					}
				});
				final AlertDialog dialog = builder.create();
				dialog.show();
			}
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return super.shouldOverrideUrlLoading(view, url);
				
			};

			// The failure handlers load the login page and then set pendingScript; the script runs
			// here because its JS function lives in the new page. It is cleared afterwards so a
			// later page load does not repeat it.
			public void onPageFinished(WebView view, String url) {
				if (pendingScript != null) {
					view.loadUrl(pendingScript);
					pendingScript = null;
				}
			}
		});
		webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url,
					String message, final JsResult result) {
				// The page alert is shown as a native dialog that cannot be cancelled, so Confirm
				// is the only way out and always resolves the JsResult. Returning true tells the
				// WebView the alert was handled.
				AlertDialog.Builder b2 = new AlertDialog.Builder(context).setTitle("Tips").setMessage(message).setPositiveButton("Confirm",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						result.confirm();
					}
				});
				b2.setCancelable(false);
				b2.create();
				b2.show();
				return true;
			}
			
		});
		// Page scripts reach these methods as window.sdk. The WebView calls them on a background
		// thread, which is why the ones that touch the WebView post to the UI thread.
		webView.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void rememberAccount(boolean flag) {
				// Read by initLayout to decide whether stored credentials prefill the login page.
				SDKSettings.rememberAccount = flag;
			}
			
			@JavascriptInterface
			public void forgetPasswd(String account) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The account argument is not used; only the forgot-password asset page is
						// loaded.
						String forgetUrl = "file:///android_asset/landeza/landeZaForgetPassword.html";
						webView.loadUrl(forgetUrl);
					}
				});
			}

			@JavascriptInterface
			public void quickRegist(String account,String pwd,int loginType){
				// loginType 0 requests a generated account. Type 1 logs in with the generated
				// credentials plus the ones the page chose, and forces remember-account on. Any
				// other value does nothing.
				if(loginType==0)
				{
				quickRegistLogic();
				}else if (loginType==1) {

				SDKSettings.rememberAccount = true;
				loginLogic(oldAccount,oldPwd, account,pwd, 1);
				}
			}
			@JavascriptInterface
			public void forgetPwd(String username, String email){
				forgetPassword(username,email);
			}
			@JavascriptInterface
			public void bindEmailConfirm() {
				// Clearing the flag first lets back finish the activity again, then the login
				// completes as if the delay had expired.
				isShowConfirmWeb = false;
				LandezaLog.i("binding email click ok!");
				
				callbackSuccessAfterSwitchView();
			}

			@JavascriptInterface
			public void cancleBindEmail() {
				// Dismisses the switch view, reports any stored result and starts the float view
				// before finishing with a fade.
				if (mSwitchViewManager.isShowing()) {
					mSwitchViewManager.dismiss();
				}
				
				if (mLoginResult != null) {
					callback.onLoginSuccess(loginResultCode, mLoginResult);
				}
				
				LandezaSDK.createFloatViewService();
				finish();
				overridePendingTransition(android.R.anim.fade_in,
						android.R.anim.fade_out);
			}
			
			@JavascriptInterface
			public void bindMail(String email) {
				// The sign is MD5 of the first 20 characters of the email digest followed by the
				// user name. substring(0, 20) needs the digest string to have at least 20
				// characters.
				String emailMd5 = CommonUtils.getMD5(email)
						.substring(0, 20);
				LandezaLog.i("to bind email ,uname : "+SDKSettings.uname+", sign, : "+sign);
				// This local sign shadows the field of the same name; only the local value is
				// sent.
				String sign = CommonUtils.getMD5(emailMd5 + SDKSettings.uname);
				bindEmail(sign, email);
			}
			
			@JavascriptInterface
			public void backToLoginHtml() {
				runOnUiThread(new Runnable() {
					public void run() {
						LandezaLog.i("backToLogin , the url is : "+webView.getUrl());
						// Without page history there is nothing to return to, so the call does
						// nothing.
						if (webView.canGoBack()) {
							webView.goBack();
						}
					}
				});
			}
			@JavascriptInterface
			public void getHelp() {
				runOnUiThread(new Runnable() {
					public void run() {
						LandezaLog.i("getHelp , the url is : "+webView.getUrl());
						getForHelp();
					}
				});
			}
			@JavascriptInterface
			public void login(String account, String pwd, int loginType) {
				LandezaLog.w("loginType:"+ loginType);
				// Type 1 is account and password, 2 is Google, 3 is Facebook; all are manual
				// logins, and any other value is ignored.
				if(loginType == 1){
					loginLogic(account, pwd, loginType,false);
				}else if (loginType == 2) {
					googleLogin(false);
				}else if (loginType == 3) {
					facebookLogin(false);
				}

			}
			
		}, "sdk");
		// Runs after the bridge is registered, so every page loaded from the init response can
		// already call sdk.
		initLogin();
		
	}
	
	/**
	 * Signs the request the same way as bindMail, but over the given user name. On code 0 it marks
	 * that name in preferences and asks the page to show its confirmation; otherwise the page
	 * shows the message and code.
	 */
	protected void forgetPassword(final String username, String email) {
		String md5Email = CommonUtils.getMD5(email);
		String sign = CommonUtils.getMD5(md5Email.substring(0, 20)+username);
		LandezaLog.i("sign : "+sign);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uname", username);
		map.put("umail", email);
		map.put("sign", sign);
		
		// The request goes through doPostAsync with AsyncHttp.GET as its method; ShHttpResponse
		// gets this activity and the progress text.
		AsyncHttp.doPostAsync(AsyncHttp.GET, forgetPwdUrl, map, new ShHttpResponse((Activity) context,context.getString(R.string.shsdk_sending_email)) {
			@Override
			public void onSuccess(int code, String message) {
				LandezaLog.i("forgetPwd respone success! msg : "+message+" , code : "+code);
				
				if (code==0) {
					PreferencesUtils.putBoolean(context, username, true);
					webView.loadUrl("javascript:showConfirmWeb()");
				}else {
					// The message passes through toJsString so it cannot break out of the JS
					// string; the code is an int and cannot contain quotes.
					webView.loadUrl("javascript:showError(" + toJsString(message) + ",'" + code + "')");
				}
				
			}
			@Override
			public void onError(int code, String msg) {	
				
				webView.loadUrl("javascript:showError(" + toJsString(msg) + ",'" + code + "')");
			}
		});
		
	}

	/**
	 * On code 0 the page shows its confirmation and isShowConfirmWeb is set, so back will not
	 * finish the activity while that view is up.
	 */
	protected void bindEmail(String emailSign, String email) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uname", SDKSettings.uname);
		map.put("umail", email);
		map.put("sign", emailSign);

		AsyncHttp.doPostAsync(AsyncHttp.GET, bindEmailUrl, map, new ShHttpResponse((Activity) context,context.getString(R.string.shsdk_binding_email)) {
			@Override
			public void onSuccess(int code, String message) {
				if (code == 0) {
					LandezaLog.i("binding email success! msg : "+message);
					webView.loadUrl("javascript:showConfirm()");
					isShowConfirmWeb = true;
				}else{
					LandezaLog.i("binding email fail msg : "+message);
					webView.loadUrl("javascript:reportMailError(" + toJsString(message) + ")");
				}
			}
			@Override
			public void onError(int code, String msg) {							
				webView.loadUrl("javascript:reportMailError(" + toJsString(msg) + " )");			
			}
		});
	}

	/**
	 * 快速注册
	 */
	private void quickRegistLogic() {
		// The quick-register sign is MD5 of channelId followed by gameId; the device fields match
		// those sent by initLogin.
		String sign = CommonUtils.getMD5(SDKSettings.channelId
				+ SDKSettings.gameId);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("game_code", SDKSettings.gameId);
		map.put("channel_code", SDKSettings.channelId);
		map.put("device_id", SDKSettings.imei);
		map.put("sys_type", "android");
		map.put("device_version", SDKSettings.version);
		map.put("imsi", SDKSettings.imsi);
		map.put("iccid", SDKSettings.iccid);
		map.put("ad_channel_code", SDKSettings.google_advertising_id);
		map.put("sign", sign);

		AsyncHttp.doPostAsync(AsyncHttp.GET, quickRegistUrl, map, new ShHttpResponse((Activity) context,context.getString(R.string.shsdk_quick_regist)) {
			@Override
			public void onSuccess(int code, String message) {							
					if(code == 0){
						JSONObject jo_msg = null;
						try {
							jo_msg = new JSONObject(message);
							// The uid value is discarded, but getString throws when it is missing,
							// so a response without uid lands in the catch and the page is never
							// told.
							jo_msg.getString("uid");
							String uname = jo_msg.getString("uname");
							String pwd = jo_msg.getString("pwd");

							// Kept for the second quickRegist call, which logs in with these
							// generated credentials.
							oldAccount = uname;
							oldPwd = pwd;
							
							
							
							LandezaLog.w("code : "+code+", registerResult uname ="+uname);	
							webView.loadUrl("javascript:registSuccess(" + toJsString(uname) + "," + toJsString(pwd) + ")");							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						LandezaToast.show(context,"code="+code+";msg="+message);
					}			
			}
			
			@Override
			public void onError(int code, String msg) {
				LandezaToast.show(context,"code="+code+";msg="+msg);
				// Only a transport error reaches the callback; a non-zero server code is shown as
				// a toast alone.
				callback.onLoginError(msg);
			}

		});
	}
	/**
	 * The sign is MD5 of uname, gameId and timestamp in that order. Progress and result toasts use
	 * the SDK's main activity, except the error toast, which uses this one.
	 */
	private void getForHelp() {
		String floatWindowServiceUrlRq = Constant.BaseUrl + "api/float_ball_init.php";
		HashMap<String, String> map = new HashMap<String, String>();
		String sign = CommonUtils.getMD5(SDKSettings.uname +  SDKSettings.gameId + SDKSettings.timestamp);
		map.put("uname", SDKSettings.uname);
		map.put("game_code", SDKSettings.gameId);
		map.put("timestamp", SDKSettings.timestamp);
		map.put("sign", sign);
		LandezaLog.e("uid:"+SDKSettings.uid);
		LandezaLog.i("the URL:" +floatWindowServiceUrlRq);
		AsyncHttp.doPostAsync(AsyncHttp.GET, floatWindowServiceUrlRq, map, new ShHttpResponse(LandezaSDK.getSDKActivity(), LandezaSDK.getSDKActivity().getString(R.string.shsdk_goto_fbfans)) {
			@Override
			public void onSuccess(int code, String msg) {
				if (code == 0) {
					LandezaLog.i("FloatBtnFlag Json of msg:" +msg);
					goToFBFuns(msg);
				} else {
					LandezaToast.dshow(LandezaSDK.getSDKActivity(), "Please ask the operational staff to deploy the Suspension box in the background!\ncode="+code+";msg="+msg);					
				}
			}
			
			@Override
			public void onError(int code, String msg) {
				LandezaToast.show(LoginActivity.this, "code="+code+";msg="+msg);
			}
		});
	}
	
	/**
	 * Reads the jump URL from the object under Constant.FLAG_FLOAT_Fb, defaulting to empty. If
	 * that object is missing, the JSONException is caught and no activity starts.
	 */
	protected void goToFBFuns(String msg) {
		try {
			JSONObject jo = new JSONObject(msg);
			String jump_url = jo.getJSONObject(Constant.FLAG_FLOAT_Fb).optString(Constant.JUMP_URL, "");
			
			Intent intent = new Intent(LoginActivity.this,
					SHWebViewActivity.class);
			intent.putExtra("url", jump_url);
			startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The sign is MD5 of gameId, channelId, imei and gameId again, in that order.
	 */
	public void initLogin() {

		String sign = CommonUtils
				.getMD5(SDKSettings.gameId + SDKSettings.channelId
						+ SDKSettings.imei + SDKSettings.gameId);

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("game_code", SDKSettings.gameId);
		map.put("channel_code", SDKSettings.channelId);
		map.put("device_id", SDKSettings.imei);
		map.put("sys_type", "android");
		map.put("device_version", SDKSettings.version);
		map.put("imsi", SDKSettings.imsi);
		map.put("iccid", SDKSettings.iccid);
		map.put("ad_channel_code", SDKSettings.google_advertising_id);
		map.put("sign", sign);
		AsyncHttp.doPostAsync(AsyncHttp.GET, loginInitUrl, map, new ShHttpResponse((Activity) context,context.getString(R.string.shsdk_init_login_ing)) {
			@Override
			public void onSuccess(int code, String message) {
				if (code == 0) {
					JSONObject jo_msg = null;
					try {
						LandezaLog.i("login init result : "+message);
						jo_msg = new JSONObject(message);
						// getString throws on the first missing key, leaving the later fields
						// unset. initLayout still runs because it follows the catch.
						String login_mode = jo_msg.getString("login_mode");
						webAppClientIdValue = jo_msg.getString("google_key");
						SDKSettings.gameNoticeUrl  = jo_msg.getString("game_notice_url");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					initLayout();
				} else {
					// A non-zero code only shows a toast, so no login page is loaded.
					LandezaToast.show(context,"code="+code+";msg="+message);
				}
			}
			
			@Override
			public void onError(int code, String msg) {
				LandezaToast.show(context,"code="+code+";msg="+msg);
				callback.onLoginError(msg);
			}
		});
	}

	/**
	 * WebView calls must happen on the UI thread; runOnUiThread runs the block at once if it is
	 * already there.
	 */
	private void initLayout() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				name = PreferencesUtils.getString(context,
						"username");
				pwd = PreferencesUtils.getString(context,
						"password");

				String url = "file:///android_asset/landeza/landeZaLogin.html?type=login";

				// Credentials prefill the page only when both are stored and remember-account is
				// on. Uri.encode keeps characters such as "&" from splitting the query; for
				// example "a&b" becomes "a%26b".
				if (!name.equals("") && !pwd.equals("") && SDKSettings.rememberAccount) {
					SDKSettings.hasAcount = true;
					url += "&account=" + Uri.encode(name) + "&pwd=" + Uri.encode(pwd);
				}
				
				LandezaLog.w("name="+name +", rememberAccount : "+SDKSettings.rememberAccount);

				// "" shows the login page and "tf" auto-logs in with the stored name and password.
				// "fb" and "google" auto-log in through their providers; any other value loads
				// nothing.
				String loginMethod = PreferencesUtils.getString(context, "loginMethod");
				
				if(loginMethod.equals("")){
					webView.loadUrl(url);
				}else if (loginMethod.equals("tf")) {
					loginLogic(name, pwd, 1, true);
				}else if (loginMethod.equals("fb")) {
					facebookLogin(true);
				}else if (loginMethod.equals("google")) {
					googleLogin(true);
				}
				
			}
		});
	}

	/**
	 * The provider receives the client id from login-init and this activity as "loginDialog"; its
	 * result goes to autoLoginListener.
	 */
	private void googleLogin(boolean isAutoLogin) {
		loginMethod = new LoginWithGoogle(autoLoginListener , isAutoLogin);

		LandezaSDK.getInstance((Activity)context).loginMethod = loginMethod;

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("webAppClientIdValue", webAppClientIdValue);
		map.put("loginDialog", this);
		
		loginMethod.login(map ,context ,callback);
	}
	
	/**
	 * Both buttons first remove pending message 1, so the delayed completion cannot finish the
	 * activity after the user has chosen.
	 */
	private void initSwitchEvent() {
		
		mSwitchViewManager.setOnBindEmailClickListener(new SwitchViewManager.BindEmailClickListener() {
			@Override
			public void click() {
				handler.removeMessages(1);
				String url = "file:///android_asset/landeza/landeZaBindEmail.html";
				
				webView.loadUrl(url);
				mSwitchViewManager.dismiss();
			}
		});
		
		mSwitchViewManager.setOnSwitchAccountClickListener(new SwitchViewManager.SwitchAccountClickListener() {
			@Override
			public void click() {
				handler.removeMessages(1);
				String url = "file:///android_asset/landeza/landeZaLogin.html?type=login";
				webView.loadUrl(url + "&account=" + Uri.encode(name) + "&pwd=" + Uri.encode(pwd));
				mSwitchViewManager.dismiss();

					// For a provider login the provider is logged out; for "fb" the saved token
					// and uid are also cleared.
					if (!(PreferencesUtils.getString(context,
							"loginMethod").equals("tf"))) {

						loginMethod.logOut();
						
						if (PreferencesUtils.getString(context,
								"loginMethod").equals("fb")) {
							PreferencesUtils.putString(LoginActivity.this,
									"fb_token", "");
							PreferencesUtils.putString(LoginActivity.this,
									"uid", "");
						}
					}
					// Clearing the saved method means the next start shows the login page instead
					// of auto-logging in.
					PreferencesUtils.putString(context, "loginMethod", "");
			}
		});
	}

	/**
	 * Reached from the four-second handler message and from bindEmailConfirm. It reports the
	 * stored result only when one exists, then finishes and starts the float view.
	 */
	public void callbackSuccessAfterSwitchView() {
		if (mSwitchViewManager != null && mSwitchViewManager.isShowing()) {
			mSwitchViewManager.dismiss();
		}

		if (mLoginResult != null) {
			callback.onLoginSuccess(loginResultCode, mLoginResult);
		}
		finish();
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		
		LandezaSDK.createFloatViewService();
	}
	
	/**
	 * Only the auto-login form is built with autoLoginListener; the manual form uses the
	 * no-argument constructor. The map carries the WebView along with the credentials and the
	 * auto-login flag.
	 */
	private void loginLogic(String account, String pwd,
			int loginType,boolean isAutoLogin) {
		LandezaLog.i("loginLogic was call!");
		if(isAutoLogin){
			loginMethod = new LoginWith921(autoLoginListener);
		}else {
			loginMethod = new LoginWith921();
		}
		LandezaSDK.getInstance((Activity)context).loginMethod = loginMethod;
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("uname", account);
		map.put("pwd", pwd);
		map.put("loginType", loginType+"");
		map.put("from", "login");
		map.put("isAutoLogin", isAutoLogin);
		map.put("webview", webView);
		
		loginMethod.login(map ,context ,callback);
	}
	

	/**
	 * Login after a quick registration, with the generated and the new credentials.
	 */
	private void loginLogic(String oldAccount, String oldPwd,
			String newAccount, String newPwd, int loginType) {
		loginMethod = new LoginWith921();
		LandezaSDK.getInstance((Activity)context).loginMethod = loginMethod;
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("oldUname", oldAccount);
		map.put("oldPwd", oldPwd);
		map.put("newUname", newAccount);
		map.put("newPwd", newPwd);
		map.put("loginType", loginType+"");
		map.put("from", "quickRegist");
		map.put("isAutoLogin", false);
		map.put("webview", webView);
		
		loginMethod.login(map ,context ,callback);
	}
	
	/**
	 * Accepts 6 to 20 letters, digits or underscores with nothing else; "abc_12" matches, "abc"
	 * and "abc-123" do not.
	 */
	private boolean isLegal(String pattern) {
		LandezaLog.i("isLegal Method was call");
		Pattern p = Pattern.compile("^[a-zA-Z0-9_]{6,20}$");
		Matcher m = p.matcher(pattern);
		return m.matches();
	}

	private static String toJsString(String value) {
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder("'");
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ' || c == '_' || c == '.' || c == ',') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.append("'").toString();
	}
	
	/**
	 * Only this activity goes in the map, as "loginDialog"; the result goes to autoLoginListener.
	 */
	private void facebookLogin(boolean isAutoLogin) {
		loginMethod = new LoginWithFacebook(autoLoginListener , isAutoLogin);
		
		LandezaSDK.getInstance((Activity)context).loginMethod = loginMethod;
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("loginDialog", this);
		
		loginMethod.login(map ,context ,callback);
	}
	
	/**
	 * Receives auto-login and provider login results; success leads to the switch view, failure
	 * leads back to the login page.
	 */
	AutoLoginListener autoLoginListener = new AutoLoginListener() {
		@Override
		public void onLoginSuccess(int code, LoginResult re) {
			
			// The view shows the user name; the result and code are stored so every completion
			// path can report them.
			mSwitchViewManager = new SwitchViewManager(context,
					SDKSettings.isLandscape ,re.getUname());
			
			mSwitchViewManager.showView();
			
			mLoginResult = re;
			loginResultCode = code;
			
			Message msg = new Message();
			msg.obj = re;
			msg.what = 1;
			msg.arg1 = code;
			
			// Completes the login after 4000 ms unless a switch-view button or back removes
			// message 1 first.
			handler.sendMessageDelayed(msg, 4000);
			
			// Wired after showView, against the manager just created.
			initSwitchEvent();
		}

		@Override
		public void onLoginFailed(int code, String msg) {

			String url = "file:///android_asset/landeza/landeZaLogin.html?type=login";

			// The page is reloaded with the stored credentials, and the error is queued for
			// onPageFinished so it is shown on the new page.
			webView.loadUrl(url + "&account=" + Uri.encode(name) + "&pwd=" + Uri.encode(pwd));

			pendingScript = "javascript:reportLoginError('login' , " + toJsString(msg)
					+ ")";
			
			callback.onLoginFailed(code, msg);
		}

		@Override
		public void onLoginError(String msg) {

			String url = "file:///android_asset/landeza/landeZaLogin.html?type=login";

			webView.loadUrl(url + "&account=" + Uri.encode(name) + "&pwd=" + Uri.encode(pwd));

			pendingScript = "javascript:reportLoginError('login' , " + toJsString(msg)
					+ ")";

			callback.onLoginError(msg);
		}
	};
	
	@SuppressWarnings("static-access")
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Provider sign-in flows return here, so results go to the current login method.
		if (loginMethod != null) {
			loginMethod.handleActivityResult(requestCode, resultCode, data);
		}
	}

	protected void onDestroy() {
		super.onDestroy();

		if (loginMethod != null) {
			loginMethod.onDestroy();
		}
	};

	protected void onStop() {
		super.onStop();
		if (loginMethod != null) {
			loginMethod.onStop();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			LandezaLog.e("LoginActivity-----------------ORIENTATION_LANDSCAPE");
		}
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			LandezaLog.e("LoginActivity-----------------ORIENTATION_PORTRAIT");
		}
		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
		}else if (newConfig.hardKeyboardHidden ==Configuration.HARDKEYBOARDHIDDEN_YES) {
			
		}
	}
	
	@Override
	public void onBackPressed() {

		if (mSwitchViewManager != null && mSwitchViewManager.isShowing()) {
			mSwitchViewManager.dismiss();
		}
		
		LandezaLog.i("getUrl : "+webView.getUrl());
		// Page history is unwound first; the activity closes only from the root page.
		if (webView.canGoBack()) {
			webView.goBack();
		}else {
			// At the root page, unless the email confirmation is showing, the delayed completion
			// is cancelled and the activity finishes. A stored result is still reported and the
			// float view started.
			if(!isShowConfirmWeb){
				handler.removeMessages(1);
				finish();
				if (mLoginResult != null) {
					callback.onLoginSuccess(loginResultCode,
							mLoginResult);
					
					LandezaSDK.createFloatViewService();
				}
			}
		}
	}
}
