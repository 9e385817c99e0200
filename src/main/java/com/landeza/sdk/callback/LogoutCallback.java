/*
 * Signals whether a logout succeeded or failed; neither method carries any details.
 */
package com.landeza.sdk.callback;

public interface LogoutCallback {
	public void onLogoutSuccess();

	public void onLogoutFailed();
}
