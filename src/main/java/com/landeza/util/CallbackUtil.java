/*
 * Holds one pay callback and one login callback in static fields so that separate parts of the SDK
 * can hand them off; each setter replaces the previous one.
 */
package com.landeza.util;

import com.landeza.sdk.callback.LoginCallback;
import com.landeza.sdk.callback.PayCallback;

public class CallbackUtil {

	public static PayCallback callback;
	public static LoginCallback loginCallback;
	
	public static void setCallback(PayCallback cb){
		callback = cb;
	}
	
	public static PayCallback getCallback(){
		return callback;
	}
	
	
	public static void setLoginCallback(LoginCallback cb){
		loginCallback = cb;
	}
	
	public static LoginCallback getLoginCallback(){
		return loginCallback;
	}
	
}
