/* Stand-in for the AppsFlyer library's purchase validation listener (outside code, not part of
 * this project). */
package com.appsflyer;

public interface AppsFlyerInAppPurchaseValidatorListener {
	void onValidateInApp();

	void onValidateInAppFailure(String error);
}
