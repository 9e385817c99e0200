/*
 * Keeps a static PopWindowManager that callers create with initPopupWindowManager and then show or
 * dismiss through static methods. Show and dismiss do nothing until it exists, and onDestroy
 * destroys it.
 */
package com.landeza.window;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FloatViewService extends Service {
	private static PopWindowManager sPopWindowManager;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public static void initPopupWindowManager(Activity pActivity) {
		sPopWindowManager = new PopWindowManager(pActivity);
	}

	public static void showPopView() {
		if (sPopWindowManager != null) {
			sPopWindowManager.show();
		}
	}

	public static void dismissPopView() {
		if (sPopWindowManager != null) {
			sPopWindowManager.dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (sPopWindowManager != null) {
			sPopWindowManager.destroy();
		}
	}
}
