package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.SharedPreferences;
import android.util.Base64;

import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits the card of the card page; an accepted card is then polled (GetStatusTask).
 */
class SubmitZingCardTask implements CommonPaymentAdapter.PaymentTask {
	MobileCardPaymentAdapter owner;
	int channel = StringResource.getChannel("ZING_CARD");

	String getPath() {
		return "/zingcard";
	}

	@Override
	public JSONObject execute() {
		HttpClientRequest request = owner.newPaymentRequest(GetPaymentInfoTask.getServerUrl(owner.owner) + getPath());
		request.addParams("channel", "" + channel);
		request.addParams("cardSerial", owner.serial);
		request.addParams("cardPassword", owner.pin);
		if (owner.photoPath != null) {
			try {
				File file = new File(owner.photoPath);
				byte[] bytes = new byte[(int) file.length()];
				FileInputStream in = new FileInputStream(file);
				in.read(bytes);
				in.close();
				request.addParams("cardPhoto", Base64.encodeToString(bytes, Base64.NO_WRAP));
			} catch (IOException e) {
				Log.e(e);
			}
		}
		return request.getJSON();
	}

	@Override
	public void onCompleted(JSONObject result) {
		try {
			if (result == null)
				result = new JSONObject().put("message", "Mạng không ổn định, vui lòng thử lại sau");
			if (result.optInt("e", -1) < 0 || result.optString("zacTranxID").length() == 0) {
				owner.onPaymentComplete(result);
				return;
			}
		} catch (JSONException e) {
		}
		SharedPreferences.Editor editor = owner.owner.getSharedPreferences("zacPref", 0).edit();
		editor.putString("zacTranxID", result.optString("zacTranxID"));
		editor.putString("statusUrl", result.optString("statusUrl"));
		editor.putString("from", result.optString("from"));
		editor.commit();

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
