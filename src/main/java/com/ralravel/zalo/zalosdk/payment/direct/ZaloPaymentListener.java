package com.ralravel.zalo.zalosdk.payment.direct;

public interface ZaloPaymentListener {
	void onComplete(ZaloPaymentWraper wraper);

	void onCancel();

	void onSMSCallBack(String message);
}
