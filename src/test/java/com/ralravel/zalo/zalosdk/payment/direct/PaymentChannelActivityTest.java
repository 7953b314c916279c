package com.ralravel.zalo.zalosdk.payment.direct;

import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.await;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.idle;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.openGateway;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.payInfo;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.sign;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.startGameLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.resource.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ZaloPaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentChannelActivityTest {
	private ZaloPaymentServer server;
	private AppActivity game;
	private ZaloPaymentInfo info;
	private ActivityController<PaymentChannelActivity> channel;
	private final PaymentTestSupport.Recorder listener = new PaymentTestSupport.Recorder();
	private final List<ZaloPaymentWraper> results = listener.results;

	@Before
	public void setUp() throws Exception {
		server = new ZaloPaymentServer(0);
		game = startGameLoggedIn(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The game pays with only these gateway channels on; the gateway opens the one channel page, or zing card. */
	private PaymentChannelActivity openChannel(String... channelKeys) throws Exception {
		for (String key : ZaloPaymentServer.CHANNELS)
			server.setChannel(key, Arrays.asList(channelKeys).contains(key));
		info = payInfo(server, "tx-" + System.nanoTime(), "42", 0);
		info.mac = sign(server, info, "");
		ZaloPaymentService.Instance.pay(game, info, listener);
		Activity gateway = openGateway(game);
		if (channelKeys.length > 1 && gateway.findViewById(R.id.zalosdk_merge_card_ctl).getVisibility() != View.VISIBLE)
			gateway.findViewById(R.id.zalosdk_zingcard_ctl).performClick();
		channel = Robolectric.buildActivity(PaymentChannelActivity.class, shadowOf(gateway).getNextStartedActivity());
		return channel.setup().get();
	}

	private static void submitCard(Activity page, String serial, String pin) {
		((EditText) page.findViewById(R.id.zalosdk_card_serial_ctl)).setText(serial);
		((EditText) page.findViewById(R.id.zalosdk_card_password_ctl)).setText(pin);
		page.findViewById(R.id.toggleButton1).performClick();
	}

	private String awaitCard() throws Exception {
		return await(() -> server.cards.isEmpty() ? null : server.cards.keySet().iterator().next());
	}

	private ZaloPaymentWraper awaitResult(final List<ZaloPaymentWraper> list) throws Exception {
		return await(() -> list.isEmpty() ? null : list.get(0));
	}

	@Test
	public void mergeCardPaidCompletesWithSuccessAndRecordsTheChannel() throws Exception {
		PaymentChannelActivity page = openChannel("zingcardChannel", "telcoChannel");
		assertEquals(View.GONE, page.findViewById(R.id.channel_back).getVisibility());
		submitCard(page, "SERIAL1", "PIN1");
		final String zac = awaitCard();
		assertEquals("100", server.cards.get(zac).get("channel"));
		server.markPaid(zac);

		ZaloPaymentWraper result = awaitResult(results);
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS, result.status);
		assertEquals(100, result.channel);
		assertEquals(info.appTranxID, result.appTranxID);
		assertTrue(page.isFinishing());
		assertEquals(100, page.getSharedPreferences("zacPref", 0).getInt("zalosdk_last_success_channel", 0));
		await(() -> server.completed.containsKey(zac) ? true : null);
		assertEquals(0, ZaloPaymentService.Instance.getTotalUncompletedTx(game));
	}

	@Test
	public void unpaidTelcoCardIsKeptAsProcessingAndTheRetryPageRechecksIt() throws Exception {
		PaymentChannelActivity page = openChannel("telcoChannel");
		ViewGroup providers = (ViewGroup) page.findViewById(R.id.zalosdk_providers);
		assertEquals(View.GONE, providers.findViewWithTag("ZIN").getVisibility());
		providers.findViewWithTag("TELCO_MOBI").performClick();
		submitCard(page, "SERIAL2", "PIN2");
		String zac = awaitCard();
		assertEquals("122", server.cards.get(zac).get("channel"));

		ZaloPaymentWraper result = awaitResult(results);
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_PROCESSING, result.status);
		assertEquals(1, ZaloPaymentService.Instance.getTotalUncompletedTx(game));

		server.markPaid(zac);
		final List<ZaloPaymentWraper> rechecked = new ArrayList<ZaloPaymentWraper>();
		ZaloPaymentService.Instance.processUncompletedTx(game, new ZaloTransactionListener() {
			public void onComplete(ZaloPaymentWraper wraper) {
				rechecked.add(wraper);
			}
		});
		Intent retry = shadowOf(game).getNextStartedActivity();
		assertEquals(R.layout.zalosdk_retry, retry.getIntExtra("channel", 0));
		Robolectric.buildActivity(PaymentChannelActivity.class, retry).setup();
		result = awaitResult(rechecked);
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS, result.status);
		assertEquals(122, result.channel);
		assertEquals(info.appTranxID, result.appTranxID);
		assertEquals(0, ZaloPaymentService.Instance.getTotalUncompletedTx(game));
	}

	@Test
	public void zingCardWithoutCodeIsNotSentAndAFailedOneReportsFailure() throws Exception {
		PaymentChannelActivity page = openChannel("zingcardChannel");
		submitCard(page, "", "PIN3");
		idle();
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.zalosdk_message_ctl);
		assertEquals("Vui lòng nhập số seri và mã thẻ", message.getText().toString());
		assertTrue(server.cards.isEmpty());

		submitCard(page, "SERIAL3", "PIN3");
		server.markFailed(awaitCard());
		ZaloPaymentWraper result = awaitResult(results);
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, result.status);
		assertEquals(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, result.code);
		assertEquals(0, ZaloPaymentService.Instance.getTotalUncompletedTx(game));
	}

	private ReviewActivity takePhoto(Intent cameraIntent) {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
		camera.findViewById(R.id.button_capture).performClick();
		Intent review = shadowOf(camera).getNextStartedActivity();
		assertEquals(ReviewActivity.class.getName(), review.getComponent().getClassName());
		assertEquals(100, review.getIntExtra("accType", 0));
		assertTrue(new File(review.getStringExtra("path")).exists());
		return Robolectric.buildActivity(ReviewActivity.class, review).setup().get();
	}

	@Test
	public void cardPhotoIsRetakenCancelledOrSubmittedWithTheCard() throws Exception {
		PaymentChannelActivity page = openChannel("zingcardChannel");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		page.findViewById(R.id.take_photo).performClick();
		Intent cameraIntent = shadowOf(page).getNextStartedActivity();

		ReviewActivity review = takePhoto(cameraIntent);
		String path = review.getIntent().getStringExtra("path");
		review.findViewById(R.id.button_ba).performClick();
		Intent retake = shadowOf(review).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), retake.getComponent().getClassName());
		assertTrue(retake.getBooleanExtra("retake", false));
		assertFalse(new File(path).exists());

		review = takePhoto(retake);
		path = review.getIntent().getStringExtra("path");
		review.findViewById(R.id.button_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(review).getResultCode());
		assertTrue(review.isFinishing());
		assertFalse(new File(path).exists());

		review = takePhoto(cameraIntent);
		review.findViewById(R.id.submit_ph).performClick();
		Intent back = shadowOf(review).getNextStartedActivity();
		channel.newIntent(back);
		assertEquals(View.VISIBLE, page.findViewById(R.id.card_photo).getVisibility());
		submitCard(page, "SERIAL4", "PIN4");
		String zac = awaitCard();
		assertNotNull(server.cards.get(zac).get("cardPhoto"));
		server.markFailed(zac);
		awaitResult(results);
	}

	@Test
	public void closedCameraAndReviewPagesStopFollowingTheDevice() throws Exception {
		PaymentChannelActivity page = openChannel("zingcardChannel");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		page.findViewById(R.id.take_photo).performClick();
		Intent cameraIntent = shadowOf(page).getNextStartedActivity();
		OrientationManager sensor = OrientationManager.getInstance(page);
		ActivityController<CameraActivity> closed = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup();
		closed.pause().stop().destroy();
		sensor.onOrientationChanged(0);
		sensor.onOrientationChanged(270);
		assertEquals(0f, closed.get().findViewById(R.id.button_capture).getRotation(), 0f);

		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup();
		camera.get().findViewById(R.id.button_capture).performClick();
		ActivityController<ReviewActivity> review = Robolectric.buildActivity(ReviewActivity.class,
				shadowOf(camera.get()).getNextStartedActivity()).setup();
		camera.pause().stop().destroy();
		sensor.onOrientationChanged(0);
		sensor.onOrientationChanged(270);
		View back = review.get().findViewById(R.id.button_ba);
		assertEquals(270f, back.getRotation(), 0f);
		review.get().findViewById(R.id.button_cancel).performClick();
		review.pause().stop().destroy();
		sensor.onOrientationChanged(0);
		assertEquals(270f, back.getRotation(), 0f);
	}

	@Test
	public void cardPageStopsOnABadSignatureKeepsTheUserOnNetworkErrorsAndGoesBack() throws Exception {
		PaymentChannelActivity page = openChannel("zingcardChannel", "atmChannel");
		assertEquals(View.VISIBLE, page.findViewById(R.id.channel_back).getVisibility());
		PaymentChannelActivity other = Robolectric.buildActivity(PaymentChannelActivity.class, page.getIntent()).setup().get();
		server.paymentKey = "not-the-app-key";
		submitCard(other, "SERIAL5", "PIN5");
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, awaitResult(results).status);
		assertTrue(other.isFinishing());
		assertTrue(server.transactions.isEmpty());

		server.stop();
		submitCard(page, "SERIAL6", "PIN6");
		String message = await(() -> {
			View v = ShadowDialog.getLatestDialog().findViewById(R.id.zalosdk_message_ctl);
			return v == null ? null : ((TextView) v).getText().toString();
		});
		assertEquals("Mạng không ổn định, vui lòng thử lại sau", message);
		assertEquals("", ((EditText) page.findViewById(R.id.zalosdk_card_serial_ctl)).getText().toString());
		assertFalse(page.isFinishing());
		assertEquals(1, results.size());

		page.findViewById(R.id.channel_back).performClick();
		Intent back = shadowOf(page).getNextStartedActivity();
		assertEquals(PaymentGatewayActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("fromPaymentChannel", false));
		assertTrue(page.isFinishing());
	}
}
