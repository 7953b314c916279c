/*
 * Runs the OTP step of a bank-card payment that happens inside a web page. It restores the
 * transaction state from the "zacPref" preferences and registers itself as the JavaScript
 * interface of a WebPaymentBridge. It then reacts to the JSON results the page posts back. A
 * result with pageId 2 shows the OTP form and its captcha, either as a base64 bitmap or as an
 * image URL rendered in a WebView. A pageId 3 result after an OTP page starts a single status poll
 * per transaction id. The OTP toggle, or the keyboard's Go or Enter key, submits a
 * SubmitMBCardTask, and error messages appear as alerts that may clear form fields.
 */
package com.ralravel.zalo.zalosdk.payment.direct;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralravel.zalo.zalosdk.common.BitmapHelper;
import com.ralravel.zalo.zalosdk.core.log.Log;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;
import com.ralravel.zalo.zalosdk.resource.StringResource;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class MBSmlCardPaymentAdapter extends CommonPaymentAdapter {
	String zacTranxID;
	String mac;
	String statusUrl;
	String from;
	String bankCode;
	String bankName;
	String otpImg;
	String otpimgsrc;
	int atmFlag;
	/**
	 * Static, so it is shared by every instance; it records the transaction ids whose status poll
	 * has already started, so a repeated pageId 3 result neither starts a second GetStatusTask nor
	 * hides the processing dialog.
	 */
	static Map<String, Integer> mapZacxId = new HashMap<String, Integer>();
	/**
	 * 2 means the OTP page; the value is loaded from preferences at init and overwritten by each
	 * page result.
	 */
	volatile int pageId = 0;
	WebPaymentBridge paymentBridge;
	boolean isOTPPage;
	boolean isVCBOTPPage;
	String submitScript;

	public MBSmlCardPaymentAdapter(PaymentChannelActivity owner,
			Bundle savedInstanceState) {
		super(owner, savedInstanceState);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.zalosdk_sml_card_new;
	}

	@Override
	public String getPageString() {
		return "zalosdk_mb_sml_card";
	}

	@Override
	protected void initPage(Bundle savedInstanceState) {
		owner.findViewById(R.id.channel_back).setVisibility(
				owner.forceOffForm ? View.GONE : View.VISIBLE);
		
		SharedPreferences prefs = owner.getSharedPreferences("zacPref", Context.MODE_PRIVATE);
		zacTranxID = prefs.getString("zacTranxID", "");

		mac = prefs.getString("mac", "");
		statusUrl = prefs.getString("statusUrl", "");
		from = prefs.getString("from", "");
		bankCode = prefs.getString("bankCode", "");
		bankName = prefs.getString("bankName", "");
		atmFlag = prefs.getInt("atmFlag", 1);
		otpImg = prefs.getString("optimg", "");
		otpimgsrc = prefs.getString("otpimgsrc", "");
		pageId = prefs.getInt("pageId", 0);
		submitScript = prefs.getString("submitScript", "znp_sml_submit_otp");
		payment_method_name.setText(bankName);

		EditText passwordField = (EditText) owner
				.findViewById(R.id.zalosdk_acc_password_ctl);
		passwordField.setTypeface(Typeface.DEFAULT);
		passwordField
				.setTransformationMethod(new PasswordTransformationMethod());

		// Takes over the bridge handed on through GlobalData and then clears the global, so no
		// later adapter picks up the same bridge; a new bridge is built only when none was handed
		// on.
		paymentBridge = GlobalData.paymentBridge;
		if(paymentBridge==null)
			paymentBridge = new WebPaymentBridge(owner.getApplicationContext());
		paymentBridge.setPaymentJsInteface(this);
		paymentBridge.shouldHandle = true;
		GlobalData.paymentBridge = null;

		// Restores the OTP form when the saved state shows the OTP step had already been reached.
		if (pageId == 2) {
			showOtpPage();
			initAccPage(otpImg, otpimgsrc);
		}
	}
	private void initAccPage(String otpImg, String otpimgsrc) {		
		// An empty value, or a "data:," URI with no payload, means there is no inline image, so
		// the captcha is loaded from otpimgsrc in a WebView; any other value is decoded as base64
		// into the ImageView.
		if (TextUtils.isEmpty(otpImg) || otpImg.startsWith("data:,")) {
			onCaptchaChanged(otpimgsrc);
		} else {
			onImageViewCaptchaChanged(otpImg);
		}
	}
	protected void showOtpPage() {
		isOTPPage = true;
		isVCBOTPPage = false;
		isSmlOTP = true;

		owner.findViewById(R.id.view_root).setVisibility(View.GONE);
		owner.findViewById(R.id.sml_vcb_login_ctl).setVisibility(View.VISIBLE);

		owner.findViewById(R.id.zalosdk_acc_name_ctl).setVisibility(View.GONE);
		owner.findViewById(R.id.row_captcha_container).setVisibility(View.GONE);
		owner.findViewById(R.id.sml_card_otp_ctl).setVisibility(View.VISIBLE);
		owner.findViewById(R.id.zalosdk_vcb_otp_ctl).setVisibility(View.GONE);

		owner.findViewById(R.id.otp_ok_ctl_container).setVisibility(
				View.VISIBLE);
		owner.findViewById(R.id.zalosdk_sml_login_ctl_container)
				.setVisibility(View.GONE);
		// Unchecks the toggle so that the next press turns it checked, because the listener below
		// only submits when the toggle is checked.
		if (toggleButton2 != null && toggleButton2.isShown()) {
			toggleButton2.setChecked(false);
		}
		toggleButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (!isOnline()) {
					alertDlg.showAlert(StringResource
							.getString("zalosdk_no_internet"));
				} else {
					ToggleButton toggle = (ToggleButton) v;
					if (toggle.isChecked()) {
						paymentBridge.shouldHandle = true;
						SubmitMBCardTask task = new SubmitMBCardTask();
						task.owner = MBSmlCardPaymentAdapter.this;
						processingDlg
								.showView(PaymentProcessingDialog.Status.OTPROCESSING);
						executePaymentTask(task);
					}
				}
			}
		});
		
		EditText otpET = (EditText)owner.findViewById(R.id.zalosdk_captchar_ctl);
		otpET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;

				// Treats the IME Go action and a hardware Enter key-down alike, by clicking the
				// toggle, so submitting from the keyboard goes through the same connectivity check
				// and task.
				if (actionId == EditorInfo.IME_ACTION_GO
						|| (event != null
								&& event.getAction() == KeyEvent.ACTION_DOWN && event
								.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

					toggleButton2.performClick();
					handled = true;

				}
				return handled;
			}
		});

	}
	/**
	 * Called from the page's JavaScript, which runs off the UI thread, so all view work is posted
	 * to runOnUiThread; malformed JSON is logged and dropped. Once a message result has set
	 * shouldStop, every later result is ignored.
	 */
	@JavascriptInterface
	public void onJsPaymentResult(String result) {
		try {
			final JSONObject obj = new JSONObject(result);
			Log.i(getClass().getName() + " onJsPaymentResult", obj.toString());
			if (shouldStop)
				return;

			owner.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Keeps the processing dialog visible once polling has begun for this
						// transaction.
						if (!mapZacxId.containsKey(zacTranxID))
							processingDlg.hideView();

						// A result without a pageId counts as 1, which matches no branch when
						// there is no message, so the screen stays as it is.
						pageId = obj.optInt("pageId", 1);// default return

						String message = obj.optString("message", "");
						String otpImg = obj.optString("otpimg", "");
						String otpimgsrc = obj.optString("otpimgsrc", "");
						if (TextUtils.isEmpty(message)) {

							if (pageId == 2) {
								showOtpPage();
								initAccPage(otpImg, otpimgsrc);
							} else if (pageId == 3
									&& (isOTPPage || isVCBOTPPage)) {
								// The map entry is written before the task starts, so a duplicate
								// pageId 3 result that arrives while polling is running is
								// skipped.
								if (!mapZacxId.containsKey(zacTranxID)) {
									Log.i(getClass().getName()
											+ " onJsPaymentResult", pageId + "");

									mapZacxId.put(zacTranxID, 3);
									// After 200 ms, shows PROCESSING only if no dialog is already
									// visible.
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (!processingDlg.isShow)
												processingDlg
														.showView(PaymentProcessingDialog.Status.PROCESSING);
										}
									}, 200);
									savePaymentInfo();
									GetStatusTask task = new GetStatusTask();
									task.owner = MBSmlCardPaymentAdapter.this;
									task.from = from;
									task.statusUrl = statusUrl;
									task.zacTranxID = zacTranxID;
									task.channel = StringResource
											.getChannel("ATM");
									// The amount is read from the stored "intputMoney" string,
									// which defaults to "0".
									task.amount = Long
											.parseLong(owner
													.getSharedPreferences("zacPref", Context.MODE_PRIVATE)
													.getString("intputMoney",
															"0"));
									executePaymentTask(task);
								}
							}

						} else {
							// The page decides whether later results are ignored after this
							// message.
							shouldStop = obj.optBoolean("shouldStop", false);
							alertDlg.showAlert(message);

							// On the OTP page, the captcha is refreshed, and depending on which of
							// two error phrases the message contains, either only the captcha
							// field or every field is cleared.
							if (pageId == 2) {
								initAccPage(otpImg, otpimgsrc);
								if (message.contains("sai chuỗi ký tự hiển thị")) {
									clearCaptchaForm();
								} else if (message.contains("sai mật khẩu tĩnh")) {
									clearAllForm();
								}
							} else if (pageId == 21) {
								clearAllForm();
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCaptchaChanged(String imgSrc) {
		if (!TextUtils.isEmpty(imgSrc)) {
			// The source is HTML-encoded, so quotes in the URL cannot break out of the src
			// attribute.
			StringBuilder sb = new StringBuilder();
			sb.append(
					"<!DOCTYPE html><html><head></head><body style='margin:0;padding:0'>")
					.append("<img src='").append(TextUtils.htmlEncode(imgSrc)).append("'")
					.append(" style='margin:0;padding:0;' width='120px' alt='' />")
					.append("</body>");

			WebView wv = (WebView) owner.findViewById(R.id.zalosdk_captchar_img_ctl);
			// Returning true consumes every touch, so the captcha view cannot be scrolled or
			// zoomed.
			wv.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			wv.setVisibility(View.VISIBLE);
			if (owner.findViewById(R.id.zalosdk_captchar_imgv) != null)
				owner.findViewById(R.id.zalosdk_captchar_imgv).setVisibility(
						View.GONE);

			WebSettings webSettings = wv.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setSupportZoom(false);
			webSettings.setBuiltInZoomControls(false);

			wv.setBackgroundColor(Color.TRANSPARENT);
			webSettings.setLoadWithOverviewMode(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// render the captcha with a software layer
				wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			// Relative image sources resolve against the bridge's page URL, because it is the base
			// URL here.
			wv.loadDataWithBaseURL(paymentBridge.getUrl(), sb.toString(),
					"text/html", null, null);
		}
	}

	/**
	 * Does nothing when the string is empty; otherwise BitmapHelper turns the base64 text into the
	 * bitmap.
	 */
	protected void onImageViewCaptchaChanged(String base64Img) {
		if (!TextUtils.isEmpty(base64Img)) {
			ImageView imgV = (ImageView) owner
					.findViewById(R.id.zalosdk_captchar_imgv);
			imgV.setImageBitmap(BitmapHelper.b64ToImage(base64Img));
			imgV.requestLayout();
		}
	}

	@Override
	protected PaymentTask getPaymentTask() {
		// Submission goes through the SubmitMBCardTask and GetStatusTask started above, not
		// through this hook.
		return null;
	}
}
