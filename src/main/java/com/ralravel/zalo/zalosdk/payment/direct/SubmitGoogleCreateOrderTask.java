package com.ralravel.zalo.zalosdk.payment.direct;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates the Google wallet order on the payment server; its answer (zacTranxID and the app's
 * Google Play licence key) then sets up Google billing.
 */
class SubmitGoogleCreateOrderTask implements CommonPaymentAdapter.PaymentTask {
	ZaloPaymentInfo info;
	GooglePaymentAdapter owner;

	@Override
	public JSONObject execute() {
		HttpClientRequest request = owner.newPaymentRequest(GetPaymentInfoTask.getServerUrl(owner.owner) + "/google/createorder");
		request.addParams("channel", "" + owner.channel);
		request.addParams("skuID", info.skuID);
		request.addParams("payType", info.payType);
		return request.getJSON();
	}

	@Override
	public void onCompleted(JSONObject result) {
		if (result == null || result.optInt("e", -1) < 0 || result.optString("zacTranxID").length() == 0
				|| result.optString("publicKey").length() == 0) {
			try {
				if (result == null)
					result = new JSONObject();
				result.put("status", -1).put("shouldStop", true).put("channel", owner.channel);
			} catch (JSONException e) {
			}
			owner.onPaymentComplete(result);
			return;
		}
		owner.zacTranxID = result.optString("zacTranxID");
		owner.owner.getSharedPreferences("zacPref", 0).edit().putString("zacTranxID", owner.zacTranxID).commit();
		owner.setUpGooglePayment(result.optString("publicKey"));
	}
}
