/*
 * Keeps at most one non-cancelable progress dialog: show first dismisses any earlier one, and
 * dismiss skips closing when its activity is finishing but always forgets the dialog.
 */
package com.landeza.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The one progress dialog shown while a request runs.
 */
public class ProgressDialogUtils {
	private static ProgressDialog sDialog;
	private static Activity sActivity;

	public static void show(Activity activity, String title) {
		dismiss();
		sActivity = activity;
		sDialog = new ProgressDialog(activity);
		sDialog.setMessage(title);
		sDialog.setCancelable(false);
		sDialog.show();
	}

	public static void dismiss() {
		if (sDialog != null) {
			if (sDialog.isShowing() && !sActivity.isFinishing()) {
				sDialog.dismiss();
			}
			sDialog = null;
			sActivity = null;
		}
	}
}
