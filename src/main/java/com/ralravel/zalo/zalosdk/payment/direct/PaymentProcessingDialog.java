package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * The "processing" dialog of the channel pages; may be shown or hidden from any thread.
 */
public class PaymentProcessingDialog extends ProgressDialog {

	public enum Status {
		PROCESSING, ATMPROCESSING, OTPROCESSING
	}

	public volatile boolean isShow;
	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public PaymentProcessingDialog(Activity activity) {
		super(activity);
		this.activity = activity;
		setCancelable(false);
	}

	public void showView(final Status status) {
		isShow = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (status == Status.ATMPROCESSING)
					setMessage("Đang kết nối ngân hàng");
				else if (status == Status.OTPROCESSING)
					setMessage("Đang xác thực OTP");
				else
					setMessage("Đang xử lý giao dịch");
				if (!activity.isFinishing())
					show();
			}
		});
	}

	public void removeAllCallBack() {
		handler.removeCallbacksAndMessages(null);
	}

	public void hideView() {
		removeAllCallBack();
		hide();
	}

	@Override
	public void hide() {
		isShow = false;
		if (isShowing())
			dismiss();
	}
}
