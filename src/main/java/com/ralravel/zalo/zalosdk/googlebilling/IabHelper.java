package com.ralravel.zalo.zalosdk.googlebilling;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.ralravel.zalo.zalosdk.core.log.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * Talks to Google Play's in-app billing service (API 3): setup, inventory, sku details,
 * purchase flow and consumption. Purchases are checked against the app's public key.
 */
public class IabHelper {
	static final String TAG = "IabHelper";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;

	Context mContext;
	String mSignatureBase64;
	InAppBillingService mService;
	Handler mHandler = new Handler(Looper.getMainLooper());

	int mRequestCode;
	String mPurchasingItemType;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		InAppBillingService service = InAppBillingService.Instance;
		int response = service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
			return;
		}
		mService = service;
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	public void dispose() {
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				final IabResult result = queryPurchases(inv);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	IabResult queryPurchases(Inventory inv) {
		if (mService == null) {
			return new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing service is not set up.");
		}
		Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
		int response = owned.getInt("RESPONSE_CODE");
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error refreshing inventory (querying owned items).");
		}
		ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String> sigs = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
		for (int i = 0; i < data.size(); i++) {
			try {
				if (verifyPurchase(data.get(i), sigs.get(i))) {
					inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, data.get(i), sigs.get(i)));
				} else {
					Log.w(TAG, "Purchase signature verification FAILED: " + data.get(i));
				}
			} catch (JSONException e) {
				return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response.");
			}
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	IabResult consume(Purchase purchase) {
		InAppBillingService service = mService;
		if (service == null) {
			return new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing service is not set up.");
		}
		if (purchase.getToken() == null || purchase.getToken().length() == 0) {
			return new IabResult(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
		}
		int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
		if (response != BILLING_RESPONSE_RESULT_OK) {
			return new IabResult(response, "Error consuming sku " + purchase.getSku());
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	/** Play's details JSON of the sku (price, price_amount_micros, price_currency_code...), or null. */
	public String getSkuDetails(String itemType, String sku) {
		InAppBillingService service = mService;
		if (service == null) {
			return null;
		}
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(sku);
		Bundle query = new Bundle();
		query.putStringArrayList("ITEM_ID_LIST", skus);
		Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
		ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
		if (details.getInt("RESPONSE_CODE") != BILLING_RESPONSE_RESULT_OK || list == null) {
			return null;
		}
		for (String json : list) {
			try {
				if (sku.equals(new JSONObject(json).optString("productId"))) {
					return json;
				}
			} catch (JSONException e) {
				Log.w(TAG, "Bad sku details: " + json);
			}
		}
		return null;
	}

	/**
	 * Shows Play's purchase screen; its answer comes back as the activity result
	 * (handleActivityResult) on the main thread.
	 */
	public void launchPurchaseFlow(Activity act, String sku, String itemType, final int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "Billing service is not set up."), null);
			return;
		}
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		mPurchasingItemType = itemType;
		Bundle answer = mService.buy(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
		final Intent data = new Intent().putExtras(answer);
		final int resultCode = answer.getInt("RESPONSE_CODE") == InAppBillingService.RESULT_USER_CANCELED
				? Activity.RESULT_CANCELED : Activity.RESULT_OK;
		mHandler.post(new Runnable() {
			public void run() {
				handleActivityResult(requestCode, resultCode, data);
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || signature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(mPurchasingItemType, purchaseData, signature);
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
		}
		return true;
	}

	boolean verifyPurchase(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Purchase verification error: " + e.getMessage());
			return false;
		}
	}
}
