package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import org.json.JSONObject;

/**
 * Tells the payment server that the current transaction (zacPref "zacTranxID") is paid, with the channel's data.
 */
public class SubmitPaymentCompleteTask implements CommonPaymentAdapter.PaymentTask {
	private final int channel;
	private final String extraData;

	public SubmitPaymentCompleteTask(int channel, String extraData) {
		this.channel = channel;
		this.extraData = extraData;
	}

	@Override
	public JSONObject execute() {
		Context context = CommonPaymentAdapter.appContext;
		HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST,
				GetPaymentInfoTask.getServerUrl(context) + "/complete");
		request.addParams("zacTranxID", context.getSharedPreferences("zacPref", 0).getString("zacTranxID", ""));
		request.addParams("channel", "" + channel);
		request.addParams("extraData", extraData == null ? "" : extraData);
		request.addParams("version", ZaloSDK.Instance.getVersion());
		return request.getJSON();
	}

	@Override
	public void onCompleted(JSONObject result) {
		Log.d("SubmitPaymentCompleteTask", String.valueOf(result));
	}
}
