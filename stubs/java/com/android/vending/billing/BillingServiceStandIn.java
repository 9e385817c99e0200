/* Stand-in for the Play Store's in-app billing service (outside code, not rebuilt here): answers the
 * version 3 calls in-process. By default it is unpaid: no purchase is owned and a buy comes back
 * cancelled (the host returns RESULT_CANCELED with no data). Only a test's call to payWith(key)
 * makes a buy succeed: the purchase data is then signed (SHA1withRSA, base64) with that key,
 * recorded as owned, and the result Intent is kept for lastPurchaseResult(). */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int DEVELOPER_ERROR = 5;
	private static final int ERROR = 6;
	private static final int ITEM_ALREADY_OWNED = 7;
	private static final int ITEM_NOT_OWNED = 8;

	private final Context context;
	private PrivateKey payKey;
	private int counter;
	// sku -> {purchase data JSON, signature, token}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private Intent lastPurchaseResult;

	public BillingServiceStandIn(Context context) {
		this.context = context;
	}

	/** Makes later buys succeed, signed with this key; null goes back to unpaid. */
	public synchronized void payWith(PrivateKey key) {
		this.payKey = key;
	}

	/** The data Intent of the last buy to hand to onActivityResult with RESULT_OK; null if it was unpaid. */
	public synchronized Intent lastPurchaseResult() {
		return lastPurchaseResult;
	}

	/** The resultCode the host should return for the last buy: RESULT_OK if paid, else RESULT_CANCELED. */
	public synchronized int lastPurchaseResultCode() {
		return lastPurchaseResult != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle out = new Bundle();
		lastPurchaseResult = null;
		if (apiVersion < 3 || !"inapp".equals(type)) {
			out.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return out;
		}
		if (sku == null || sku.length() == 0) {
			out.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
			return out;
		}
		if (owned.containsKey(sku)) {
			out.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
			return out;
		}
		if (payKey != null) {
			try {
				counter++;
				String token = "standin-token-" + counter + "-" + System.nanoTime();
				JSONObject json = new JSONObject();
				json.put("orderId", "GPA.STANDIN-" + counter);
				json.put("packageName", packageName);
				json.put("productId", sku);
				json.put("purchaseTime", System.currentTimeMillis());
				json.put("purchaseState", 0);
				json.put("developerPayload", developerPayload == null ? "" : developerPayload);
				json.put("purchaseToken", token);
				String data = json.toString();
				Signature signer = Signature.getInstance("SHA1withRSA");
				signer.initSign(payKey);
				signer.update(data.getBytes("UTF-8"));
				String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
				owned.put(sku, new String[] { data, signature, token });
				Intent result = new Intent();
				result.putExtra("RESPONSE_CODE", OK);
				result.putExtra("INAPP_PURCHASE_DATA", data);
				result.putExtra("INAPP_DATA_SIGNATURE", signature);
				lastPurchaseResult = result;
			} catch (Exception e) {
				out.putInt("RESPONSE_CODE", ERROR);
				return out;
			}
		}
		Intent buy = new Intent("com.android.vending.billing.PURCHASE");
		PendingIntent pending = PendingIntent.getActivity(context, 0, buy, PendingIntent.FLAG_IMMUTABLE);
		out.putInt("RESPONSE_CODE", OK);
		out.putParcelable("BUY_INTENT", pending);
		return out;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle out = new Bundle();
		if (apiVersion < 3 || !"inapp".equals(type)) {
			out.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
			return out;
		}
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> datas = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Map.Entry<String, String[]> e : owned.entrySet()) {
			skus.add(e.getKey());
			datas.add(e.getValue()[0]);
			signatures.add(e.getValue()[1]);
		}
		out.putInt("RESPONSE_CODE", OK);
		out.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		out.putStringArrayList("INAPP_PURCHASE_DATA_LIST", datas);
		out.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return out;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (apiVersion < 3) {
			return BILLING_UNAVAILABLE;
		}
		Iterator<Map.Entry<String, String[]>> it = owned.entrySet().iterator();
		while (it.hasNext()) {
			if (it.next().getValue()[2].equals(purchaseToken)) {
				it.remove();
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
}
