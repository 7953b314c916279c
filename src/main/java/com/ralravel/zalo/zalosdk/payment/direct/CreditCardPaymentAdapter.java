package com.ralravel.zalo.zalosdk.payment.direct;

import android.os.Bundle;

import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

/**
 * Credit card page: the config's card form is submitted, then the payment is polled.
 */
class CreditCardPaymentAdapter extends ZingXuPaymentAdapter {

	public CreditCardPaymentAdapter(PaymentChannelActivity owner, Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_credit_page;
	}

	@Override
	public String getPageString() {
		return "zalosdk_credit_card";
	}

	@Override
	String getPath() {
		return "/creditcard";
	}

	@Override
	int getChannel() {
		return StringResource.getChannel("CREDIT_CARD");
	}
}
