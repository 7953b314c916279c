package com.ralravel.zalo.zalosdk.payment.direct;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.javascript.AppActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.ZaloPaymentServer;

/** What the payment tests share: the game started on a payment server, payments, and waiting for the main looper. */
public class PaymentTestSupport {
	/** The app's info, whose meta-data the SDK reads. */
	public static ApplicationInfo appInfo() {
		Context ctx = RuntimeEnvironment.getApplication();
		return shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo;
	}

	/** Points the app's meta-data (appID, zalosdk_payment_url) at server and starts the game. */
	public static AppActivity startGame(ZaloPaymentServer server) {
		ApplicationInfo ai = appInfo();
		if (ai.metaData == null)
			ai.metaData = new Bundle();
		ai.metaData.putString("appID", server.appID);
		ai.metaData.putString("zalosdk_payment_url", server.getUrl());
		return Robolectric.buildActivity(AppActivity.class).setup().get();
	}

	/** startGame, with the app user "42" logged in with Zalo. */
	public static AppActivity startGameLoggedIn(ZaloPaymentServer server) {
		AppActivity game = startGame(server);
		ZaloSDK.Instance.submitAppUserData("42", "ZALO", "An", "", null);
		return game;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until value is not null, for 10 s at most. */
	public static <T> T await(Callable<T> value) throws Exception {
		return await("timed out", 10000, value);
	}

	public static <T> T await(String what, long millis, Callable<T> value) throws Exception {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
			idle();
			T t = value.call();
			if (t != null)
				return t;
		}
		throw new AssertionError(what);
	}

	/** The next intent from that starts activity; the others started before it are dropped. */
	public static Intent awaitStarted(Activity from, Class<?> activity) throws Exception {
		return await(activity.getSimpleName() + " not started", 10000, () -> {
			Intent intent = shadowOf(from).getNextStartedActivity();
			return intent != null && intent.getComponent().getClassName().equals(activity.getName()) ? intent : null;
		});
	}

	/** The gateway page that the game's payment starts. */
	public static PaymentGatewayActivity openGateway(AppActivity game) throws Exception {
		Intent intent = await(() -> shadowOf(game).getNextStartedActivity());
		return Robolectric.buildActivity(PaymentGatewayActivity.class, intent).setup().get();
	}

	/** The latest alert's message, or null while there is none. */
	public static String alertText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View message = dialog == null ? null : dialog.findViewById(R.id.zalosdk_message_ctl);
		return message == null ? null : ((TextView) message).getText().toString();
	}

	/** A payment for server's app; with a price, of one item "gem" at that price. */
	public static ZaloPaymentInfo payInfo(ZaloPaymentServer server, String appTranxID, String appUser, long price) {
		ZaloPaymentInfo info = new ZaloPaymentInfo();
		info.appID = Long.parseLong(server.appID);
		info.appTranxID = appTranxID;
		info.appTime = System.currentTimeMillis();
		info.appUser = appUser;
		if (price > 0) {
			ZaloPaymentItem item = new ZaloPaymentItem();
			item.itemID = "gem";
			item.itemName = "Gem";
			item.itemPrice = info.amount = price;
			item.itemQuantity = 1;
			info.items = Collections.singletonList(item);
		}
		return info;
	}

	/** The mac of info with the app's payment key; items is the text the items add, as "gem.Gem.20000.1". */
	public static String sign(ZaloPaymentServer server, ZaloPaymentInfo info, String items) {
		return HMACHelper.HMacHexStringEncode("HmacSHA256", server.paymentKey, "" + info.appID + info.appTranxID
				+ info.amount + items + info.appTime + info.description + info.embedData);
	}

	/** Keeps what a payment reports: its results, "cancel" for each cancel, and the SMS messages. */
	public static class Recorder implements ZaloPaymentListener {
		public final List<ZaloPaymentWraper> results = new ArrayList<ZaloPaymentWraper>();
		public final List<String> outcomes = new ArrayList<String>();
		public final List<String> smsSent = new ArrayList<String>();

		public void onComplete(ZaloPaymentWraper wraper) {
			results.add(wraper);
		}

		public void onCancel() {
			outcomes.add("cancel");
		}

		public void onSMSCallBack(String message) {
			smsSent.add(message);
		}
	}
}
