package com.ralravel.zalo.zalosdk.payment.direct;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralravel.zalo.zalosdk.common.DeviceHelper;
import com.ralravel.zalo.zalosdk.common.Utils;
import com.ralravel.zalo.zalosdk.core.http.HttpClientRequest;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the channel pages hosted by PaymentChannelActivity.
 */
public abstract class CommonPaymentAdapter implements View.OnClickListener {

	public interface PaymentTask {
		JSONObject execute();

		void onCompleted(JSONObject result);
	}

	public static class PaymentHttpRequest extends AsyncTask<PaymentTask, Void, JSONObject> {
		private PaymentTask task;

		@Override
		protected JSONObject doInBackground(PaymentTask... tasks) {
			task = tasks[0];
			try {
				return task.execute();
			} catch (Exception e) {
				Log.e(e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			task.onCompleted(result);
		}
	}

	public static PaymentProcessingDialog processingDlg;
	static Context appContext;

	public PaymentChannelActivity owner;
	public ZaloPaymentInfo info;
	protected PaymentAlertDialog alertDlg;
	protected Handler handler = new Handler(Looper.getMainLooper());
	protected TextView payment_method_name;
	protected ToggleButton toggleButton2;
	protected boolean shouldStop;
	protected boolean isSmlOTP;

	public CommonPaymentAdapter(PaymentChannelActivity owner, Bundle savedInstanceState) {
		this.owner = owner;
		this.info = owner.info;
		appContext = owner.getApplicationContext();
		alertDlg = new PaymentAlertDialog(owner);
		processingDlg = new PaymentProcessingDialog(owner);
	}

	protected abstract int getLayoutId();

	public abstract String getPageString();

	protected abstract void initPage(Bundle savedInstanceState);

	protected abstract PaymentTask getPaymentTask();

	/** Shows the page: its layout, the texts of the config and the page's own set-up. */
	void createPage(Bundle savedInstanceState) {
		owner.setContentView(getLayoutId());
		payment_method_name = (TextView) owner.findViewById(R.id.payment_method_name);
		toggleButton2 = (ToggleButton) owner.findViewById(R.id.toggleButton2);
		for (int id : new int[] { R.id.channel_back, R.id.zalosdk_exit_ctl, R.id.toggleButton1 }) {
			View v = owner.findViewById(id);
			if (v != null)
				v.setOnClickListener(this);
		}
		if (getPageString() != null) {
			try {
				CommonXMLParser.getInstance(owner, getPageString()).loadViewFromXml(owner);
			} catch (Exception e) {
				Log.e(e);
			}
		}
		initPage(savedInstanceState);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.channel_back) {
			onBackCtl();
		} else if (id == R.id.zalosdk_exit_ctl) {
			owner.finish();
			ZaloPaymentService.Instance.getPaymentListner().onCancel();
		} else if (id == R.id.toggleButton1) {
			((ToggleButton) v).setChecked(false);
			if (!isOnline()) {
				alertDlg.showAlert(StringResource.getString("zalosdk_no_internet"));
			} else {
				onPaymentStart();
			}
		}
	}

	/** Back: to the gateway, or out of the payment when this page is the only channel. */
	public void onBackCtl() {
		boolean canBack = owner.getSharedPreferences("zacPref", 0).getBoolean("step0_canBack", true);
		owner.finish();
		if (owner.forceOffForm || !canBack) {
			ZaloPaymentService.Instance.getPaymentListner().onCancel();
			return;
		}
		Intent intent = new Intent(owner, PaymentGatewayActivity.class);
		intent.putExtra("payInfo", owner.getIntent().getStringExtra("payInfo"));
		intent.putExtra("paymentOption", owner.getIntent().getStringExtra("paymentOption"));
		intent.putExtra("fromPaymentChannel", true);
		owner.startActivity(intent);
	}

	protected void onPaymentStart() {
		PaymentTask task = getPaymentTask();
		if (task == null)
			return;
		processingDlg.showView(PaymentProcessingDialog.Status.PROCESSING);
		executePaymentTask(task);
	}

	public void executePaymentTask(PaymentTask task) {
		new PaymentHttpRequest().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, task);
	}

	/**
	 * A result of the channel: one that should stop ends the payment and reaches the payment listener,
	 * any other shows its message so the user can try again.
	 */
	public void onPaymentComplete(final JSONObject result) {
		owner.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				processingDlg.hideView();
				if (result != null && !result.optBoolean("shouldStop", false)) {
					String message = result.optString("message", "");
					if (!TextUtils.isEmpty(message))
						alertDlg.showAlert(message);
					clearAllForm();
					return;
				}
				owner.finish();
				ZaloPaymentService.Instance.getPaymentListner().onComplete(
						toWraper(result, info.appTranxID, result == null ? 0 : result.optInt("channel"), info.amount));
			}
		});
	}

	/** The listener's view of a status answer: status > 0 paid, 0 or no answer processing, < 0 (or e < 0) failed. */
	static ZaloPaymentWraper toWraper(JSONObject result, String appTranxID, int channel, long amount) {
		if (result == null)
			return new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_NETWORK_TIMEOUT,
					ZaloPaymentStatus.ZAC_TRANXSTATUS_PROCESSING, amount, appTranxID, channel, null, null);
		int status = result.has("status") ? result.optInt("status") : (result.optInt("e", 0) < 0 ? -1 : 0);
		amount = result.optLong("amount", amount);
		if (status > 0)
			return new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS,
					ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS, amount, appTranxID, channel, null, null);
		if (status == 0)
			return new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_PROCESSING,
					ZaloPaymentStatus.ZAC_TRANXSTATUS_PROCESSING, amount, appTranxID, channel, null, null);
		return new ZaloPaymentWraper(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL,
				amount, appTranxID, channel, null, null);
	}

	/** Keeps the bank last paid with for the next payment; the card itself stays in memory only (GlobalData). */
	public void savePaymentInfo() {
		SharedPreferences.Editor editor = owner.getSharedPreferences("zacPref", 0).edit();
		if (!TextUtils.isEmpty(GlobalData.cardNumber)) {
			editor.putString("bankCode", GlobalData.bankCode);
		}
		editor.commit();
	}

	protected boolean isOnline() {
		return Utils.isOnline(owner);
	}

	protected void clearCaptchaForm() {
		View v = owner.findViewById(R.id.zalosdk_captchar_ctl);
		if (v instanceof EditText)
			((EditText) v).setText("");
	}

	protected void clearAllForm() {
		clearForm(owner.getWindow().getDecorView());
	}

	private void clearForm(View v) {
		if (v instanceof EditText) {
			((EditText) v).setText("");
		} else if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++)
				clearForm(group.getChildAt(i));
		}
	}

	/** A POST to the payment server with the payment's own fields. */
	HttpClientRequest newPaymentRequest(String url) {
		HttpClientRequest request = new HttpClientRequest(HttpClientRequest.Type.POST, url);
		request.addParams("appID", "" + info.appID);
		request.addParams("appTranxID", info.appTranxID);
		request.addParams("appTime", "" + info.appTime);
		request.addParams("appUser", info.appUser);
		request.addParams("amount", "" + info.amount);
		request.addParams("description", info.description);
		request.addParams("embedData", info.embedData);
		request.addParams("mac", info.mac);
		if (info.items != null) {
			JSONArray items = new JSONArray();
			try {
				for (ZaloPaymentItem item : info.items)
					items.put(new JSONObject().put("itemID", item.itemID).put("itemName", item.itemName)
							.put("itemPrice", item.itemPrice).put("itemQuantity", item.itemQuantity));
			} catch (JSONException e) {
			}
			request.addParams("items", items.toString());
		}
		request.addParams("UDID", DeviceHelper.getUDID(owner));
		request.addParams("version", ZaloSDK.Instance.getVersion());
		String code = ZaloSDK.Instance.getOAuthCode();
		if (!TextUtils.isEmpty(code))
			request.addParams("code", code);
		String zdId = ZaloSDK.Instance.getDeviceId();
		if (!TextUtils.isEmpty(zdId))
			request.addParams("zdId", zdId);
		return request;
	}
}
