/*
 * Shows a single form for a Zing card and for mobile carrier cards. The provider the user last
 * tapped decides which submit task getPaymentTask builds, and the photo button is hidden when OCR
 * is switched off for Zing cards.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralravel.zalo.zalosdk.resource.R;

class MergeCardAdapter extends MobileCardPaymentAdapter {
	public MergeCardAdapter(PaymentChannelActivity owner,
			Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}

	/**
	 * 1 after a provider tagged "ZIN" is tapped and 2 after any other provider; it starts at 0,
	 * which also leads to the mobile-card task.
	 */
	int pageId;

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_merge_card_new;
	}

	@Override
	public String getPageString() {
		return "zalosdk_merge_card";
	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		super.initPage(savedInstanceState);
		if (info.ocrOffChannels != null
				&& info.ocrOffChannels
						.contains(ZaloPaymentInfo.OCROffChannel.ZING_CARD)) {

			take_photo.setVisibility(View.GONE);
			take_photo.setOnClickListener(null);

		}
	}

	@Override
	public void onClick(View v) {

		super.onClick(v);
		// The base class handles the click first; only clicks on groups whose first child is an
		// ImageView with a String tag change pageId.
		if (v instanceof ViewGroup) {
			ImageView iv = (ImageView) ((ViewGroup) v).getChildAt(0);
			if (((String) iv.getTag()).equals("ZIN")) {
				pageId = 1;

			} else {
				pageId = 2;
			}
		}
	}

	@Override
	protected PaymentTask getPaymentTask() {
		PaymentTask task = null;
		if (pageId == 1) {
			SubmitZingCardTask zingCardTask = new SubmitZingCardTask();
			zingCardTask.owner = this;
			task = zingCardTask;
		} else {
			SubmitMobileCardTask mobileCardTask = new SubmitMobileCardTask();
			// The tag of the selected carrier maps to the channel code that the mobile task
			// submits with.
			String telcoTag = currentMobileProvider.getTag().toString();
			mobileCardTask.channel = getChannelCode(telcoTag);
			mobileCardTask.owner = this;
			task = mobileCardTask;
		}
		return task;
	}
}
