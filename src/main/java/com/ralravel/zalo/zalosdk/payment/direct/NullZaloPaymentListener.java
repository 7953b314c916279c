package com.ralravel.zalo.zalosdk.payment.direct;

class NullZaloPaymentListener implements ZaloPaymentListener {
	@Override
	public void onComplete(ZaloPaymentWraper wraper) {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onSMSCallBack(String message) {
	}
}
