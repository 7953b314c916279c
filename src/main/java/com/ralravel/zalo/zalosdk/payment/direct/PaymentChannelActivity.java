package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.ralravel.zalo.zalosdk.common.Transaction;
import com.ralravel.zalo.zalosdk.common.TransactionHelper;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDKApplication;
import com.ralravel.zalo.zalosdk.resource.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Hosts the page of the "channel" extra: a gateway channel (its view id) or the recheck of uncompleted
 * transactions (R.layout.zalosdk_retry).
 */
public class PaymentChannelActivity extends BaseActivity {
	public ZaloPaymentInfo info;
	public boolean forceOffForm;
	CommonPaymentAdapter adapter;

	/** The page of a gateway channel; null for a channel without one. */
	private CommonPaymentAdapter createAdapter(int channel, Bundle savedInstanceState) {
		if (channel == R.id.zalosdk_merge_card_ctl)
			return new MergeCardAdapter(this, savedInstanceState);
		if (channel == R.id.zalosdk_zingcard_ctl || channel == R.id.zalosdk_mobile_card_ctl)
			return new MobileCardPaymentAdapter(this, savedInstanceState);
		if (channel == R.id.zalosdk_atm_ctl)
			return new ATMBankCardInfoPaymentAdapter(this, savedInstanceState);
		if (channel == R.layout.zalosdk_sml_card_new)
			return new MBSmlCardPaymentAdapter(this, savedInstanceState);
		if (channel == R.id.zalosdk_google_wallet_ctl)
			return new GooglePaymentAdapter(this, savedInstanceState);
		if (channel == R.id.zalosdk_sms_ctl)
			return new SMSPaymentAdapter(this, savedInstanceState);
		if (channel == R.id.zalosdk_reddem_ctl)
			return new RedeemCodePaymentAdapter(this, savedInstanceState);
		if (channel == R.id.zalosdk_zing_coin_ctl)
			return new ZingXuPaymentAdapter(this, savedInstanceState);
		if (channel == R.id.zalosdk_credit_ctl)
			return new CreditCardPaymentAdapter(this, savedInstanceState);
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (ZaloSDKApplication.isConfigFullScreen())
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		Intent intent = getIntent();
		int channel = intent.getIntExtra("channel", 0);
		forceOffForm = intent.getBooleanExtra("forceOffForm", false);
		if (channel == R.layout.zalosdk_retry) {
			recheckUncompletedTx();
			return;
		}
		try {
			info = ZaloPaymentInfo.parse(intent.getStringExtra("payInfo"));
			adapter = createAdapter(channel, savedInstanceState);
		} catch (Exception e) {
		}
		if (adapter == null) {
			finish();
			ZaloPaymentService.Instance.getPaymentListner().onCancel();
			return;
		}
		adapter.createPage(savedInstanceState);
	}

	/** ReviewActivity hands back the reviewed card photo. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		String filePath = intent.getStringExtra("filePath");
		if (filePath != null && adapter instanceof MobileCardPaymentAdapter)
			((MobileCardPaymentAdapter) adapter).onPhotoReviewed(filePath, intent.getIntExtra("accType", 0));
	}

	@Override
	public void onBackPressed() {
		if (adapter != null)
			adapter.onBackCtl();
		else
			super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (ZaloPaymentService.Instance.handleActivityResult(requestCode, resultCode, data))
			return;
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (adapter instanceof GooglePaymentAdapter)
			ZaloPaymentService.Instance.destroyGooglePaymentResource();
		super.onDestroy();
	}

	/** Rechecks each kept transaction once, then hands every result to the transaction listener. */
	private void recheckUncompletedTx() {
		setContentView(R.layout.zalosdk_retry);
		final TransactionHelper helper = new TransactionHelper(this);
		final List<ZaloPaymentWraper> results = new ArrayList<ZaloPaymentWraper>();
		new CommonPaymentAdapter.PaymentHttpRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new CommonPaymentAdapter.PaymentTask() {
					@Override
					public JSONObject execute() {
						for (Transaction trans : helper.getUncompletedTransactions()) {
							int channel = 0;
							try {
								channel = Integer.parseInt(trans.channel);
							} catch (NumberFormatException e) {
							}
							results.add(CommonPaymentAdapter.toWraper(helper.recheck(trans), trans.appTranxID, channel,
									trans.amount));
						}
						return null;
					}

					@Override
					public void onCompleted(JSONObject result) {
						finish();
						for (ZaloPaymentWraper wraper : results)
							ZaloPaymentService.Instance.getTransactionListener().onComplete(wraper);
					}
				});
	}
}
