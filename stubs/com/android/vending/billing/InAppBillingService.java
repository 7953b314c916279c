// Stand-in for Google Play's in-app billing service (IInAppBillingService, API 3) and its purchase screen,
// as a plain in-process object. It signs purchases with its own RSA key (the app's licence key in the Play
// console is getPublicKey()). The purchase screen answers unpaid (user canceled) unless a test's own call
// setPurchase(sku) pays for the next purchase of that sku; addOwnedItem gives the user an unconsumed item.
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class InAppBillingService {
	public static final InAppBillingService Instance = new InAppBillingService();

	public static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_BILLING_UNAVAILABLE = 3,
			RESULT_ITEM_UNAVAILABLE = 4, RESULT_ITEM_ALREADY_OWNED = 7, RESULT_ITEM_NOT_OWNED = 8;

	private final KeyPair keys;
	// products defined in the Play console: sku -> {price, micros, currency}
	private final Map<String, String[]> products = new LinkedHashMap<String, String[]>();
	// owned (not consumed) purchases: token -> {packageName, sku, json, signature}
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	private final Set<String> paid = new HashSet<String>();
	private int orders;

	private InAppBillingService() {
		try {
			KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
			gen.initialize(1024);
			keys = gen.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		products.put("point", new String[] { "22.000 ₫", "22000000000", "VND" });
	}

	public String getPublicKey() {
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	/** Test call: the next purchase of sku is paid. */
	public synchronized void setPurchase(String sku) {
		paid.add(sku);
	}

	/** Test call: the user owns an unconsumed sku bought earlier. */
	public synchronized void addOwnedItem(String packageName, String sku) {
		newPurchase(packageName, sku, "");
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			String[] p = products.get(sku);
			if (p != null && "inapp".equals(type)) {
				try {
					details.add(new JSONObject().put("productId", sku).put("type", type).put("price", p[0])
							.put("price_amount_micros", p[1]).put("price_currency_code", p[2]).put("title", sku).toString());
				} catch (JSONException ignored) {
				}
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
		for (String[] p : owned.values()) {
			if (p[0].equals(packageName) && "inapp".equals(type)) {
				skus.add(p[1]);
				data.add(p[2]);
				sigs.add(p[3]);
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		String[] p = owned.get(purchaseToken);
		if (p == null || !p[0].equals(packageName)) {
			return RESULT_ITEM_NOT_OWNED;
		}
		owned.remove(purchaseToken);
		return RESULT_OK;
	}

	/** The purchase screen: the extras of the result it hands back to the app. */
	public synchronized Bundle buy(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = new Bundle();
		if (!products.containsKey(sku) || !"inapp".equals(type)) {
			b.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
		} else if (isOwned(packageName, sku)) {
			b.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
		} else if (!paid.remove(sku)) {
			b.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
		} else {
			String[] p = newPurchase(packageName, sku, developerPayload);
			b.putInt("RESPONSE_CODE", RESULT_OK);
			b.putString("INAPP_PURCHASE_DATA", p[2]);
			b.putString("INAPP_DATA_SIGNATURE", p[3]);
		}
		return b;
	}

	private boolean isOwned(String packageName, String sku) {
		for (String[] p : owned.values()) {
			if (p[0].equals(packageName) && p[1].equals(sku)) {
				return true;
			}
		}
		return false;
	}

	private String[] newPurchase(String packageName, String sku, String developerPayload) {
		try {
			orders++;
			String token = "token." + packageName + "." + sku + "." + orders + "." + System.nanoTime();
			String json = new JSONObject().put("orderId", "GPA.0000-0000-0000-" + orders).put("packageName", packageName)
					.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(keys.getPrivate());
			s.update(json.getBytes("UTF-8"));
			String[] p = { packageName, sku, json, Base64.getEncoder().encodeToString(s.sign()) };
			owned.put(token, p);
			return p;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
