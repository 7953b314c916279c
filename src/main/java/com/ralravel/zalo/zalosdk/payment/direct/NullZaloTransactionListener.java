package com.ralravel.zalo.zalosdk.payment.direct;

class NullZaloTransactionListener implements ZaloTransactionListener {
	@Override
	public void onComplete(ZaloPaymentWraper wraper) {
	}
}
