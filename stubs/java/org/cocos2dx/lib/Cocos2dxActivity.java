/* Stand-in for the Cocos2d-x engine's Java activity (outside code, not part of this project):
 * loads the native game library if it is there, and shows the view from onCreateView(). */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
	private static final String TAG = "Cocos2dxActivity";
	private static Context sContext = null;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		try {
			onLoadNativeLibraries();
		} catch (UnsatisfiedLinkError e) {
			Log.w(TAG, "native game library not loaded: " + e.getMessage());
		}
		setContentView(onCreateView());
	}

	protected void onLoadNativeLibraries() {
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}
}
