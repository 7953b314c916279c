package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.model.BankInfo;
import com.ralravel.zalo.zalosdk.payment.atm.ATMPaymentView;
import com.ralravel.zalo.zalosdk.payment.atm.CardInfo;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ATM page: the config's banks and the card; the card goes to the bank's page, shown by ATMPaymentView, or run
 * off screen (WebPaymentBridge) for banks with an OTP page.
 */
public class ATMBankCardInfoPaymentAdapter extends CommonPaymentAdapter {
	public static BankInfo bankInfo;
	private static final int[] CARD_FIELDS = { R.id.zalosdk_card_name_ctl, R.id.zalosdk_card_number_ctl,
			R.id.zalosdk_card_month_ctl, R.id.zalosdk_card_year_ctl };

	CardInfo cardInfo;
	ATMPaymentView atmView;
	WebPaymentBridge paymentBridge;
	private ViewGroup bankList;

	public ATMBankCardInfoPaymentAdapter(PaymentChannelActivity owner, Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_atm_card_info_new;
	}

	@Override
	public String getPageString() {
		return "zalosdk_atm_card_info";
	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		owner.findViewById(R.id.channel_back).setVisibility(owner.forceOffForm ? View.GONE : View.VISIBLE);
		CommonXMLParser.getInstance(owner, getPageString()).loadBankInfoFromXml();

		SharedPreferences prefs = owner.getSharedPreferences("zacPref", 0);
		String[] lastCard = { GlobalData.cardName, GlobalData.cardNumber, GlobalData.cardMonth, GlobalData.cardYear };
		for (int i = 0; i < CARD_FIELDS.length; i++)
			((TextView) owner.findViewById(CARD_FIELDS[i])).setText(lastCard[i]);
		String lastBank = prefs.getString("bankCode", "");
		String imgDir = prefs.getString("unzipFolder", "") + "/ConfigUnzip/img/";

		bankInfo = null;
		bankList = (ViewGroup) owner.findViewById(R.id.zalosdk_bank_list);
		for (BankInfo bank : StringResource.bankSupport) {
			TextView item = new TextView(owner);
			item.setText(bank.nameDisplay);
			item.setTag(bank);
			item.setPadding(10, 10, 10, 10);
			item.setBackgroundResource(R.drawable.zalosdk_bank_item);
			Bitmap icon = BitmapFactory.decodeFile(imgDir + bank.icon);
			if (icon != null)
				item.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(owner.getResources(), icon),
						null, null, null);
			item.setOnClickListener(this);
			bankList.addView(item);
			if (bank.bankCode.equals(lastBank))
				selectBank(item);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() instanceof BankInfo)
			selectBank(v);
		else
			super.onClick(v);
	}

	private void selectBank(View item) {
		for (int i = 0; i < bankList.getChildCount(); i++)
			bankList.getChildAt(i).setSelected(bankList.getChildAt(i) == item);
		bankInfo = (BankInfo) item.getTag();
	}

	@Override
	protected PaymentTask getPaymentTask() {
		String error = bankInfo == null ? "Vui lòng chọn ngân hàng"
				: CommonXMLParser.getInstance(owner, getPageString()).getFactory().validate(owner);
		if (error != null) {
			alertDlg.showAlert(error);
			return null;
		}
		String[] card = new String[CARD_FIELDS.length];
		for (int i = 0; i < card.length; i++) {
			card[i] = ((TextView) owner.findViewById(CARD_FIELDS[i])).getText().toString().trim();
			if (i >= 2 && card[i].length() == 0)
				card[i] = "0";
		}
		cardInfo = new CardInfo(bankInfo.bankCode, card[0], card[1], card[2], card[3]);
		SubmitPaymentFormTask task = new SubmitPaymentFormTask(this, "/atm", StringResource.getChannel("ATM")) {
			@Override
			void onAccepted(JSONObject result) {
				openBankPage(result);
			}
		};
		task.params.put("bankCode", cardInfo.getBankCode());
		return task;
	}

	/** The bank's page (run by the bridge) reports here until its OTP page comes. */
	@JavascriptInterface
	public void onJsPaymentResult(String result) {
		try {
			final JSONObject obj = new JSONObject(result);
			owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					processingDlg.hideView();
					String message = obj.optString("message", "");
					if (!TextUtils.isEmpty(message)) {
						alertDlg.showAlert(message);
					} else if (obj.optInt("pageId", 1) == 2) {
						owner.getSharedPreferences("zacPref", 0).edit().putInt("pageId", 2)
								.putString("optimg", obj.optString("otpimg", ""))
								.putString("otpimgsrc", obj.optString("otpimgsrc", "")).commit();
						GlobalData.paymentBridge = paymentBridge;
						Intent intent = new Intent(owner.getIntent());
						intent.putExtra("channel", R.layout.zalosdk_sml_card_new);
						owner.startActivity(intent);
						owner.finish();
					}
				}
			});
		} catch (JSONException e) {
			Log.e(e);
		}
	}

	/** The payment server opened the payment: the card goes to the bank's page that it names, with its start script. */
	void openBankPage(JSONObject result) {
		String payUrl = result.optString("payUrl");
		String script = result.optString("script");
		owner.getSharedPreferences("zacPref", 0).edit()
				.putString("payUrl", payUrl)
				.putString("submitScript", result.optString("submitScript", "znp_sml_submit_otp"))
				.putString("bankCode", bankInfo.bankCode)
				.putString("bankName", TextUtils.isEmpty(bankInfo.bankName) ? bankInfo.nameDisplay : bankInfo.bankName)
				.putString("intputMoney", "" + info.amount)
				.putInt("pageId", 0).commit();
		GlobalData.bankCode = cardInfo.getBankCode();
		GlobalData.cardName = cardInfo.getCardName();
		GlobalData.cardNumber = cardInfo.getCardNumber();
		GlobalData.cardMonth = cardInfo.getCardMonth();
		GlobalData.cardYear = cardInfo.getCardYear();
		if (bankInfo.isPayWeb == 1) {
			atmView = new ATMPaymentView(owner, payUrl, cardInfo, script, this);
		} else {
			processingDlg.showView(PaymentProcessingDialog.Status.ATMPROCESSING);
			paymentBridge = new WebPaymentBridge(owner.getApplicationContext());
			paymentBridge.setPaymentJsInteface(this);
			paymentBridge.loadPage(payUrl, script, cardInfo);
		}
	}
}
