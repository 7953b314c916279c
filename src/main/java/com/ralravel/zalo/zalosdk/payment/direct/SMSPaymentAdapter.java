package com.ralravel.zalo.zalosdk.payment.direct;

import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.View;

import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SMS page: the payment server gives the SMS of the transaction, which is sent to a service phone of the payment
 * info; the SMS transaction is kept for the later recheck and polled (GetStatusTaskSMS).
 */
class SMSPaymentAdapter extends CommonPaymentAdapter {
	final int channel = StringResource.getChannel("SMS");
	String servicePhone;

	public SMSPaymentAdapter(PaymentChannelActivity owner, Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_sms_page;
	}

	@Override
	public String getPageString() {
		return "zalosdk_sms";
	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		owner.findViewById(R.id.channel_back).setVisibility(owner.forceOffForm ? View.GONE : View.VISIBLE);
		try {
			servicePhone = new JSONArray(owner.getIntent().getStringExtra("smsServicePhones")).getString(0);
		} catch (Exception e) {
		}
	}

	@Override
	protected PaymentTask getPaymentTask() {
		if (servicePhone == null) {
			alertDlg.showAlert("Kênh SMS tạm thời không hỗ trợ, vui lòng chọn kênh khác");
			return null;
		}
		SubmitPaymentFormTask task = new SubmitPaymentFormTask(this, "/sms", channel) {
			@Override
			void onAccepted(JSONObject result) {
				sendSMS(result);
			}
		};
		task.params.put("servicePhone", servicePhone);
		return task;
	}

	private void sendSMS(JSONObject result) {
		SmsManager.getDefault().sendTextMessage(servicePhone, null, result.optString("smsContent"), null, null);
		String zacTranxID = result.optString("zacTranxID");
		String from = result.optString("from");
		ZaloPaymentService.Instance.saveSMSTransaction(owner, info.appTranxID, zacTranxID, from,
				result.optString("smsStatusUrl"));
		processingDlg.hideView();
		owner.findViewById(R.id.progress_loading_sms).setVisibility(View.VISIBLE);
		ZaloPaymentService.Instance.getPaymentListner().onSMSCallBack(info.appTranxID);

		GetStatusTaskSMS task = new GetStatusTaskSMS();
		task.owner = this;
		task.zacTranxID = zacTranxID;
		task.from = from;
		task.channel = channel;
		task.amount = result.optLong("amount");
		task.statusUrl = result.optString("statusUrl");
		executePaymentTask(task);
	}
}
