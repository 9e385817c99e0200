package com.landeza.google.util;

/**
 * Outcome of an in-app billing operation: the billing response code (or one of IabHelper's own
 * negative codes) and a readable message.
 */
public class IabResult {

	private int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		String description = IabHelper.describeResponse(response);
		if (message == null || message.trim().length() == 0) {
			mMessage = description;
		} else {
			mMessage = message + " (response: " + description + ")";
		}
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + getMessage();
	}
}
