/*
 * Reports a payment as success or failure with a code and reason, or as an error message.
 */
package com.landeza.sdk.callback;

public interface PayCallback{
	void onPaySuccess(int result_code,String reason);
	
	void onPayFailed(int result_code,String reason);
	
	void onPayError(String e_msg);
}
