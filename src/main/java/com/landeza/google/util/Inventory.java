/*
 * Holds one purchase per sku, filled only by IabHelper.queryPurchases through the package-private
 * addPurchase; a second purchase with the same sku replaces the first.
 */
package com.landeza.google.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user currently owns, by sku.
 */
public class Inventory {

	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
