/*
 * Tells the caller, as a single flag, whether an exit was confirmed.
 */
package com.landeza.sdk.callback;

public interface ExitCallback {
	public void onExit(boolean isExit);
}
