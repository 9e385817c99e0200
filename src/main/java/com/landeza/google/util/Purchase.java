/*
 * Parses the purchase data JSON once, in the constructor, keeping the raw string and signature as
 * received alongside the extracted fields. Invalid JSON throws JSONException; a missing field
 * becomes an empty string or zero, because only the opt getters are used.
 */
package com.landeza.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, parsed from the purchase data JSON the billing service returns.
 */
public class Purchase {

	private String mItemType;
	private String mOriginalJson;
	private String mSignature;
	private String mOrderId;
	private String mPackageName;
	private String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject json = new JSONObject(jsonPurchaseInfo);
		mOrderId = json.optString("orderId");
		mPackageName = json.optString("packageName");
		mSku = json.optString("productId");
		mPurchaseTime = json.optLong("purchaseTime");
		mPurchaseState = json.optInt("purchaseState");
		mDeveloperPayload = json.optString("developerPayload");
		// Uses purchaseToken, else token when that key is absent, else empty; IabHelper.consume
		// rejects an empty token.
		mToken = json.optString("purchaseToken", json.optString("token"));
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase(type:" + mItemType + "):" + mOriginalJson;
	}
}
