/* Stand-in for the maker's purchase/installer plug-in (outside code, not part of this project):
 * there is no plug-in app here, so every Google purchase goes to the game's own billing
 * (nativePurch). The game flag is off unless a run or test sets it with setGameFlag. */
package com.from.installapk.platform;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.from.installapk.CallBack.GooglePurchPlugCallBack;

public class TapfunsPlatform {
	private static final String TAG = "TapfunsPlatform";
	private static TapfunsPlatform sInstance = null;

	private boolean mGameFlag = false;

	private TapfunsPlatform() {
	}

	public static synchronized TapfunsPlatform getIntance() {
		if (sInstance == null) {
			sInstance = new TapfunsPlatform();
		}
		return sInstance;
	}

	public boolean getGameFlag() {
		return mGameFlag;
	}

	public void setGameFlag(boolean gameFlag) {
		mGameFlag = gameFlag;
	}

	public void tapfunsInitGoogleBill(Context context, String name, boolean isDebug, boolean isYatai,
			boolean flag, String channelId, String gameId) {
		Log.i(TAG, "tapfunsInitGoogleBill(name=" + name + ", isDebug=" + isDebug + ", isYatai=" + isYatai
				+ ", " + flag + ", channelId=" + channelId + ", gameId=" + gameId + ")");
	}

	public void tapfunsGooogleBill(Activity activity, GooglePurchPlugCallBack callBack, boolean isYatai,
			float price, String productId, String orderNo, String sdkOrderNo) {
		Log.i(TAG, "tapfunsGooogleBill(isYatai=" + isYatai + ", price=" + price + ", productId=" + productId
				+ ", orderNo=" + orderNo + ", sdkOrderNo=" + sdkOrderNo + ") -> nativePurch");
		callBack.nativePurch();
	}
}
