/*
 * Reports initialization as success or failure with a code and text, or as an error message.
 */
package com.landeza.sdk.callback;

public interface InitCallback {
	void onInitSuccess(int result_code,String information);
	
	void onInitFailed(int result_code,String information);
	
	void onInitError(String e_msg);
}
