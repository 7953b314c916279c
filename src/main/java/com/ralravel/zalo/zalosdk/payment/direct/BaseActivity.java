package com.ralravel.zalo.zalosdk.payment.direct;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity {

	protected void Toast(String message, int duration) {
		Toast.makeText(this, message, duration).show();
	}
}
