package com.ralravel.zalo.zalosdk.payment.direct;

public interface ZaloSMSPaymentListener {
	void onComplete(ZaloPaymentWraper paymentWraper);

	void onSMSTransactionTimeOut();
}
