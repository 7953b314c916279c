package com.ralravel.zalo.zalosdk.payment.direct;

import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.await;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.idle;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.openGateway;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.payInfo;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.sign;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.startGameLoggedIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralravel.zalo.zalosdk.resource.CommonXMLParser;
import com.ralravel.zalo.zalosdk.resource.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ZaloPaymentServer;

/** The ATM page (job 10) and the bank OTP page (job 11); the bank's page is played by calls to its zac_wpb. */
@RunWith(RobolectricTestRunner.class)
public class ATMPaymentTest {
	private ZaloPaymentServer server;
	private AppActivity game;
	private final PaymentTestSupport.Recorder listener = new PaymentTestSupport.Recorder();
	private final List<ZaloPaymentWraper> results = listener.results;

	@Before
	public void setUp() throws Exception {
		server = new ZaloPaymentServer(0);
		for (String key : ZaloPaymentServer.CHANNELS)
			server.setChannel(key, key.equals("atmChannel"));
		game = startGameLoggedIn(server);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The game pays; the gateway, with ATM its only channel, opens the ATM page. */
	private PaymentChannelActivity openAtmPage() throws Exception {
		ZaloPaymentInfo info = payInfo(server, "atm-" + System.nanoTime(), "42", 20000);
		info.mac = sign(server, info, "gem.Gem.20000.1");
		ZaloPaymentService.Instance.pay(game, info, listener);
		return Robolectric.buildActivity(PaymentChannelActivity.class, shadowOf(openGateway(game)).getNextStartedActivity())
				.setup().get();
	}

	private static void type(android.app.Activity page, int id, String text) {
		((TextView) page.findViewById(id)).setText(text);
	}

	/** Picks the bank, types the card and submits it. */
	private void submitCard(PaymentChannelActivity page, int bank, String number) throws Exception {
		((ViewGroup) page.findViewById(R.id.zalosdk_bank_list)).getChildAt(bank).performClick();
		type(page, R.id.zalosdk_card_name_ctl, "NGUYEN VAN A");
		type(page, R.id.zalosdk_card_number_ctl, number);
		type(page, R.id.zalosdk_card_month_ctl, "12");
		type(page, R.id.zalosdk_card_year_ctl, "25");
		page.findViewById(R.id.toggleButton1).performClick();
	}

	/** The payment the server opened for the card. */
	private String awaitPayment() throws Exception {
		return await(() -> server.forms.isEmpty() ? null : server.forms.keySet().iterator().next());
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The bank's page reports to the SDK, on the WebView's bridge thread. */
	private static void page(WebView web, String json) throws Exception {
		Object js = shadowOf(web).getJavascriptInterface("zac_wpb");
		Method m = js.getClass().getMethod("onJsPaymentResult", String.class);
		m.setAccessible(true);
		Thread bridge = new Thread(() -> {
			try {
				m.invoke(js, json);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		});
		bridge.start();
		bridge.join();
		idle();
	}

	private static String alertText() {
		idle();
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.zalosdk_message_ctl)).getText().toString();
	}

	@Test
	public void cardWithoutBankOrWithBadNumberIsNotSent() throws Exception {
		PaymentChannelActivity page = openAtmPage();
		page.findViewById(R.id.toggleButton1).performClick();
		assertEquals("Vui lòng chọn ngân hàng", alertText());
		submitCard(page, 0, "12");
		assertEquals("Số thẻ không hợp lệ", alertText());
		assertTrue(server.forms.isEmpty());
	}

	@Test
	public void atmPageListsConfigBanksAndTheBankPageDrivesItsFormUntilPaid() throws Exception {
		String script = "javascript:(function(){\n// the card goes in\nwindow.step=2;\n})();";
		server.configFiles.put("js/atm.js", script.getBytes("UTF-8"));
		final PaymentChannelActivity page = openAtmPage();
		ViewGroup banks = (ViewGroup) page.findViewById(R.id.zalosdk_bank_list);
		assertEquals(2, banks.getChildCount());
		assertEquals("Vietcombank", ((TextView) banks.getChildAt(0)).getText().toString());
		assertEquals("MB Bank", ((TextView) banks.getChildAt(1)).getText().toString());

		submitCard(page, 0, "970400001111");
		String zac = awaitPayment();
		assertEquals("VCB", server.forms.get(zac).get("bankCode"));
		final ATMBankCardInfoPaymentAdapter atm = (ATMBankCardInfoPaymentAdapter) page.adapter;
		WebView web = (WebView) field(await(() -> atm.atmView), "webviewPayment");
		assertEquals(server.getUrl() + "/bank?zacTranxID=" + zac, shadowOf(web).getLastLoadedUrl());
		List<JsResult> answered = new ArrayList<JsResult>();
		shadowOf(web).getWebChromeClient().onJsConfirm(web, "", "?", new JsResult(answered::add));
		shadowOf(web).getWebChromeClient().onJsPrompt(web, "", "?", "", new JsPromptResult(answered::add));
		assertEquals(2, answered.size());

		page(web, "{type:1,message:'Đang chờ ngân hàng'}");
		assertEquals("Đang chờ ngân hàng", ShadowToast.getTextOfLatestToast());

		page(web, "{type:2,removeView:true,submitJSFunc:'znp_submit',elements:["
				+ "{type:1,id:'pin',hintText:'PIN',keyboardType:0,capitalizeType:0,inputType:1,position:1},"
				+ "{type:2,id:'otp',hintText:'OTP',keyboardType:0,capitalizeType:0,captchaImage:'',"
				+ "captchaImageLink:'" + server.getUrl() + "/logo.png',position:2},{type:5,btntext:'Xác nhận'}]}");
		ViewGroup form = (ViewGroup) page.findViewById(R.id.zalosdk_sml_card_container);
		((EditText) form.findViewWithTag("pin")).setText("1111");
		((EditText) form.findViewWithTag("otp")).setText("654321");
		ToggleButton command = (ToggleButton) page.findViewById(R.id.zalosdk_sml_login_ctl);
		assertEquals("Xác nhận", command.getText().toString());
		command.performClick();
		String submit = shadowOf(web).getLastLoadedUrl();
		assertTrue(submit, submit.startsWith("javascript: {znp_submit('{"));
		assertTrue(submit, submit.contains("\"pin\":\"1111\"") && submit.contains("\"otp\":\"654321\""));
		((EditText) form.findViewWithTag("pin")).setText("11'1");
		command.performClick();
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"pin\":\"11\\'1\""));

		page(web, "{type:4,data:'{\"step\":2}'}");
		page(web, "{type:3,script:'atm.js'}");
		assertEquals("javascript: {loadStoredData( '{\"step\":2}') };", shadowOf(web).getLastLoadedUrl());
		assertEquals(script, CommonXMLParser.getInstanceJavascript().loadJs("atm.js"));

		server.markPaid(zac);
		page(web, "{type:5}");
		ZaloPaymentWraper result = await(() -> results.isEmpty() ? null : results.get(0));
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_SUCCESS, result.status);
		assertEquals(181, result.channel);
		assertFalse(page.getSharedPreferences("zacPref", 0).contains("cardNumber"));
		assertEquals("970400001111", ((TextView) openAtmPage().findViewById(R.id.zalosdk_card_number_ctl)).getText().toString());
	}

	@Test
	public void otpBankOpensTheOtpPageWhoseSubmitShowsErrorsThenPollsStatus() throws Exception {
		PaymentChannelActivity page = openAtmPage();
		submitCard(page, 1, "970422223333");
		String zac = awaitPayment();
		final ATMBankCardInfoPaymentAdapter atm = (ATMBankCardInfoPaymentAdapter) page.adapter;
		final WebView web = (WebView) field(await(() -> atm.paymentBridge), "webView");
		assertEquals(server.getUrl() + "/bank?zacTranxID=" + zac, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		String init = await(() -> shadowOf(web).getLastLoadedUrl().contains("znp_init_atm") ? shadowOf(web).getLastLoadedUrl() : null);
		assertTrue(init, init.contains("\"MB\",\"NGUYEN VAN A\",\"970422223333\",\"12\",\"25\""));

		page(web, "{pageId:2,otpimg:'" + android.util.Base64.encodeToString(ZaloPaymentServer.PNG, 0) + "'}");
		Intent otpIntent = shadowOf(page).getNextStartedActivity();
		assertEquals(R.layout.zalosdk_sml_card_new, otpIntent.getIntExtra("channel", 0));
		PaymentChannelActivity otp = Robolectric.buildActivity(PaymentChannelActivity.class, otpIntent).setup().get();
		assertEquals(View.GONE, otp.findViewById(R.id.view_root).getVisibility());
		assertEquals(View.VISIBLE, otp.findViewById(R.id.sml_card_otp_ctl).getVisibility());
		assertSame(otp.adapter, shadowOf(web).getJavascriptInterface("zac_wpb"));

		type(otp, R.id.zalosdk_acc_password_ctl, "secret");
		type(otp, R.id.zalosdk_captchar_ctl, "111111");
		otp.findViewById(R.id.toggleButton2).performClick();
		String submit = await(() -> shadowOf(web).getLastLoadedUrl().contains("znp_sml_submit_otp") ? shadowOf(web).getLastLoadedUrl() : null);
		assertTrue(submit, submit.contains("111111") && submit.contains("secret"));

		page(web, "{pageId:2,message:'Bạn đã nhập sai chuỗi ký tự hiển thị'}");
		assertEquals("Bạn đã nhập sai chuỗi ký tự hiển thị", alertText());
		assertEquals("", ((TextView) otp.findViewById(R.id.zalosdk_captchar_ctl)).getText().toString());
		assertEquals("secret", ((TextView) otp.findViewById(R.id.zalosdk_acc_password_ctl)).getText().toString());
		assertTrue(results.isEmpty());

		page(web, "{pageId:3}");
		ZaloPaymentWraper result = await(() -> results.isEmpty() ? null : results.get(0));
		assertEquals(ZaloPaymentStatus.ZAC_TRANXSTATUS_PROCESSING, result.status);
		assertEquals(181, result.channel);
	}
}
