/*
 * Reports a login's outcome: success with its result, failure with a code and reason, or an error.
 */
package com.landeza.sdk.callback;

import com.landeza.login.LoginResult;

public interface LoginCallback {
	void onLoginSuccess(int result_code,LoginResult lr);
	
	void onLoginFailed(int result_code,String reason);
	
	void onLoginError(String e_msg);
}
