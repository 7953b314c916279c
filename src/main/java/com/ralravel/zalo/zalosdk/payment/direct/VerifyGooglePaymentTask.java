package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;

import com.ralravel.zalo.zalosdk.common.TransactionGoogleDataSource;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has the payment server verify a Google receipt; the kept receipt is removed once verified.
 * A retry (retryGoogleInAppBilling) has no page to report to.
 */
class VerifyGooglePaymentTask implements CommonPaymentAdapter.PaymentTask {
	String receipt;
	String sig;
	String zacTranxID;
	String developerPayload;
	CommonPaymentAdapter owner;
	TransactionGoogleDataSource googleDataSource;
	boolean isRetry;

	VerifyGooglePaymentTask() {
	}

	VerifyGooglePaymentTask(String receipt, String sig, String zacTranxID, String developerPayload,
			TransactionGoogleDataSource googleDataSource, boolean isRetry) {
		this.receipt = receipt;
		this.sig = sig;
		this.zacTranxID = zacTranxID;
		this.developerPayload = developerPayload;
		this.googleDataSource = googleDataSource;
		this.isRetry = isRetry;
	}

	@Override
	public JSONObject execute() {
		Context context = googleDataSource.getContext();
		HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
				GetPaymentInfoTask.getServerUrl(context) + "/google/verify");
		request.addParams("zacTranxID", zacTranxID);
		request.addParams("receipt", receipt);
		request.addParams("signature", sig);
		request.addParams("developerPayload", developerPayload);
		request.addParams("version", ZaloSDK.Instance.getVersion());
		request.addParams("code", ZaloSDK.Instance.getOAuthCode());
		JSONObject result = request.getJSON();
		if (result != null && result.optInt("e", -1) >= 0 && result.optInt("status") > 0) {
			googleDataSource.deleteTransaction(zacTranxID);
		}
		return result;
	}

	@Override
	public void onCompleted(JSONObject result) {
		Log.d("VerifyGooglePaymentTask", zacTranxID + ": " + result);
		if (isRetry || owner == null)
			return;
		int channel = StringResource.getChannel("GOOGLE_WALLET");
		if (result != null) {
			try {
				result.put("shouldStop", true).put("channel", channel).put("appTranxID", owner.info.appTranxID);
			} catch (JSONException e) {
			}
			if (result.optInt("status") > 0)
				owner.owner.getSharedPreferences("zacPref", 0).edit().putInt("zalosdk_last_success_channel", channel).commit();
		}
		owner.onPaymentComplete(result);
	}
}
