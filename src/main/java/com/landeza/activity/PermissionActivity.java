/*
 * Full-screen, untitled activity that secures the phone-state permission, runs SDK initialization
 * and then finishes itself. If the permission helper returns true in onCreate, initSDK runs at
 * once. Otherwise a marker is stored and onRequestPermissionsResult calls initSDK once the grants
 * come back allowed. On denial it shows a toast and asks the SDK to exit the game. initSDK reads
 * the launch extras, runs init, reports the outcome to the SDK callback and closes the activity.
 */
package com.landeza.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.sdk.thirdproject.R;
import com.landeza.constant.PermissionConstant;
import com.landeza.sdk.LandezaSDK;
import com.landeza.sdk.callback.ExitCallback;
import com.landeza.sdk.callback.InitCallback;
import com.landeza.util.PermissionUtil;
import com.landeza.util.LandezaLog;

/**
 * 功能: 权限请求类,SDK初始化实现, 及相关获取权限启动类，SDK初始化完成后会直接finish
 */
@TargetApi(Build.VERSION_CODES.M)
public class PermissionActivity extends FragmentActivity {
	/**
	 * Static, so the callback fetched in initSDK stays reachable from other classes after this
	 * activity has finished.
	 */
	public static InitCallback callback;
	/**
	 * Set to 30000 only when onCreate had to issue a request; a result callback without that
	 * marker does not start init.
	 */
	private int request_permission_function =0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature has to be requested before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A false return defers init until the permission result arrives.
		if (!PermissionUtil.requestPermissions_PHONE(this, PermissionConstant.REQUEST_PERMISSIONS_PHONE_STATE)) {
			request_permission_function = 30000;
		} else {
			initSDK();
		}
	}

	@SuppressLint("Override")
	@Override
	public void onRequestPermissionsResult(int permsRequestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(permsRequestCode, permissions,
				grantResults);
		String mes = "You had rejected the request of relevant permission. Please enter App Setting to authorize it.";
		if (!PermissionUtil.verifyPermissions(grantResults)) {//权限被拒绝
			Toast.makeText(PermissionActivity.this, mes, Toast.LENGTH_LONG).show();
			// Exit is left to the SDK; the activity finishes only when the callback reports isExit
			// true and it is not already finishing.
			LandezaSDK.getInstance(this).exitGame(this, new ExitCallback() {
				@Override
				public void onExit(boolean isExit) {
					if (isExit) {
						if (!isFinishing())
							PermissionActivity.this.finish();
					}
				}
			});
		} else {//权限都已允许
			if(request_permission_function  == 30000){
				initSDK();
			}
		}
	}

	public void initSDK() {
		// Bundle.getBoolean returns false for a missing key, so absent extras mean release mode
		// and the non-Yatai setup.
		Bundle bundle = getIntent().getExtras();
		final boolean isYatai = bundle.getBoolean("isYatai");
		final boolean isDebug = bundle.getBoolean("isDebug");
		callback = LandezaSDK.getInstance(this).getCallback();
		boolean isOk = LandezaSDK.getInstance(this).initSdk(this, callback,
				isDebug, isYatai);

		// The SDK callback gets code -1 with the failure string or 0 with the success string.
		if (!isOk) {
			callback.onInitFailed(-1,
					getString(R.string.shsdk_init_fail));
			LandezaLog.e("Constant.INIT_FAILED");
		} else {
			callback.onInitSuccess(0,
					getString(R.string.shsdk_init_success));
			LandezaLog.i("Constant.INIT_SUCCESS");
		}

		// Reached on both outcomes, so the activity never stays on screen after init.
		finish();
	};
}
