package com.ralravel.zalo.devicetrackingsdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ralravel.zalo.devicetrackingsdk.eventbus.UncaughtExceptionMessage;
import com.ralravel.zalo.zalosdk.core.eventbus.EventBus;
import com.ralravel.zalo.zalosdk.core.log.Log;

public class ZingAnalyticsManager {

	private static final ZingAnalyticsManager instance = new ZingAnalyticsManager();
	private Storage storage;

	public static ZingAnalyticsManager getInstance() {
		return instance;
	}

	public void init(Context context) {
		storage = new Storage(context.getApplicationContext());
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(Thread.getDefaultUncaughtExceptionHandler()));
		}
	}

	/** Posts an uncaught exception to the SDK's open screens; only the main thread's still ends the app. */
	static class ExceptionReporter implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler previous;

		ExceptionReporter(Thread.UncaughtExceptionHandler previous) {
			this.previous = previous;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			Log.e(e);
			EventBus.getDefault().post(new UncaughtExceptionMessage(e));
			if (previous != null && thread == Looper.getMainLooper().getThread()) {
				previous.uncaughtException(thread, e);
			}
		}
	}

	public Storage getStorage() {
		return storage;
	}

	/** The tracked game user, kept across launches. */
	public static class Storage {

		private static final String KEY_APP_USER = "appUser";
		private final SharedPreferences prefs;

		Storage(Context context) {
			prefs = context.getSharedPreferences("zalosdk_tracking", Context.MODE_PRIVATE);
		}

		public String getAppUser() {
			return prefs.getString(KEY_APP_USER, "");
		}

		public void setAppUser(String appUser) {
			prefs.edit().putString(KEY_APP_USER, appUser).commit();
		}
	}
}
