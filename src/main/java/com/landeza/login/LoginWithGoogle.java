/*
 * Signs a user in with Google through a Play services client, gets an ID token for the web client
 * id, posts it to the login endpoint, and reports the outcome to the caller's LoginCallback or the
 * auto-login listener. login() builds and connects the client and shows a progress dialog. A
 * connection failure is kept and resolved through Google's UI, whose result the host activity must
 * forward to handleActivityResult; that call either reconnects or ends the sign-in. onConnected
 * starts verifyToken, which fetches the token off the main thread and then calls loginSuccessLogic
 * to post it and parse the server reply. The static client and LandezaSDK's isLogined flag are
 * shared with the rest of the SDK.
 */
package com.landeza.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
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

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the SDK's LoginMethod and both GoogleApiClient callback interfaces, so this object
 * receives the connection events of the client it builds.
 */
public class LoginWithGoogle implements LoginMethod, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final String TAG = "SHLogG+";

	/**
	 * Static, so every instance shares it: each login() replaces it, and onStop and logOut act on
	 * whichever client was built last.
	 */
	private static GoogleApiClient mGoogleApiClient;
	private String webAppClientIdValue;
	private String clientIdScope;
	private String accountName;

	/* Request code used to invoke sign in user interactions. */
	private static final int REQUEST_CODE_SIGN_IN = 1;

	/* Request code used for resolving connection error and user interactions */
	private static final int REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES = 2;
	/* Track whether sign-in has been requested so that connection failures get resolved right away. */
	private boolean mSignInClicked;
	/* Store the connection result from onConnectionFailed callbacks so that we can resolve it. */
	private ConnectionResult mConnectionResult;
	/* Flag to indicate whether a resolution intent is currently in progress. */
	private boolean mIntentInProgress;

	/* A progress dialog to display when the user is connecting in case there is a delay in any dialogs being shown */
	private ProgressDialog mConnectionProgressDialog;

	private Activity activity;

	private LoginCallback callback;

	private String loginBaseUrl = Constant.BaseUrl + "api/google_login.php";

	private String idToken = "";

	private AutoLoginListener mAutoLoginListener;

	/**
	 * Together with the stored "loginMethod" preference, decides whether a successful login goes
	 * to mAutoLoginListener or to callback.
	 */
	private boolean isAutoLogin;

	public LoginWithGoogle(AutoLoginListener autoLoginListener,
			boolean isAutoLogin) {
		this.mAutoLoginListener = autoLoginListener;
		this.isAutoLogin = isAutoLogin;
	}

	@Override
	public void login(HashMap<String, Object> map, Context context,
			LoginCallback callback) {
		// The context must be an Activity, or the cast throws ClassCastException; the activity is
		// needed to start resolution intents, read strings and finish after success.
		this.activity = (Activity) context;
		this.callback = callback;
		webAppClientIdValue = (String) map.get("webAppClientIdValue");
		// The map must hold a String under "webAppClientIdValue"; when it is empty the id
		// configured in SDKSettings.google_key is used instead.
		if(webAppClientIdValue.equals("")){
			LandezaLog.e("webAppClientIdValue from php is empty, used the client setting.");
			webAppClientIdValue = SDKSettings.google_key;
		}
		// Passing false picks the PLUS_LOGIN scope branch of buildGoogleApiClient.
		mGoogleApiClient = buildGoogleApiClient(false);
		mConnectionProgressDialog = new ProgressDialog(activity);
		mConnectionProgressDialog.setMessage("Signing in...");
		mGoogleApiClient.connect();
		// connect() only starts the connection and reports later through the callbacks, so the
		// flag is still set in time for onConnectionFailed to resolve errors.
		mSignInClicked = true;
		mConnectionProgressDialog.show();
	}

	/**
	 * The flag picks between the profile scope with default Plus options and the login scope with
	 * an explicit PlusOptions; login() always passes false.
	 */
	private GoogleApiClient buildGoogleApiClient(boolean retrieveServerAuthCode) {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
				.addConnectionCallbacks(this).addOnConnectionFailedListener(this);

		if (retrieveServerAuthCode) {
			builder = builder.addApi(Plus.API).addScope(Plus.SCOPE_PLUS_PROFILE);
		} else {
			builder = builder.addApi(Plus.API, Plus.PlusOptions.builder().build()).addScope(Plus.SCOPE_PLUS_LOGIN);
		}

		return builder.build();
	}


	@Override
	public void onConnected(Bundle bundle) {
		// isLogined is set true as soon as the client connects, before the server replies; each
		// later failure path sets it back to false.
		mConnectionProgressDialog.dismiss();
		verifyToken();
		LandezaSDK.getInstance(activity).isLogined = true;
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Attempt to reconnect the client
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// While a resolution intent is running, further failures are ignored so a second
		// resolution UI is not launched; the result is kept, but it is resolved only once a
		// sign-in has been requested.
		if (!mIntentInProgress) {
			// Store the current connection result so we can resolve it
			mConnectionResult = connectionResult;

			// Attempt to resolve the result if sign-in has been requested.
			if (mSignInClicked) {
				resolveSignInError();
			}
		}
	}

	@Override
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for both request codes are handled alike.
		if (requestCode == REQUEST_CODE_SIGN_IN
				|| requestCode == REQUEST_CODE_GET_GOOGLE_PLAY_SERVICES) {
			// Clearing the flag lets onConnectionFailed start a new resolution if the reconnect
			// fails again.
			mIntentInProgress = false;

			// If the error resolution was successful, we should continue processing errors.
			if (resultCode == Activity.RESULT_OK) {
				// After a successful resolution the client reconnects, which leads back to
				// onConnected or onConnectionFailed.
				if (!mGoogleApiClient.isConnected()) {
					mGoogleApiClient.reconnect();
				}
			} else {
				// Any other result, cancel or error, stops the sign-in, dismisses the dialog and
				// reports failure code -1.
				mSignInClicked = false;
				if (resultCode == Activity.RESULT_CANCELED) {
					mConnectionProgressDialog.dismiss();
				} else {
					LandezaLog.w("Error during resolving recoverable error.");
					mConnectionProgressDialog.dismiss();
				}
				callback.onLoginFailed(-1, activity.getString(R.string.shsdk_login_fail));
			}
		}
	}

	private void resolveSignInError() {
		// A failure with no resolution ends the sign-in at once with code -1.
		if (mConnectionResult != null && mConnectionResult.hasResolution()) {
			try {
				mIntentInProgress = true;
				// Google's resolution UI returns its outcome through handleActivityResult with
				// REQUEST_CODE_SIGN_IN.
				mConnectionResult.startResolutionForResult(activity, REQUEST_CODE_SIGN_IN);
			} catch (IntentSender.SendIntentException e) {
				// The intent was canceled before it was sent. Return to the default state and attempt to connect again.
				mIntentInProgress = false;
				// If the intent could not be sent, the flag is reset and the client simply tries
				// to connect again.
				mGoogleApiClient.connect();
				Log.w(TAG, "Error sending the resolution Intent, connect() again.");
			}
		} else {
			mConnectionProgressDialog.dismiss();
			callback.onLoginFailed(-1, activity.getString(R.string.shsdk_login_fail));
		}
	}

	private void verifyToken() {
		// The scope asks GoogleAuthUtil for an ID token issued for that server client; for client
		// id X the scope is "audience:server:client_id:X".
		clientIdScope = "audience:server:client_id:" + webAppClientIdValue;
		// Read here on the main thread while the client is connected; the background task only
		// uses the stored name.
		accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// getToken blocks, so it runs in doInBackground; any of the three exceptions
				// leaves ret null. UserRecoverableAuthException must be caught before
				// GoogleAuthException because it is a subclass.
				String ret = null;
				try {
					ret = GoogleAuthUtil.getToken(activity, accountName, clientIdScope);
				} catch (IOException e) {
					Log.e(TAG, e.toString());
				} catch (UserRecoverableAuthException e) {
					Log.e(TAG, e.toString());
				} catch (GoogleAuthException e) {
					Log.e(TAG, e.toString());
				}
				return ret;
			}

			@Override
			protected void onPostExecute(String token) {
				Log.i(TAG, "Access token retrieved:" + (token != null));
				LandezaToast.dshow(activity, "Access token retrieved:" + token);
				// Without a token the login fails with code -1 and isLogined is reset.
				if (token == null) {
					callback.onLoginFailed(-1, activity.getString(R.string.shsdk_login_fail));
					LandezaSDK.getInstance(activity).isLogined = false;
					return;
				}
				idToken = token;
				loginSuccessLogic();
			}
		};
		task.execute();
	}

	@Override
	public void onStop() {
		// The null check covers onStop arriving before any login() has built a client.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void logOut() {
		// The default account is cleared only on a connected client; otherwise logOut only logs.
		if (mGoogleApiClient.isConnected()) {
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
		}
		LandezaLog.d("google logout");
	}
	
	private void loginSuccessLogic() {
		// Form fields for the server: the Google account name and ID token plus game, channel and
		// device identifiers from SDKSettings.
		HashMap<String, String> maphttp=new HashMap<String, String>();
		maphttp.put("uname", accountName);
		maphttp.put("token", idToken);
		maphttp.put("game_code",SDKSettings.gameId);
		maphttp.put("channel_code",SDKSettings.channelId);
		maphttp.put("device_id",SDKSettings.imei);
		maphttp.put("sys_type","android");
		maphttp.put("device_version",SDKSettings.version);
		maphttp.put("imsi",SDKSettings.imsi);
		maphttp.put("iccid",SDKSettings.iccid);
		AsyncHttp.doPostAsync(AsyncHttp.POST, loginBaseUrl, maphttp, new ShHttpResponse(activity, activity.getString(R.string.shsdk_login_ing)) {
			@Override
			public void onSuccess(int code, String msg) {
				LandezaLog.d("login data:code="+code+",msg="+msg);
				// Code 0 means success and msg must be JSON with uid, timestamp, tokenid and
				// uname; a missing key throws JSONException and fails the login with code -3.
				if (code == 0) {
					try {
						JSONObject jo_msg = new JSONObject(msg);
						String uid = jo_msg.getString("uid");
						String timeStamp = jo_msg.getString("timestamp");
						String token = jo_msg.getString("tokenid");
						String uname = jo_msg.getString("uname");
						// The session is written to the static SDKSettings fields before any
						// listener is called, so the rest of the SDK can read it.
						SDKSettings.uname = uname;
						SDKSettings.uid = uid;
						SDKSettings.tokenid = token;
						SDKSettings.timestamp = timeStamp;
						try {
							// Nested try: a missing or unreadable first-login key only skips the
							// registration uploads and never fails the login; a non-empty value
							// uploads the register and sign-in events and stores the uid.
							String firstRegTime = jo_msg.getString(Constant.TRACE_REGISTER_FIRSTLOGIN);
							if (!firstRegTime.equals("")) {// 判断是激活时间是否为空
								UploadUtils.uploadRegister(activity, "uid", uid,
										"af_complete_registration", "google");
								UploadUtils.uploadSDKLoginSuccess(activity, "uid", uid, "signin");
								LandezaSDK.getInstance(activity).setUid(uid);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						LoginResult loginResult = new LoginResult();
						loginResult.setUid(uid);
						loginResult.setTimeStamp(timeStamp);
						loginResult.setToken(token);
						loginResult.setUname(uname);

						// When a small game is to start, neither callback is called and the
						// preference is not updated.
						if (LandezaSDK.isStartSmallGame()) {
							LandezaSDK.StartSmallGame(activity);
						} else {
							// 自动登录的相关代码
							String loginMethod = PreferencesUtils.getString(activity, "loginMethod");
							// The auto-login listener is used only when this is an auto login and
							// the previous method was "google"; otherwise the normal callback
							// runs, the float view starts and the activity closes.
							if (!loginMethod.equals("google") || !isAutoLogin) {
								callback.onLoginSuccess(code, loginResult);
								LandezaSDK.createFloatViewService();
								activity.finish();
							} else {
								mAutoLoginListener.onLoginSuccess(code, loginResult);
							}
							// Stored after the check, so that check always sees the method of the
							// previous login.
							PreferencesUtils.putString(activity, "loginMethod", "google");

						}
						LandezaSDK.getInstance(activity).isLogined = true;
					} catch (JSONException e) {
						e.printStackTrace();
						callback.onLoginFailed(-3, e.toString());
						LandezaSDK.getInstance(activity).isLogined = false;
					}
				} else {
					// A non-zero server code goes to the caller with the server's message.
					LandezaToast.show(activity,activity.getString(R.string.shsdk_login_fail));
					callback.onLoginFailed(code, msg);
					LandezaSDK.getInstance(activity).isLogined = false;
				}
			}
			@Override
			public void onError(int code, String msg) {
				// A transport error is reported through onLoginError, not onLoginFailed.
				LandezaToast.show(activity, "code=" + code + ";msg=" + msg);
				callback.onLoginError(msg);
				LandezaSDK.getInstance(activity).isLogined = false;
			}
		});
	}
}
