/*
 * Logs in with an account name and password against the backend, in one of two flows picked by the
 * "from" entry of the parameter map: a normal account login, or a login straight after
 * registration that carries an MD5 sign. Both flows post asynchronously. On a zero result code
 * they parse uid, timestamp, token and uname from the JSON reply into the shared static
 * SDKSettings fields, mark the SDK instance as logged in, optionally save the credentials, and
 * notify the caller's LoginCallback, or for auto login the AutoLoginListener given to the
 * constructor. The context must be an Activity, because it is cast for the progress response and
 * finished after success.
 */
package com.landeza.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.sdk.thirdproject.R;
import com.landeza.async.util.AsyncHttp;
import com.landeza.async.util.ShHttpResponse;
import com.landeza.constant.Constant;
import com.landeza.sdk.LandezaSDK;
import com.landeza.sdk.callback.AutoLoginListener;
import com.landeza.sdk.callback.LoginCallback;
import com.landeza.util.CommonUtils;
import com.landeza.util.PreferencesUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;
import com.landeza.util.UploadUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginWith921 implements LoginMethod {
	
	private String loginBaseUrl = Constant.BaseUrl + "api/login.php";
	private String loginFromRegistBaseUrl = Constant.BaseUrl + "api/quick_login.php";
	/**
	 * Replaced on every login call from the "webview" entry. It may be null, in which case errors
	 * are not shown on a page.
	 */
	private WebView mWebView;

    /**
     * Only read by the account-login flow when isAutoLogin is true. It stays null with the
     * no-argument constructor, and then auto-login outcomes reach no listener.
     */
    AutoLoginListener autoLoginListener ;

    public LoginWith921() {
    	
	}

    public LoginWith921(AutoLoginListener autoLoginListener) {
		super();
		this.autoLoginListener = autoLoginListener;
	}

	@Override
	public void login(HashMap<String, Object> param, Context context, LoginCallback loginCallback) {
		String uname = (String) param.get("uname");
		String pwd = (String) param.get("pwd");
		String from = (String) param.get("from");
		// Unboxing needs "isAutoLogin" to be present even for the registration flow, which ignores
		// it, and "from" must be non-null for the equals call below.
		boolean isAutoLogin = (Boolean) param.get("isAutoLogin");
		mWebView = (WebView) param.get("webview");
		// Any value other than "login" selects the post-registration flow; the old name and
		// password are passed along, but that request uses only the new pair.
		if (from.equals("login")) {
			loginLogic(context,loginCallback,uname,pwd,isAutoLogin);
		} else {
			String oldUname = (String) param.get("oldUname");
			String oldPwd = (String) param.get("oldPwd");
			String newUname = (String) param.get("newUname");
			String newPwd = (String) param.get("newPwd");
			loginLogic(context, loginCallback, oldUname, oldPwd, newUname, newPwd);
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onStop() {
		
	}

	@Override
	public void onDestroy() {
		
	}

	@Override
	public void logOut() {
		
	}
	
	/**
	 * The sign is the MD5 of newUname, channelId, gameId, newPwd and newUname again, joined in
	 * that order. For example, name "a", channel "c", game "g" and password "p" hash the text
	 * "acgpa".
	 */
	private void loginLogic(final Context context, final LoginCallback loginCallback,final String oldUname,final String oldPwd,final String newUname, final String newPwd) {
		String sign = CommonUtils.getMD5(newUname+SDKSettings.channelId+SDKSettings.gameId+newPwd+newUname);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uname", newUname);
		params.put("pwd", newPwd);
		params.put("game_code", SDKSettings.gameId);
		params.put("channel_code", SDKSettings.channelId);
		params.put("device_id", SDKSettings.imei);
		params.put("sys_type", "android");
		params.put("device_version", SDKSettings.version);
		params.put("imsi", SDKSettings.imsi);
	    params.put("iccid", SDKSettings.iccid);
		
		params.put("sign", sign);

		AsyncHttp.doPostAsync(AsyncHttp.POST, loginFromRegistBaseUrl,params, new ShHttpResponse((Activity) context, context.getString(R.string.shsdk_login_ing)){

			@Override
			public void onSuccess(int code, String msg) {
				LandezaLog.d("login data:code="+code+",msg="+msg);
				// Code 0 is success; any other code is a server rejection whose msg is shown on
				// the page and passed to onLoginFailed.
				if(code == 0){
					try {
						JSONObject jo_msg = new JSONObject(msg);
						String uid = jo_msg.getString("uid");
						String timeStamp = jo_msg.getString("timestamp");
						String token = jo_msg.getString("tokenid");
						String uname  = jo_msg.getString("uname");
						
						// The shared settings are filled before any callback runs, so code inside
						// the callback can read the new uid and token.
						SDKSettings.uname = uname;
						SDKSettings.uid = uid;
						SDKSettings.tokenid = token;
						SDKSettings.timestamp = timeStamp;

						LandezaSDK.createFloatViewService();
						LandezaSDK.getInstance((Activity) context).setUid(uid);
						LoginResult loginResult = new LoginResult();
						loginResult.setUid(uid);
						loginResult.setTimeStamp(timeStamp);
						loginResult.setToken(token);
						loginResult.setUname(uname);
						
						// When a small game is pending, it is launched instead, and neither the
						// tracking uploads nor onLoginSuccess fire; the Activity is still finished
						// below.
						if(LandezaSDK.isStartSmallGame()){
							LandezaSDK.StartSmallGame(context);
						}else{
							LandezaLog.w("login after register, uid="+uid+",uname="+uname);
							UploadUtils.uploadRegister((Activity)context, "uid", uid,"af_complete_registration","tapfuns");
							UploadUtils.uploadSDKLoginSuccess((Activity)context, "uid", uid, "signin");//trace login
							loginCallback.onLoginSuccess(code, loginResult);
						}
						
						LandezaSDK.getInstance((Activity) context).isLogined = true;
						
						if (SDKSettings.rememberAccount) {
							saveToPreferences(context, newUname, newPwd);
						}
						((Activity) context).finish();
					} catch (JSONException e) {
						e.printStackTrace();
						// A reply missing any of the four required keys is routed like a transport
						// error, to the page and to onLoginError.
						onError(code, msg);
					}
				}else{
					showErrorOnWebView("regis", msg);
					loginCallback.onLoginFailed(code, msg);
					LandezaSDK.getInstance((Activity) context).isLogined = false;
				}
			}

			@Override
			public void onError(int code, String msg) {
				showErrorOnWebView("regis", msg);
				loginCallback.onLoginError(msg);
			}
			
		});
	}
	
	/**
	 * The type tells the page which form failed: "regis" for the post-registration flow and
	 * "login" for account login. Backslashes are escaped before quotes and line breaks so the
	 * added escape characters are not doubled; a null msg is written as the bare text null.
	 */
	private void showErrorOnWebView(String type, String msg) {
		if (mWebView!=null) {
			LandezaLog.i("showErrorOnWebView : "+ msg);
			// escape the message so it stays inside the JS string literal
			String safeMsg = msg == null ? null : msg.replace("\\", "\\\\").replace("'", "\\'")
					.replace("\n", "\\n").replace("\r", "\\r");
			mWebView.loadUrl("javascript:reportLoginError('" + type + "' , '" + safeMsg + "')");
		}
	}
	
	/**
	 * Stores the credentials under fixed keys and records "tf" as the login method; the Facebook
	 * flow compares this same key against "fb" to decide auto login.
	 */
	private void saveToPreferences(Context context, String username,
			String password) {
		PreferencesUtils.putString(context, "username", username);
		PreferencesUtils.putString(context, "password", password);
		PreferencesUtils.putString(context, "loginMethod", "tf");
	}

	/**
	 * The lock covers only building and sending the request, because the post is asynchronous and
	 * its response is handled later.
	 */
	private synchronized void loginLogic(final Context context, final LoginCallback loginCallback,final String account,final String pwd,final boolean isAutoLogin) {
		// The per-account flag saved from an earlier reply sets umail: a stored "1" sends umail=0
		// and anything else sends 1. The call to equals requires getString to return non-null for
		// a missing key.
		String bind_mail = PreferencesUtils.getString(context, account+"bindEmail");
		LandezaLog.i("is user binding email : "+bind_mail);
		String umail = "";
		if (!bind_mail.equals("1")) {
			umail = "1";
		}else {
			umail = "0";
		}
		// This URL is only logged, with the password masked; the request itself posts the params
		// map to loginBaseUrl.
		String url = loginBaseUrl + "?uname="+account+"&pwd=***"+"&game_code="+SDKSettings.gameId+"&channel_code="+SDKSettings.channelId+"&device_id="+SDKSettings.imei+"&sys_type="+"android"+"&device_type="+SDKSettings.model+"&device_version="+SDKSettings.version+"&mac="+SDKSettings.mac+"&imsi="+SDKSettings.imsi+"&iccid="+SDKSettings.iccid+"&umail="+umail;
		LandezaLog.d("login url:"+url);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uname", account);
		params.put("pwd", pwd);
		params.put("game_code", SDKSettings.gameId);
		params.put("channel_code", SDKSettings.channelId);
		params.put("device_id", SDKSettings.imei);
		params.put("sys_type", "android");
		params.put("device_type", SDKSettings.model);
		params.put("device_version", SDKSettings.version);
		params.put("mac", SDKSettings.mac);
		params.put("imsi", SDKSettings.imsi);
		params.put("iccid", SDKSettings.iccid);
		params.put("umail", umail);

		AsyncHttp.doPostAsync(AsyncHttp.POST, loginBaseUrl,params, new ShHttpResponse((Activity) context, context.getString(R.string.shsdk_login_ing)){

			@Override
			public void onSuccess(int code, String msg) {
				LandezaLog.d("login data:code="+code+",msg="+msg);
				if(code == 0){
					try {
						JSONObject jo_msg = new JSONObject(msg);
						String uid = jo_msg.getString("uid");
						String timeStamp = jo_msg.getString("timestamp");
						String token = jo_msg.getString("tokenid");
						String uname  = jo_msg.getString("uname");
						String bind_mail  = "";
						// bind_mail is optional. It is stored only when non-empty, keyed by the
						// uname the server returns, and the next login reads it back under the
						// typed account name.
						if (jo_msg.has("bind_mail")) {
							bind_mail = jo_msg.getString("bind_mail");
						}
						SDKSettings.uname = uname;
						SDKSettings.uid = uid;
						SDKSettings.tokenid = token;
						SDKSettings.timestamp = timeStamp;
						
						LoginResult loginResult = new LoginResult();
						loginResult.setUid(uid);
						loginResult.setTimeStamp(timeStamp);
						loginResult.setToken(token);
						loginResult.setUname(uname);
						LandezaLog.i("the uname is : "+uname);
						if (!bind_mail.equals("")) {
							PreferencesUtils.putString(context, uname+"bindEmail", bind_mail);
						}
						
						// Unlike the registration flow, the logged-in flag and saved credentials
						// are set before the result is dispatched.
						LandezaSDK.getInstance((Activity) context).isLogined = true;
						
						if (SDKSettings.rememberAccount) {
							saveToPreferences(context, account, pwd);
						}
						
						if(LandezaSDK.isStartSmallGame()){
							LandezaSDK.StartSmallGame(context);
						}else{
							UploadUtils.uploadSDKLoginSuccess((Activity)context, "uid", uid , "signin");
							// Auto login only notifies the listener and leaves the Activity open
							// without a float view. A normal login creates the float view, calls
							// the callback and finishes the Activity.
							if (isAutoLogin) {
								if (autoLoginListener!=null) {
									LandezaLog.w("auto login");
									autoLoginListener.onLoginSuccess(code, loginResult);
								}
							}else {
								LandezaLog.w("login normal");
								LandezaSDK.createFloatViewService();
								loginCallback.onLoginSuccess(code, loginResult);
								((Activity) context).finish();
							}
							
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onError(code, msg);
					}
				}else{
					// Rejections are routed like success: auto login goes only to the listener
					// with nothing shown on the page, while a normal login shows the error and
					// calls the callback.
					if (isAutoLogin) {
						if (autoLoginListener != null) {
							autoLoginListener.onLoginFailed(code, msg);
						}
					}else {
						showErrorOnWebView("login", msg);
						loginCallback.onLoginFailed(code, msg);
					}
					LandezaSDK.getInstance((Activity) context).isLogined = false;
				}
			}

			@Override
			public void onError(int code, String msg) {
				// Transport errors are shown on the page in both modes, unlike server rejections.
				showErrorOnWebView("login", msg);
				if (isAutoLogin) {
					if (autoLoginListener!=null) {
						autoLoginListener.onLoginError(msg);
					}
				}else {
					loginCallback.onLoginError(msg);
				}
			}
			
		});
	}
	
}
