package com.ralravel.zalo.zalosdk.payment.direct;

import android.os.Bundle;
import android.view.View;

import com.ralravel.zalo.zalosdk.model.ViewFactory;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

/**
 * Zing Xu page: the config's form (Zing account and password) is submitted, then the payment is polled.
 */
class ZingXuPaymentAdapter extends CommonPaymentAdapter {

	public ZingXuPaymentAdapter(PaymentChannelActivity owner, Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_zingxu_page;
	}

	@Override
	public String getPageString() {
		return "zalosdk_zingcoin";
	}

	String getPath() {
		return "/zingxu";
	}

	int getChannel() {
		return StringResource.getChannel("ZING_XU");
	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		owner.findViewById(R.id.channel_back).setVisibility(owner.forceOffForm ? View.GONE : View.VISIBLE);
	}

	@Override
	protected PaymentTask getPaymentTask() {
		ViewFactory form = CommonXMLParser.getInstance(owner, getPageString()).getFactory();
		String error = form.validate(owner);
		if (error != null) {
			alertDlg.showAlert(error);
			return null;
		}
		SubmitPaymentFormTask task = new SubmitPaymentFormTask(this, getPath(), getChannel());
		task.params.putAll(form.getParams(owner));
		return task;
	}
}
