/*
 * Reports an automatic login's outcome: a result on success, a reason on failure, or an error
 * message.
 */
package com.landeza.sdk.callback;

import com.landeza.login.LoginResult;

public interface AutoLoginListener {
	void onLoginSuccess(int result_code,LoginResult loginResult);
	
	void onLoginFailed(int result_code,String reason);
	
	void onLoginError(String e_msg);
}
