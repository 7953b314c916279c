package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.SharedPreferences;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits a channel page (its form params) to the payment server; an accepted payment is then polled (GetStatusTask).
 */
class SubmitPaymentFormTask implements CommonPaymentAdapter.PaymentTask {
	CommonPaymentAdapter owner;
	String path;
	int channel;
	Map<String, String> params = new HashMap<String, String>();

	SubmitPaymentFormTask() {
	}

	SubmitPaymentFormTask(CommonPaymentAdapter owner, String path, int channel) {
		this.owner = owner;
		this.path = path;
		this.channel = channel;
	}

	@Override
	public JSONObject execute() {
		HttpClientRequest request = owner.newPaymentRequest(GetPaymentInfoTask.getServerUrl(owner.owner) + path);
		request.addParams("channel", "" + channel);
		for (Map.Entry<String, String> param : params.entrySet())
			request.addParams(param.getKey(), param.getValue());
		return request.getJSON();
	}

	@Override
	public void onCompleted(JSONObject result) {
		try {
			if (result == null)
				result = new JSONObject().put("message", "Mạng không ổn định, vui lòng thử lại sau");
		} catch (JSONException e) {
		}
		if (result.optInt("e", -1) < 0 || result.optString("zacTranxID").length() == 0) {
			owner.onPaymentComplete(result);
			return;
		}
		SharedPreferences.Editor editor = owner.owner.getSharedPreferences("zacPref", 0).edit();
		editor.putString("zacTranxID", result.optString("zacTranxID"));
		editor.putString("statusUrl", result.optString("statusUrl"));
		editor.putString("from", result.optString("from"));
		editor.commit();
		onAccepted(result);
	}

	void onAccepted(JSONObject result) {
		GetStatusTask task = new GetStatusTask();
		task.owner = owner;
		task.zacTranxID = result.optString("zacTranxID");
		task.statusUrl = result.optString("statusUrl");
		task.from = result.optString("from");
		task.channel = channel;
		task.amount = result.optLong("amount");
		owner.executePaymentTask(task);
	}
}
