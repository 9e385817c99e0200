package com.landeza.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtil {

	/**
	 * True when READ_PHONE_STATE is held; otherwise asks for it and returns false.
	 */
	public static boolean requestPermissions_PHONE(Activity activity, int requestCode) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_PHONE_STATE }, requestCode);
		return false;
	}

	/**
	 * True when every result is a grant; an empty result (an interrupted request) is not.
	 */
	public static boolean verifyPermissions(int[] grantResults) {
		if (grantResults.length < 1) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}
}
