package com.ralravel.zalo.zalosdk.payment.direct;

import android.util.Base64;

import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.json.JSONObject;

/**
 * Submits the card of the card page; an accepted card is then polled (GetStatusTask).
 */
class SubmitZingCardTask extends SubmitPaymentFormTask {

	SubmitZingCardTask() {
		path = "/zingcard";
		channel = StringResource.getChannel("ZING_CARD");
	}

	@Override
	public JSONObject execute() {
		MobileCardPaymentAdapter card = (MobileCardPaymentAdapter) owner;
		params.put("cardSerial", card.serial);
		params.put("cardPassword", card.pin);
		if (card.photoPath != null) {
			try {
				File file = new File(card.photoPath);
				byte[] bytes = new byte[(int) file.length()];
				FileInputStream in = new FileInputStream(file);
				try {
					in.read(bytes);
				} finally {
					in.close();
				}
				params.put("cardPhoto", Base64.encodeToString(bytes, Base64.NO_WRAP));
			} catch (IOException e) {
				Log.e(e);
			}
		}
		return super.execute();
	}
}
