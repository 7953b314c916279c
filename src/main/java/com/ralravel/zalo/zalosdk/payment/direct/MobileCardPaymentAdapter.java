package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.ralravel.zalo.zalosdk.common.BitmapHelper;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

/**
 * Card page: zing card, telco cards or both (merge), chosen by the gateway's channel.
 * A provider is a view tagged "ZIN" or a telco method name, its first child an ImageView with the same tag.
 */
class MobileCardPaymentAdapter extends CommonPaymentAdapter {
	View take_photo;
	View currentMobileProvider;
	String serial;
	String pin;
	String photoPath;

	public MobileCardPaymentAdapter(PaymentChannelActivity owner, Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_merge_card_new;
	}

	@Override
	public String getPageString() {
		return isZingPage() ? "zalosdk_activity_zing_card" : "zalosdk_activity_mobile_card";
	}

	private boolean isZingPage() {
		return owner.getIntent().getIntExtra("channel", 0) == R.id.zalosdk_zingcard_ctl;
	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		owner.findViewById(R.id.channel_back).setVisibility(owner.forceOffForm ? View.GONE : View.VISIBLE);
		boolean merge = owner.getIntent().getIntExtra("channel", 0) == R.id.zalosdk_merge_card_ctl;
		int lastChannel = owner.getSharedPreferences("zacPref", 0).getInt("zalosdk_last_success_card_channel", 0);
		ViewGroup providers = (ViewGroup) owner.findViewById(R.id.zalosdk_providers);
		View first = null;
		for (int i = 0; i < providers.getChildCount(); i++) {
			View provider = providers.getChildAt(i);
			String tag = (String) provider.getTag();
			boolean shown = merge || isZingPage() == "ZIN".equals(tag);
			provider.setVisibility(shown ? View.VISIBLE : View.GONE);
			if (!shown)
				continue;
			provider.setOnClickListener(this);
			if (first == null || getChannelCode(tag) == lastChannel)
				first = provider;
		}
		onClick(first);
		take_photo = owner.findViewById(R.id.take_photo);
		take_photo.setOnClickListener(this);
	}

	/** Channel code of a provider tag. */
	int getChannelCode(String telcoTag) {
		return StringResource.getChannel("ZIN".equals(telcoTag) ? "ZING_CARD" : telcoTag);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toggleButton1) {
			serial = ((EditText) owner.findViewById(R.id.zalosdk_card_serial_ctl)).getText().toString().trim();
			pin = ((EditText) owner.findViewById(R.id.zalosdk_card_password_ctl)).getText().toString().trim();
			if (photoPath == null && (TextUtils.isEmpty(serial) || TextUtils.isEmpty(pin))) {
				((ToggleButton) v).setChecked(false);
				alertDlg.showAlert("Vui lòng nhập số seri và mã thẻ");
				return;
			}
		}
		super.onClick(v);
		if (v == take_photo) {
			Intent intent = new Intent(owner, CameraActivity.class);
			intent.putExtra("accType", getChannelCode((String) currentMobileProvider.getTag()));
			owner.startActivity(intent);
		} else if (v instanceof ViewGroup) {
			if (currentMobileProvider != null)
				currentMobileProvider.setSelected(false);
			currentMobileProvider = v;
			v.setSelected(true);
		}
	}

	/** A reviewed card photo: goes with the card of its provider. */
	void onPhotoReviewed(String filePath, int accType) {
		ViewGroup providers = (ViewGroup) owner.findViewById(R.id.zalosdk_providers);
		for (int i = 0; i < providers.getChildCount(); i++) {
			View provider = providers.getChildAt(i);
			if (provider.getVisibility() == View.VISIBLE && getChannelCode((String) provider.getTag()) == accType)
				onClick(provider);
		}
		if (photoPath != null && !photoPath.equals(filePath))
			BitmapHelper.deleteFilePhoto(photoPath);
		photoPath = filePath;
		ImageView photo = (ImageView) owner.findViewById(R.id.card_photo);
		photo.setImageBitmap(BitmapFactory.decodeFile(filePath));
		photo.setVisibility(View.VISIBLE);
	}

	@Override
	protected PaymentTask getPaymentTask() {
		String tag = (String) currentMobileProvider.getTag();
		SubmitZingCardTask task = "ZIN".equals(tag) ? new SubmitZingCardTask() : new SubmitMobileCardTask();
		task.channel = getChannelCode(tag);
		task.owner = this;
		return task;
	}
}
