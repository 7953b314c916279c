package com.ralravel.zalo.zalosdk.payment.direct;

import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.awaitStarted;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.idle;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.payInfo;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.resource.GlobalData;
import com.ralravel.zalo.zalosdk.resource.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.ZaloPaymentServer;

@RunWith(RobolectricTestRunner.class)
public class PaymentGatewayActivityTest {
    private ZaloPaymentServer server;
    private AppActivity game;
    private ActivityController<PaymentGatewayActivity> controller;
    private final PaymentTestSupport.Recorder listener = new PaymentTestSupport.Recorder();
    private final List<String> outcomes = listener.outcomes;

    @Before
    public void setUp() throws Exception {
        server = new ZaloPaymentServer(0);
        game = startGame(server);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop();
        }
        GlobalData.isChooseAnotherChanelClicked = false;
        server.stop();
    }

    /** Pays amount through ZaloPaymentService and opens the gateway it starts. */
    private PaymentGatewayActivity open(long amount) throws Exception {
        ZaloPaymentService.Instance.pay(game, payInfo(server, "tx-" + amount, "u1", amount), (ZaloPaymentOption) null,
                listener);
        controller = Robolectric.buildActivity(PaymentGatewayActivity.class,
                awaitStarted(game, PaymentGatewayActivity.class)).setup();
        return controller.get();
    }

    private void onlyChannels(String... keys) {
        for (String key : ZaloPaymentServer.CHANNELS) {
            server.setChannel(key, false);
        }
        for (String key : keys) {
            server.setChannel(key, true);
        }
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAllowedChannelsInServerOrderWithLastSuccessFirst() throws Exception {
        onlyChannels("zingcardChannel", "atmChannel", "zingwalletChannel", "creditcardChannel");
        server.setAmountLimit("zingcardChannel", 1000, 5000);
        server.promotion.getJSONObject("atmChannel").put("text", "<b>-10%</b>");
        server.promotion.remove("creditcardChannel");
        server.paymentChannel = new JSONArray().put(new JSONObject().put("channel", "creditcardChannel"))
                .put(new JSONObject().put("channel", "atmChannel"))
                .put(new JSONObject().put("channel", "zingwalletChannel"));
        game.getSharedPreferences("zacPref", 0).edit().putInt("zalosdk_last_success_channel", 101).commit();

        PaymentGatewayActivity page = open(10000);
        ViewGroup list = (ViewGroup) page.findViewById(R.id.list_payment);
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(list.getChildAt(i).getId());
            }
        }
        assertEquals(Arrays.asList(R.id.zalosdk_zing_coin_ctl, R.id.zalosdk_credit_ctl, R.id.zalosdk_atm_ctl),
                shown);
        assertEquals("-10%", text(page, R.id.zalosdk_atm_promotion));
    }

    /** The channels shown by the gateway of a payment of amount, the channel order being keys. */
    private List<Integer> shown(long amount, String keys) throws Exception {
        server.paymentChannel = new JSONArray(keys);
        ViewGroup list = (ViewGroup) open(amount).findViewById(R.id.list_payment);
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.add(list.getChildAt(i).getId());
            }
        }
        return shown;
    }

    @Test
    public void lastTelcoChannelComesFirstAndHiddenChannelsAreNoTopChoice() throws Exception {
        onlyChannels("telcoChannel", "zingwalletChannel", "creditcardChannel");
        game.getSharedPreferences("zacPref", 0).edit().putInt("zalosdk_last_success_channel", 122).commit();
        assertEquals(Arrays.asList(R.id.zalosdk_mobile_card_ctl, R.id.zalosdk_zing_coin_ctl, R.id.zalosdk_credit_ctl),
                shown(10000, "[{channel:zingwalletChannel},{channel:creditcardChannel},{channel:telcoChannel}]"));
        controller.pause().stop();
        // telco is the second channel shown, so it stays there
        assertEquals(Arrays.asList(R.id.zalosdk_zing_coin_ctl, R.id.zalosdk_mobile_card_ctl, R.id.zalosdk_credit_ctl),
                shown(20000, "[{channel:atmChannel},{channel:zingwalletChannel},{channel:telcoChannel},"
                        + "{channel:creditcardChannel}]"));
    }

    @Test
    public void deviceIdRefusedEvenWithPhoneStatePermissionStillOpensTheGateway() throws Exception {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertEquals(View.VISIBLE, open(10000).findViewById(R.id.list_payment).getVisibility());
    }

    @Test
    public void giftCodeCountPutsRedeemFirst() throws Exception {
        onlyChannels("atmChannel", "redeemcodeChannel");
        server.addGiftCode(ZaloSDK.Instance.getZaloId(), "GC1", "10k", 10000, "2030-01-01");
        server.addGiftCode(ZaloSDK.Instance.getZaloId(), "GC2", "20k", 20000, "2030-01-01");
        PaymentGatewayActivity page = open(10000);
        TextView count = (TextView) page.findViewById(R.id.number_gift_code);
        for (long end = System.currentTimeMillis() + 10000; count.getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
        }
        assertEquals("2", count.getText().toString());
        assertEquals(R.id.zalosdk_reddem_ctl, ((ViewGroup) page.findViewById(R.id.list_payment)).getChildAt(0).getId());
    }

    @Test
    public void maintenanceViewWhenNoChannelIsOn() throws Exception {
        onlyChannels();
        PaymentGatewayActivity page = open(10000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.payment_maintance).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.list_payment).getVisibility());
        assertEquals("Hệ thống thanh toán đang bảo trì, bạn vui lòng quay lại sau", text(page, R.id.maintance_title));
    }

    @Test
    public void amountAlertWhenNoChannelFitsAndOkCancels() throws Exception {
        for (String key : ZaloPaymentServer.CHANNELS) {
            server.setAmountLimit(key, 20000, 500000);
        }
        PaymentGatewayActivity page = open(10000);
        assertEquals("Không có kênh thanh toán hỗ trợ số tiền này", text(page, R.id.zalosdk_message_ctl));
        page.findViewById(R.id.zalosdk_ok_ctl).performClick();
        assertEquals(Collections.singletonList("cancel"), outcomes);
        assertTrue(page.isFinishing());
    }

    @Test
    public void exitOrBackCancels() throws Exception {
        open(10000).findViewById(R.id.zalosdk_exit_ctl).performClick();
        assertTrue(controller.get().isFinishing());
        controller.pause().stop();
        open(20000).onBackPressed();
        assertEquals(Arrays.asList("cancel", "cancel"), outcomes);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void uncaughtExceptionShowsAnAlertThatCloses() throws Exception {
        PaymentGatewayActivity page = open(10000);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("boom");
            }
        });
        worker.start();
        worker.join();
        idle();
        View alert = ShadowDialog.getLatestDialog().findViewById(R.id.zalosdk_message_ctl);
        assertEquals("Có lỗi xảy ra, vui lòng thử lại sau", ((TextView) alert).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.zalosdk_ok_ctl).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void configHidingAnImageThatTheGatewayLacksStillSetsTheRest() throws Exception {
        String config = new String(server.configFiles.get("config.xml"), "UTF-8");
        server.configFiles.put("config.xml", config.replace("<TextView id=\"zalosdk_atm_name\">Thẻ ATM",
                "<ImageView id=\"frame_image\">0.png</ImageView><TextView id=\"zalosdk_atm_name\">ATM").getBytes("UTF-8"));
        assertEquals("ATM", text(open(10000), R.id.zalosdk_atm_name));
    }
}
