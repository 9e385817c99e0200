/* Stand-in for the maker's purchase plug-in callback (outside code, not part of this project). */
package com.from.installapk.CallBack;

public interface GooglePurchPlugCallBack {
	void nativePurch();

	void installing();

	void finishedPurch(int code);

	void downloading();
}
