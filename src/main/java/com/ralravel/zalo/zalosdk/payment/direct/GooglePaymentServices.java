package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.content.Intent;

import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;
import com.ralravel.zalo.zalosdk.googlebilling.Purchase;

/**
 * Google Play billing for the Google wallet channel.
 */
class GooglePaymentServices {
	private IabHelper mHelper;

	void setupGoogleBilling(Activity activity, String base64PublicKey, IabHelper.OnIabSetupFinishedListener listener) {
		mHelper = new IabHelper(activity, base64PublicKey);
		mHelper.startSetup(listener);
	}

	void queryInventoryAsync(IabHelper.QueryInventoryFinishedListener listener) {
		mHelper.queryInventoryAsync(listener);
	}

	void consumeAsync(Purchase purchase, IabHelper.OnConsumeFinishedListener listener) {
		mHelper.consumeAsync(purchase, listener);
	}

	void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
			IabHelper.OnIabPurchaseFinishedListener listener, String extraData) {
		mHelper.launchPurchaseFlow(act, sku, itemType, requestCode, listener, extraData);
	}

	/** The sku's details JSON from Play (price, price_amount_micros, price_currency_code), or "". */
	String getPricesDev(String itemType, String sku) {
		String details = mHelper.getSkuDetails(itemType, sku);
		return details == null ? "" : details;
	}

	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	void destroy() {
		mHelper.dispose();
		mHelper = null;
	}
}
