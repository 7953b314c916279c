package com.ralravel.zalo.zalosdk.payment.direct;

import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.appInfo;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.await;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.openGateway;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.payInfo;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.sign;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.startGameLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.util.Base64;

import com.android.vending.billing.InAppBillingService;
import com.ralravel.zalo.zalosdk.common.TransactionGoogle;
import com.ralravel.zalo.zalosdk.common.TransactionGoogleDataSource;
import com.ralravel.zalo.zalosdk.googlebilling.IabHelper;

import java.security.KeyPairGenerator;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.ZaloPaymentServer;

/** The Google wallet page opened by the gateway: order, billing, purchase, receipt check and its retry. */
@RunWith(RobolectricTestRunner.class)
public class GooglePaymentTest {
	private final InAppBillingService play = InAppBillingService.Instance;
	private ZaloPaymentServer server;
	private AppActivity game;
	private ApplicationInfo app;
	private ZaloPaymentInfo info;
	private ActivityController<PaymentChannelActivity> channel;
	private final PaymentTestSupport.Recorder listener = new PaymentTestSupport.Recorder();
	private final List<ZaloPaymentWraper> results = listener.results;

	@Before
	public void setUp() throws Exception {
		server = new ZaloPaymentServer(0);
		game = startGameLoggedIn(server);
		app = appInfo();
		for (String key : ZaloPaymentServer.CHANNELS)
			server.setChannel(key, key.equals("googlewalletChannel"));
		for (String data : owned())
			play.consumePurchase(3, game.getPackageName(), new JSONObject(data).getString("purchaseToken"));
	}

	@After
	public void tearDown() {
		channel.destroy();
		server.stop();
	}

	/** The game pays for the Play item "point"; the gateway opens the only channel, the Google wallet page. */
	private void pay(String mac) throws Exception {
		info = payInfo(server, "tx-" + System.nanoTime(), "42", 0);
		info.skuID = "point";
		info.payType = "inapp";
		info.mac = mac != null ? mac : sign(server, info, "");
		ZaloPaymentService.Instance.pay(game, info, listener);
		channel = Robolectric.buildActivity(PaymentChannelActivity.class, shadowOf(openGateway(game)).getNextStartedActivity());
		channel.setup();
	}

	private ZaloPaymentWraper result() throws Exception {
		return await(() -> results.isEmpty() ? null : results.get(0));
	}

	private List<TransactionGoogle> kept() {
		return new TransactionGoogleDataSource(game).getListTransaction();
	}

	private List<String> owned() {
		return play.getPurchases(3, game.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	}

	private int status(String zac) throws Exception {
		return server.transactions.get(zac).getInt("status");
	}

	@Test
	public void paidPurchaseConsumesTheOwnedItemThenIsVerifiedCompletedAndReported() throws Exception {
		play.addOwnedItem(game.getPackageName(), "point");
		play.setPurchase("point");
		pay(null);

		ZaloPaymentWraper result = result();
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS, result.status);
		assertEquals(220, result.channel);
		assertEquals(info.appTranxID, result.appTranxID);
		String zac = server.googleOrders.keySet().iterator().next();
		assertEquals(1, status(zac));
		assertEquals(1, owned().size());
		assertEquals(zac, new JSONObject(new JSONObject(owned().get(0)).getString("developerPayload")).getString("zacTranxId"));
		JSONObject details = new JSONObject(await(() -> server.completed.get(zac)));
		assertEquals("22.000 ₫", details.getString("Price"));
		assertEquals("VND", details.getString("PriceCurrencyCode"));
		assertEquals("purchased", details.getString("PurchaseState"));
		assertTrue(kept().isEmpty());
		assertEquals(220, game.getSharedPreferences("zacPref", 0).getInt("zalosdk_last_success_channel", 0));
	}

	@Test
	public void unpaidPurchaseEndsWithFailure() throws Exception {
		pay(null);

		ZaloPaymentWraper result = result();
		assertEquals(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, result.code);
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, result.status);
		assertEquals(IabHelper.IABHELPER_USER_CANCELLED, result.result.getResponse());
		assertEquals(0, status(server.googleOrders.keySet().iterator().next()));
		assertTrue(kept().isEmpty());
	}

	@Test
	public void unverifiedReceiptStaysKeptUntilTheRetryVerifiesIt() throws Exception {
		play.setPurchase("point");
		// the server is out of reach once the order is open
		server.onGoogleOrder = () -> app.metaData.putString("zalosdk_payment_url", "http://127.0.0.1:1");
		pay(null);

		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_PROCESSING, result().status);
		String zac = server.googleOrders.keySet().iterator().next();
		assertEquals(0, status(zac));
		assertEquals(zac, kept().get(0).getZacTranxID());

		app.metaData.putString("zalosdk_payment_url", server.getUrl());
		ZaloPaymentService.retryGoogleInAppBilling(game);
		await(() -> kept().isEmpty() ? true : null);
		assertEquals(1, status(zac));
	}

	@Test
	public void rejectedOrderOrPurchaseNotSignedForTheAppKeyFails() throws Exception {
		pay("bad-mac");
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, result().status);
		assertTrue(server.googleOrders.isEmpty());

		channel.destroy();
		results.clear();
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		server.googleLicenceKey = Base64.encodeToString(gen.generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP);
		play.setPurchase("point");
		pay(null);
		ZaloPaymentWraper result = result();
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_FAIL, result.status);
		assertEquals(IabHelper.IABHELPER_VERIFICATION_FAILED, result.result.getResponse());
		assertEquals(0, status(server.googleOrders.keySet().iterator().next()));
		assertTrue(kept().isEmpty());
	}
}
