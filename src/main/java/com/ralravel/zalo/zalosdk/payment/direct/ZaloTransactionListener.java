package com.ralravel.zalo.zalosdk.payment.direct;

public interface ZaloTransactionListener {
	/** Result of one rechecked uncompleted transaction. */
	void onComplete(ZaloPaymentWraper wraper);
}
