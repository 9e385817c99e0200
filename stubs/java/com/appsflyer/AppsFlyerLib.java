/* Stand-in for the AppsFlyer ad-attribution library (outside code, not part of this project):
 * nothing is sent; each call and event is logged under TAG. */
package com.appsflyer;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	public static final String TAG = "AppsFlyer";
	private static AppsFlyerLib sInstance = null;

	private String mImei;
	private String mCustomerUserId;

	private AppsFlyerLib() {
	}

	public static synchronized AppsFlyerLib getInstance() {
		if (sInstance == null) {
			sInstance = new AppsFlyerLib();
		}
		return sInstance;
	}

	public void setImeiData(String imei) {
		mImei = imei;
		Log.i(TAG, "setImeiData(" + imei + ")");
	}

	public void setCustomerUserId(String id) {
		mCustomerUserId = id;
		Log.i(TAG, "setCustomerUserId(" + id + ")");
	}

	public void startTracking(Application application, String devKey) {
		Log.i(TAG, "startTracking(" + application.getPackageName() + ", devKey=" + devKey
				+ ", imei=" + mImei + ", customerUserId=" + mCustomerUserId + ")");
	}

	/**
	 * The listener is dropped and never called here, unlike AppsFlyer, which keeps it to report
	 * in-app purchase validation results.
	 */
	public void registerValidatorListener(Context context, AppsFlyerInAppPurchaseValidatorListener listener) {
		Log.i(TAG, "registerValidatorListener(" + (listener != null) + ")");
	}

	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.i(TAG, "trackEvent(" + eventName + ", " + eventValues + ", customerUserId=" + mCustomerUserId + ")");
	}
}
