package com.ralravel.zalo.zalosdk.payment.direct;

import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.payInfo;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.sign;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.common.TransactionSMS;
import com.ralravel.zalo.zalosdk.common.TransactionSMSDataSource;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowSmsManager;

import server.ZaloPaymentServer;

/** The SMS, redeem code, Zing Xu and credit card pages, opened by the gateway, and the SMS recheck. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPagesTest {
    private ZaloPaymentServer server;
    private AppActivity game;
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final PaymentTestSupport.Recorder listener = new PaymentTestSupport.Recorder();
    private final List<ZaloPaymentWraper> results = listener.results;
    private final List<String> smsSent = listener.smsSent;

    @Before
    public void setUp() throws Exception {
        server = new ZaloPaymentServer(0);
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // the service is one for the process: forget the SMS store of an earlier test's app
        for (String name : new String[] { "smsDataSource", "listTranxID", "tempTranxID" }) {
            Field field = ZaloPaymentService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(ZaloPaymentService.Instance, null);
        }
        game = startGame(server);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) {
            controller.pause().stop();
        }
        server.stop();
    }

    private static void await(String what, Callable<Boolean> done) throws Exception {
        PaymentTestSupport.await(what, 20000, () -> done.call() ? true : null);
    }

    /** Pays 20000 with only this channel on: the gateway opens the channel's page, appTranxID "tx-" + key. */
    private PaymentChannelActivity open(String key) throws Exception {
        for (String channel : ZaloPaymentServer.CHANNELS) {
            server.setChannel(channel, channel.equals(key));
        }
        ZaloPaymentInfo info = payInfo(server, "tx-" + key, "u1", 20000);
        info.mac = sign(server, info, "gem.Gem.20000.1");
        ZaloPaymentService.Instance.pay(game, info, (ZaloPaymentOption) null, listener);
        Intent started = PaymentTestSupport.await("gateway", 20000, () -> shadowOf(game).getNextStartedActivity());
        ActivityController<PaymentGatewayActivity> gateway = Robolectric.buildActivity(PaymentGatewayActivity.class,
                started).setup();
        opened.add(gateway);
        ActivityController<PaymentChannelActivity> page = Robolectric.buildActivity(PaymentChannelActivity.class,
                shadowOf(gateway.get()).getNextStartedActivity()).setup();
        opened.add(page);
        return page.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String awaitAlert() throws Exception {
        return PaymentTestSupport.await("alert", 20000, PaymentTestSupport::alertText);
    }

    /** Marks the transaction the page opens paid or failed, once the server has it. */
    private void awaitAndMark(String appTranxID, boolean paid) throws Exception {
        await("transaction " + appTranxID, () -> {
            try {
                if (paid) {
                    server.markPaid(appTranxID);
                } else {
                    server.markFailed(appTranxID);
                }
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
    }

    private void assertResult(ZaloPaymentResultCode code, int channel, String appTranxID) throws Exception {
        await("result", () -> !results.isEmpty());
        assertEquals(code, results.get(0).code);
        assertEquals(channel, results.get(0).channel);
        assertEquals(appTranxID, results.get(0).appTranxID);
    }

    @Test
    public void smsPageSendsTheSmsKeepsAndPollsItThenCompletes() throws Exception {
        server.smsServicePhones.put("8798");
        PaymentChannelActivity page = open("smsChannel");
        page.findViewById(R.id.toggleButton1).performClick();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        await("sms sent", () -> sms.getLastSentTextMessageParams() != null);
        String zacTranxID = server.forms.keySet().iterator().next();
        assertEquals("8798", sms.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("ZAC " + zacTranxID, sms.getLastSentTextMessageParams().getText());
        assertEquals(Collections.singletonList("tx-smsChannel"), smsSent);
        assertEquals(1, ZaloPaymentService.Instance.getTotalSMSTransactionProcessing());
        assertEquals(View.VISIBLE, page.findViewById(R.id.progress_loading_sms).getVisibility());

        server.markPaid(zacTranxID);
        assertResult(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, 160, "tx-smsChannel");
        assertTrue(page.isFinishing());
    }

    @Test
    public void smsRecheckReportsPaidFailedAndExpiredThenTimesOut() throws Exception {
        String url = server.getUrl() + "/smsstatus";
        String paid = server.openTransaction("sms-paid", 10000);
        String failed = server.openTransaction("sms-failed", 10000);
        String expired = server.openTransaction("sms-expired", 10000);
        new TransactionSMSDataSource(game).addTransactionSMS(
                new TransactionSMS("sms-expired", expired, "sms", url, System.currentTimeMillis() - 1));
        // kept from before a restart: counted before any other SMS call
        assertEquals(1, ZaloPaymentService.Instance.getTotalSMSTransactionProcessing());
        ZaloPaymentService.Instance.saveSMSTransaction(game, "sms-paid", paid, "sms", url);
        ZaloPaymentService.Instance.saveSMSTransaction(game, "sms-failed", failed, "sms", url);
        assertEquals(3, ZaloPaymentService.Instance.getTotalSMSTransactionProcessing());
        server.markPaid(paid);
        server.markFailed(failed);

        final Map<String, ZaloPaymentWraper> rechecked = new HashMap<String, ZaloPaymentWraper>();
        final int[] timeouts = new int[1];
        ZaloPaymentService.Instance.getSucessSMSTransaction(game, new ZaloSMSPaymentListener() {
            public void onComplete(ZaloPaymentWraper wraper) {
                assertEquals(0, timeouts[0]);
                rechecked.put(wraper.appTranxID, wraper);
            }

            public void onSMSTransactionTimeOut() {
                timeouts[0]++;
            }
        });
        await("time out", () -> timeouts[0] > 0);
        assertEquals(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, rechecked.get("sms-paid").code);
        assertEquals(10000, rechecked.get("sms-paid").amount);
        assertEquals(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, rechecked.get("sms-failed").code);
        assertEquals(ZaloPaymentResultCode.ZAC_RESULTCODE_SMS_TIMEOUT, rechecked.get("sms-expired").code);
        assertEquals(3, rechecked.size());
        assertEquals(0, ZaloPaymentService.Instance.getTotalSMSTransactionProcessing());
    }

    @Test
    public void repeatedRecheckReportsEachPaymentOnceAndTimesOutOnce() throws Exception {
        String url = server.getUrl() + "/smsstatus";
        for (String tx : new String[] { "sms-paid", "sms-open" }) {
            ZaloPaymentService.Instance.saveSMSTransaction(game, tx, server.openTransaction(tx, 10000), "sms", url);
        }
        ZaloPaymentService.Instance.saveSMSTransaction(game, "sms-none", "", "sms", url);
        server.markPaid("sms-paid");
        ZaloPaymentService.Instance.getSucessSMSTransaction(game, null);

        final List<String> reported = new ArrayList<String>();
        ZaloPaymentService.Instance.getSucessSMSTransaction(game, new ZaloSMSPaymentListener() {
            public void onComplete(ZaloPaymentWraper wraper) {
                reported.add(wraper.appTranxID);
            }

            public void onSMSTransactionTimeOut() {
                reported.add("time out");
            }
        });
        await("time out", () -> reported.contains("time out"));
        assertEquals(Arrays.asList("sms-paid", "time out"), reported);
        assertEquals(1, ZaloPaymentService.Instance.getTotalSMSTransactionProcessing());
    }

    @Test
    public void redeemPageListsTheGiftCodesMarksTheClickedOneAndRedeemsIt() throws Exception {
        long uid = ZaloSDK.Instance.getZaloId();
        server.addGiftCode(uid, "GIFT-ANY", "Tết", 0, "31/12/2030");
        server.addGiftCode(uid, "GIFT-50K", "", 50000, "01/06/2030");
        PaymentChannelActivity page = open("redeemcodeChannel");
        ListView list = (ListView) page.findViewById(R.id.gift_code_list);
        await("codes listed", () -> list.getAdapter().getCount() == 2);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Tết", text(first, R.id.gift_code_title));
        assertEquals("GIFT-ANY", text(first, R.id.gift_code));
        assertEquals(View.GONE, first.findViewById(R.id.gift_code_amount).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.gift_code_title).getVisibility());
        assertEquals("50.000 VNĐ", text(second, R.id.gift_code_amount));
        assertEquals("đến 01/06/2030", text(second, R.id.gift_code_expiredDate));

        list.performItemClick(second, 1, 1);
        assertEquals(Color.parseColor("#fffebe"), background(list.getAdapter().getView(1, null, list)));
        assertEquals(Color.WHITE, background(list.getAdapter().getView(0, null, list)));
        page.findViewById(R.id.toggleButton1).performClick();
        assertResult(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, 200, "tx-redeemcodeChannel");
        assertEquals("GIFT-ANY", server.giftCodes.get("" + uid).getJSONObject(0).getString("code"));
        assertEquals(1, server.giftCodes.get("" + uid).length());
    }

    private static int background(View row) {
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void zingXuAndCreditCardPagesSubmitTheirFormAndPollTheStatus() throws Exception {
        PaymentChannelActivity page = open("zingwalletChannel");
        ((EditText) page.findViewById(R.id.zalosdk_zingxu_account_ctl)).setText("player1");
        ((EditText) page.findViewById(R.id.zalosdk_zingxu_password_ctl)).setText("secret");
        page.findViewById(R.id.toggleButton1).performClick();
        awaitAndMark("tx-zingwalletChannel", true);
        assertResult(ZaloPaymentResultCode.ZAC_RESULTCODE_SUCCESS, 101, "tx-zingwalletChannel");
        assertEquals("player1", server.forms.values().iterator().next().get("zingID"));

        results.clear();
        page = open("creditcardChannel");
        ((EditText) page.findViewById(R.id.zalosdk_credit_number_ctl)).setText("4111111111111111");
        ((EditText) page.findViewById(R.id.zalosdk_credit_expire_ctl)).setText("12/30");
        ((EditText) page.findViewById(R.id.zalosdk_credit_cvv_ctl)).setText("123");
        page.findViewById(R.id.toggleButton1).performClick();
        awaitAndMark("tx-creditcardChannel", false);
        assertResult(ZaloPaymentResultCode.ZAC_RESULTCODE_FAIL, 191, "tx-creditcardChannel");
    }

    @Test
    public void rejectedFormsShowTheirMessageAndStayOnThePage() throws Exception {
        // the config's rule for the card number stops the submit
        PaymentChannelActivity page = open("creditcardChannel");
        ((EditText) page.findViewById(R.id.zalosdk_credit_number_ctl)).setText("4111");
        ((EditText) page.findViewById(R.id.zalosdk_credit_expire_ctl)).setText("12/30");
        ((EditText) page.findViewById(R.id.zalosdk_credit_cvv_ctl)).setText("123");
        page.findViewById(R.id.toggleButton1).performClick();
        assertEquals("Số thẻ không hợp lệ", awaitAlert());

        // a gift code used up since it was listed: the server's refusal is shown
        server.addGiftCode(ZaloSDK.Instance.getZaloId(), "GIFT-1", "", 0, "31/12/2030");
        page = open("redeemcodeChannel");
        ListView list = (ListView) page.findViewById(R.id.gift_code_list);
        await("codes listed", () -> list.getAdapter().getCount() == 1);
        server.giftCodes.clear();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowDialog.reset();
        page.findViewById(R.id.toggleButton1).performClick();
        assertEquals("Mã quà tặng không hợp lệ", awaitAlert());
        assertFalse(page.isFinishing());
        assertTrue(results.isEmpty());
        assertTrue(server.forms.isEmpty());
    }
}
