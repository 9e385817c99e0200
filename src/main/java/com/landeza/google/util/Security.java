package com.landeza.google.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed by the billing service: an SHA1withRSA signature
 * (base64) of the data, against the app's base64 X.509 RSA public key.
 */
public class Security {

	private static final String TAG = "IABUtil/Security";

	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			Log.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(key);
			verifier.update(signedData.getBytes("UTF-8"));
			if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
				Log.e(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Signature verification error: " + e);
			return false;
		}
	}
}
