package com.ralravel.zalo.zalosdk.googlebilling;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
