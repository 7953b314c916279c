package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.resource.R;

/** A message with one OK button. */
public class PaymentAlertDialog {
	public interface OnOkListener {
		void onOK();
	}

	private final Context context;
	private String title;
	private String okButtonTitle;
	private OnOkListener onOkListener;
	private Dialog dialog;

	public PaymentAlertDialog(Context context) {
		this.context = context;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setOkButtonTitle(String okButtonTitle) {
		this.okButtonTitle = okButtonTitle;
	}

	public void setOnOkListener(OnOkListener listener) {
		this.onOkListener = listener;
	}

	public void showAlert(String message) {
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		final Dialog dlg = new Dialog(context);
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.zalosdk_activity_alert);
		dlg.setCancelable(false);
		TextView titleView = (TextView) dlg.findViewById(R.id.zalosdk_title_ctl);
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		titleView.setText(title);
		((TextView) dlg.findViewById(R.id.zalosdk_message_ctl)).setText(message);
		TextView ok = (TextView) dlg.findViewById(R.id.zalosdk_ok_ctl);
		if (!TextUtils.isEmpty(okButtonTitle)) {
			ok.setText(okButtonTitle);
		}
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if (onOkListener != null) {
					onOkListener.onOK();
				}
			}
		});
		dialog = dlg;
		dlg.show();
	}
}
