/*
 * Shows an alert whose only button has no click listener, so pressing it just closes the dialog.
 */
package com.landeza.util;

import android.app.Activity;
import android.app.AlertDialog;

public class DialogUtils {

	public static void showOkDialog(Activity activity, String title, String message, String okText) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
				.setPositiveButton(okText, null).create().show();
	}
}
