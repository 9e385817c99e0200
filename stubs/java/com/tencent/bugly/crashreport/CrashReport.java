/* Stand-in for the Bugly crash reporting library (outside code, not part of this project):
 * nothing is uploaded; it logs what it is given. */
package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

public class CrashReport {
	private static final String TAG = "CrashReport";

	public static void initCrashReport(Context context, String appId, boolean debug) {
		Log.i(TAG, "initCrashReport(" + context.getPackageName() + ", appId=" + appId + ", debug=" + debug + ")");
	}
}
