/*
 * Logs in through the Facebook SDK, then exchanges the Facebook user id and access token with the
 * backend facebook_login endpoint. login() reuses a stored "fb_token"/"uid" pair when one exists;
 * otherwise it registers a LoginManager callback and starts a read-permission login, whose result
 * the host Activity must forward to handleActivityResult. After Facebook succeeds, the code
 * fetches the email, asking once more for the email permission if it was declined, then saves the
 * token and calls the backend. Backend success fills the shared SDKSettings fields and reports to
 * the auto-login listener or the LoginCallback, and code -6 clears the stored token and restarts
 * the Facebook login.
 */
package com.landeza.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.sdk.thirdproject.R;
import com.landeza.async.util.AsyncHttp;
import com.landeza.async.util.ShHttpResponse;
import com.landeza.constant.Constant;
import com.landeza.sdk.LandezaSDK;
import com.landeza.sdk.callback.AutoLoginListener;
import com.landeza.sdk.callback.LoginCallback;
import com.landeza.util.PreferencesUtils;
import com.landeza.util.SDKSettings;
import com.landeza.util.LandezaLog;
import com.landeza.util.LandezaToast;
import com.landeza.util.UploadUtils;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook
 *
 */
public class LoginWithFacebook implements LoginMethod {

	private String loginBaseUrl = Constant.BaseUrl + "api/facebook_login.php";
	
	private Activity activity;
	private AccessTokenTracker accessTokenTracker;
	private ProfileTracker profileTracker;
	/**
	 * Created anew on each login() call, so handleActivityResult is usable only after login() has
	 * run.
	 */
	CallbackManager callbackManager;
	/**
	 * Together with token, this is filled by verifyFbToken before every backend call and sent as
	 * uname and token.
	 */
	private String uid;
	private String token;
	private LoginCallback callback;
	private AccessToken fb_accesstoken;
	/**
	 * Set when an authorization error arrives while a token still exists; the access token tracker
	 * then restarts the login once the logout clears the token.
	 */
	private boolean facebookError = false;
	/**
	 * Limits the email re-grant dialog to one showing per instance; a second decline goes to the
	 * backend without an email.
	 */
	private boolean firstRequestReGrantEmailFlag = false;
	
	private AutoLoginListener mAutoLoginListener;
	/**
	 * Backend success goes to the listener only when this is true and the stored loginMethod is
	 * already "fb".
	 */
	private boolean isAutoLogin;
	
	public LoginWithFacebook(AutoLoginListener autoLoginListener,boolean isAutoLogin){
		mAutoLoginListener = autoLoginListener;
		this.isAutoLogin = isAutoLogin;
	}
	
	@Override
	public void login(HashMap<String, Object> param, Context context, LoginCallback loginCallback) {
		activity = (Activity) context;
		callback = loginCallback;
		// Initialisation and a new CallbackManager come before either branch, so
		// handleActivityResult has a manager even when the stored token is reused.
		FacebookSdk.sdkInitialize(context);
		callbackManager = CallbackManager.Factory.create();
		LandezaLog.d("fb_token : "+PreferencesUtils.getString(context, "fb_token"));
		// An empty stored token means there is no earlier session. A saved token is sent to the
		// backend directly, and a -6 reply from the backend starts a fresh Facebook login.
		if(PreferencesUtils.getString(context, "fb_token").equals("")){
			facebookLogin();
		}else{
			verifyFbToken(PreferencesUtils.getString(activity, "fb_token"), PreferencesUtils.getString(activity, "uid"));
		}
	}

	private void facebookLogin(){
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<com.facebook.login.LoginResult>() {
			@Override
			public void onSuccess(com.facebook.login.LoginResult loginResult) {
				
				fb_accesstoken = loginResult.getAccessToken();
				LandezaToast.dshow(activity, "onSuccess");
				LandezaLog.d("fb_accesstoken : "+fb_accesstoken.toString());
				// The declined permissions are checked as text for "email". The first decline
				// shows the dialog; a later one continues with fb_email still unset.
				if (AccessToken.getCurrentAccessToken().getDeclinedPermissions().toString().contains("email")) {
					if (!firstRequestReGrantEmailFlag) {
						//没授权，请求重新授权
						showRequestReGrantEmailDialog();
					}else {
						//已经请求过一次了，还没授权，就跳过去吧
						LandezaToast.dshow(activity, "call verifyFbToken");
						verifyFbToken(fb_accesstoken);
					}
					
				}else {
					//已经授权邮箱
					LandezaToast.dshow(activity, "call getFacebookEmailAddr");
					getFacebookEmailAddr();
				}
				
			}

			@Override
			public void onCancel() {
				LandezaToast.show(activity, "Facebook login onCancel:");
				// A cancel after a token was already received still logs in with that token; with
				// no token, it reports failure code -1.
				if (fb_accesstoken != null) {
					verifyFbToken(fb_accesstoken);
				} else {
					callback.onLoginFailed(-1, "Facebook login onCancel");
				}
			}

			@Override
			public void onError(FacebookException exception) {
				LandezaToast.dshow(activity, "onError " + exception.getMessage());
				exception.printStackTrace();
				// An authorization error with a live token leads to a logout instead of a
				// callback; the tracker below sees the token become null and logs in again because
				// facebookError is set.
				if (exception instanceof FacebookAuthorizationException) {
					if (AccessToken.getCurrentAccessToken() != null) {
						facebookError = true;
						LoginManager.getInstance().logOut();
						return;
					}
				}
				callback.onLoginError(exception.getMessage());
			}
		});

		// Old trackers are stopped before they are replaced, since facebookLogin runs again after
		// a -6 reply.
		if (profileTracker != null) {
			profileTracker.stopTracking();
		}
		profileTracker = new ProfileTracker() {
			@Override
			protected void onCurrentProfileChanged(
					Profile oldProfile,
					Profile currentProfile) {
			}
		};

		if (accessTokenTracker != null) {
			accessTokenTracker.stopTracking();
		}
		accessTokenTracker = new AccessTokenTracker() {
			@Override
			protected void onCurrentAccessTokenChanged(
					AccessToken oldAccessToken,
					AccessToken currentAccessToken) {
				// Access token could be null when token expired.
				if (facebookError && currentAccessToken == null) {
					// Access could expired
					facebookError = false;

					// foreground login again
					LoginManager.getInstance().logInWithReadPermissions(activity,
							Arrays.asList("public_profile","user_friends","email"));
				}
			}
		};

		LoginManager.getInstance().logInWithReadPermissions(activity,
				Arrays.asList("public_profile","user_friends","email"));

	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Must be called from the host Activity's onActivityResult; callbackManager is null before
		// the first login().
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onStop() {
	}
	
	@Override
	public void onDestroy() {
		if (accessTokenTracker!=null) {
			accessTokenTracker.stopTracking();
		}
		if (profileTracker!=null) {
			profileTracker.stopTracking();
		}
	}

	@Override
	public void logOut() {
		// Only the Facebook session ends here; the stored fb_token and uid remain, so the next
		// login() reuses them.
		if (AccessToken.getCurrentAccessToken()!=null) {
			LoginManager.getInstance().logOut();
		}
	}
	
	/**
	 * tfuns登录逻辑
	 */
	private void loginLogic() {
		// uname carries the Facebook user id, not a name the user chose.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uname", uid);
		params.put("token", token);
		params.put("game_code", SDKSettings.gameId);
		params.put("channel_code", SDKSettings.channelId);
		params.put("device_id", SDKSettings.imei);
		params.put("sys_type", "android");
		params.put("device_type", SDKSettings.model);
		params.put("device_version", SDKSettings.version);
		params.put("imsi", SDKSettings.imsi);
		params.put("iccid", SDKSettings.iccid);
		params.put("fb_email", fb_email);
		LandezaToast.dshow(activity, "fb_email:"+fb_email);

		LandezaLog.e("facebook 开始验证");
		AsyncHttp.doPostAsync(AsyncHttp.POST, loginBaseUrl, params, new ShHttpResponse(activity,activity.getString(R.string.shsdk_login_ing)) {

			@Override
			public void onSuccess(int code, String msg) {
				LandezaLog.d("login data:code="+code+",msg="+msg);
				if(code == 0){
					try {
						LandezaLog.e("facebook 验证成功");
						JSONObject jo_msg = new JSONObject(msg);
						String uid = jo_msg.getString("uid");
						String timeStamp = jo_msg.getString("timestamp");
						String token = jo_msg.getString("tokenid");
						String uname  = jo_msg.getString("uname");
						
						SDKSettings.uname = uname;
						SDKSettings.uid = uid;
						SDKSettings.tokenid = token;
						SDKSettings.timestamp = timeStamp;
						
						try {
							// getString throws when the first-login key is absent, and the inner
							// catch swallows that so the login continues. A non-empty value fires
							// the registration and login tracking and sets the uid.
							if(!jo_msg.getString(Constant.TRACE_REGISTER_FIRSTLOGIN).equals("")){
								//第一次登录，触发统计注册事件
								UploadUtils.uploadRegister(activity,"uid",uid,"af_complete_registration","facebook");
								LandezaSDK.getInstance(activity).setUid(uid);
								UploadUtils.uploadSDKLoginSuccess(activity, "uid", uid, "signin");
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						LoginResult loginResult = new LoginResult();
						loginResult.setUid(uid);
						loginResult.setTimeStamp(timeStamp);
						loginResult.setToken(token);
						loginResult.setUname(uname);
						
						if(LandezaSDK.isStartSmallGame()){
							LandezaSDK.StartSmallGame(activity);
						}else{
							// loginMethod is written as "fb" after either branch, so a later auto
							// login with isAutoLogin set goes to the listener instead of finishing
							// the Activity.
							if (PreferencesUtils.getString(activity, "loginMethod").equals("fb")&&isAutoLogin) {
								mAutoLoginListener.onLoginSuccess(code, loginResult);
							}else {
								callback.onLoginSuccess(code, loginResult);
								LandezaSDK.createFloatViewService();
								activity.finish();
							}
							PreferencesUtils.putString(activity, "loginMethod", "fb");
						}
						
						LandezaSDK.getInstance(activity).isLogined = true;
						
					} catch (JSONException e) {
						e.printStackTrace();
						// Parse failures are reported as failure code -3 through onLoginFailed,
						// not through onLoginError.
						callback.onLoginFailed(-3, e.toString());
					}
				}else if(code == -6){	//facebook token已失效，需要重新登录获取新的token
					// Clearing the stored pair first makes the retry go through the Facebook
					// dialog instead of reusing the rejected token.
					clearFBToken();
					facebookLogin();
				}else{
					LandezaToast.show(activity,activity.getString(R.string.shsdk_login_fail));
					callback.onLoginFailed(code, msg);
					LandezaSDK.getInstance(activity).isLogined = false;
				}
			}

			@Override
			public void onError(int code, String msg) {
				LandezaToast.show(activity,"code="+code+";msg="+msg);
				callback.onLoginError(msg);
			}
		});
	}

	private void clearFBToken(){
		PreferencesUtils.putString(activity, "fb_token", "");
		PreferencesUtils.putString(activity, "uid", "");
	}
	
	/**
	 * Both overloads save the token and user id before the backend call, so a later login() skips
	 * Facebook until clearFBToken empties them.
	 */
	private void verifyFbToken(AccessToken accessToken){
		this.token = accessToken.getToken();
		this.uid = accessToken.getUserId();
		PreferencesUtils.putString(activity, "fb_token", token);
		PreferencesUtils.putString(activity, "uid", uid);
		LandezaLog.e("facebook login success :"+"uid="+this.uid);
		loginLogic();
	}
	
	private void verifyFbToken(String token,String userId){
		this.token = token;
		this.uid = userId;
		PreferencesUtils.putString(activity, "fb_token", token);
		PreferencesUtils.putString(activity, "uid", userId);
		LandezaLog.e("facebook login success :"+"uid="+this.uid);
		loginLogic();
	}
	
	private String fb_email;
	/**
	 * Asks for id, name and email with the current token. A null result or a missing field leaves
	 * fb_email empty, and the backend call happens after the reply either way.
	 */
	private void getFacebookEmailAddr(){
		GraphRequest request = GraphRequest.newMeRequest(fb_accesstoken, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject jsonObject, GraphResponse response) {
				LandezaToast.dshow(activity, "getFacebookEmailAddr response::"+response);
				Log.e("LoginWithFacebook email addr:", jsonObject == null ? "" : jsonObject.optString("email", ""));
				fb_email = jsonObject == null ? "" : jsonObject.optString("email", "");
				verifyFbToken(fb_accesstoken);
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * The flag is set first so the dialog can appear only once. Allow restarts the read-permission
	 * login, which returns to the same registered callback, and cancelling the dialog logs in with
	 * the token already held.
	 */
	void showRequestReGrantEmailDialog() {	//accesstoken没有 grant email字段，需要重新请求grantemail
		firstRequestReGrantEmailFlag = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Request Email Granted");
		builder.setMessage("With you email, we can send you updates when new app become available.");
		builder.setPositiveButton("Allow", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoginManager.getInstance().logInWithReadPermissions(activity,
						Arrays.asList("public_profile","user_friends","email"));
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				verifyFbToken(fb_accesstoken);
			}
		});
		builder.show();
	}
}
