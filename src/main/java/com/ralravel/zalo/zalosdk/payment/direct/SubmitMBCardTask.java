package com.ralravel.zalo.zalosdk.payment.direct;

import android.widget.TextView;

import com.ralravel.zalo.zalosdk.resource.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Submits the bank's OTP page: runs the page's submit script with the typed password and OTP; the page answers
 * through the bridge (onJsPaymentResult).
 */
class SubmitMBCardTask implements CommonPaymentAdapter.PaymentTask {
	MBSmlCardPaymentAdapter owner;

	@Override
	public JSONObject execute() {
		JSONObject form = new JSONObject();
		try {
			form.put("password", text(R.id.zalosdk_acc_password_ctl));
			form.put("otp", text(R.id.zalosdk_captchar_ctl));
		} catch (JSONException e) {
		}
		return form;
	}

	@Override
	public void onCompleted(JSONObject form) {
		owner.paymentBridge.runScript("javascript: {" + owner.submitScript + "("
				+ JSONObject.quote(form.toString()) + ") };");
	}

	private String text(int id) {
		TextView v = (TextView) owner.owner.findViewById(id);
		return v == null ? "" : v.getText().toString().trim();
	}
}
