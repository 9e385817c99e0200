/* Stand-in for the native game's Java bridge (outside code, not part of this project):
 * the game library is not here, so each call is logged under TAG as name(args). */
package com.xtools;

import android.app.Activity;
import android.util.Log;

public class xtools {
	public static final String TAG = "xtools";

	public static void initJni(Activity activity) {
		Log.i(TAG, "initJni(" + activity.getClass().getName() + ")");
	}

	public static void onCallFunctionToDo(String name, String args) {
		Log.i(TAG, name + "(" + args + ")");
	}
}
