package org.cocos2dx.plugin;

import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.awaitStarted;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.idle;
import static com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentChannelActivity;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentGatewayActivity;
import com.ralravel.zalo.zalosdk.payment.direct.PaymentTestSupport;
import com.ralravel.zalo.zalosdk.resource.R;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import server.ZaloPaymentServer;

@RunWith(RobolectricTestRunner.class)
public class IAPZaloTest {
    private static final String CANCELLED = "plugin.IAPWrapper.onPayResult(\"IAPZalo\",2,\"User canceled!\")";
    private ZaloPaymentServer server;
    private AppActivity game;
    private IAPZalo iap;
    private ActivityController<PaymentGatewayActivity> gateway;

    @Before
    public void setUp() throws Exception {
        server = new ZaloPaymentServer(0);
        game = startGame(server);
        iap = (IAPZalo) game.plugins.get("IAPZalo");
        // the player logs in with Zalo: the Zalo app answers the game's login
        PackageInfo zaloApp = new PackageInfo();
        zaloApp.packageName = "com.ralravel.zalo";
        shadowOf(game.getPackageManager()).installPackage(zaloApp);
        ((UserZalo) game.plugins.get("UserZalo")).login();
        idle();
        ShadowActivity.IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra("uid", 42L).putExtra("display_name", "An").putExtra("code", "oauth-1"));
        idle();
        while (shadowOf(game).getNextStartedActivity() != null) {
        }
    }

    @After
    public void tearDown() {
        if (gateway != null) {
            gateway.pause().stop();
        }
        server.stop();
    }

    private static JSONObject payInfo() throws Exception {
        return new JSONObject().put("appTranxID", "tx-1").put("description", "100 gems").put("displayInfo", "Gems")
                .put("displayName", "Gem pack").put("embedData", "e1").put("appUser", "42").put("payType", "inapp")
                .put("items", new JSONArray()
                        .put(new JSONObject().put("itemID", "gem").put("itemName", "Gem").put("itemPrice", 1000)
                                .put("itemQuantity", 2))
                        .put(new JSONObject().put("itemID", "gold.1").put("itemName", "Gold").put("itemPrice", 500)
                                .put("itemQuantity", 3)));
    }

    /** The game's payForProduct call; extra is "paymentOption" or "methodType" and its value, or null. */
    private void pay(Object info, String extra, String value) {
        Hashtable<String, String> product = new Hashtable<String, String>();
        product.put("securityMode", "3");
        product.put("paymentKey", server.paymentKey);
        product.put("paymentInfo", info.toString());
        if (extra != null) {
            product.put(extra, value);
        }
        iap.payForProduct(product);
        idle();
    }

    private PaymentGatewayActivity openGateway(Intent intent) {
        gateway = Robolectric.buildActivity(PaymentGatewayActivity.class, intent).setup();
        return gateway.get();
    }

    private static String lastScript() {
        List<String> scripts = Cocos2dxJavascriptJavaBridge.getScripts();
        return scripts.isEmpty() ? null : scripts.get(scripts.size() - 1);
    }

    @Test
    public void payForProductWithItemsSignsTheSumAndOpensTheGateway() throws Exception {
        pay(payInfo(), null, null);
        Intent intent = awaitStarted(game, PaymentGatewayActivity.class);
        JSONObject sent = new JSONObject(intent.getStringExtra("payInfo"));
        assertEquals(2 * 1000 + 3 * 500, sent.getLong("amount"));
        Map<String, String> fields = new HashMap<String, String>();
        for (Iterator<String> keys = sent.keys(); keys.hasNext();) {
            String key = keys.next();
            fields.put(key, sent.get(key).toString());
        }
        assertTrue("server accepts the mac", server.macValid(fields));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(server.paymentKey));
        }

        PaymentGatewayActivity page = openGateway(intent);
        assertEquals("3.500 VNĐ", ((TextView) page.findViewById(R.id.payment_method_amount)).getText().toString());
        assertEquals("Demo Game", ((TextView) page.findViewById(R.id.zalosdk_bill_info_ctl)).getText().toString());
    }

    @Test
    public void paymentOptionHidesTheExcludedChannels() throws Exception {
        pay(payInfo(), "paymentOption", "{\"excludePaymentMethodTypes\":[\"ATM\",\"SMS\",\"ZING_XU\"]}");
        PaymentGatewayActivity page = openGateway(awaitStarted(game, PaymentGatewayActivity.class));
        page.findViewById(R.id.choose_another_channel).performClick();
        for (int id : new int[] { R.id.zalosdk_atm_ctl, R.id.zalosdk_sms_ctl, R.id.zalosdk_zing_coin_ctl }) {
            assertEquals(View.GONE, page.findViewById(id).getVisibility());
        }
        for (int id : new int[] { R.id.zalosdk_merge_card_ctl, R.id.zalosdk_google_wallet_ctl, R.id.zalosdk_credit_ctl,
                R.id.zalosdk_reddem_ctl }) {
            assertEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        }
    }

    @Test
    public void methodTypeOpensOnlyThatChannel() throws Exception {
        pay(payInfo(), "methodType", "1");
        PaymentGatewayActivity page = openGateway(awaitStarted(game, PaymentGatewayActivity.class));
        Intent channel = shadowOf(page).getNextStartedActivity();
        assertEquals(PaymentChannelActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(R.id.zalosdk_atm_ctl, channel.getIntExtra("channel", 0));
        assertTrue(channel.getBooleanExtra("forceOffForm", false));
        assertTrue(page.isFinishing());
    }

    @Test
    public void badPaymentShowsItsMessageAndCancels() throws Exception {
        Object[][] cases = {
                { payInfo().put("appUser", ""), game.getString(R.string.zalosdk_payment_missing_app_user) },
                { payInfo().put("appTranxID", "tx 1!"), "AppTranxID không hợp lệ" },
                { payInfo().put("items", new JSONArray()).put("amount", 5000),
                        "Amount với danh sách item không hợp lệ" },
                { payInfo().put("items", new JSONArray().put(new JSONObject().put("itemID", "gem!")
                        .put("itemName", "Gem").put("itemPrice", 10).put("itemQuantity", 1))), "ItemID không hợp lệ" },
                { "untracked", game.getString(R.string.zalosdk_tracking_missing_app_user) },
                { "no channel", game.getString(R.string.zalosdk_tracking_missing_login_channel) } };
        for (Object[] c : cases) {
            Cocos2dxJavascriptJavaBridge.getScripts().clear();
            if ("untracked".equals(c[0])) {
                ZingAnalyticsManager.getInstance().getStorage().setAppUser("");
            } else if ("no channel".equals(c[0])) {
                ZaloSDK.Instance.submitAppUserData("42", "", "zalo", "", null);
            }
            pay(c[0] instanceof JSONObject ? (JSONObject) c[0] : payInfo(), null, null);
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
            assertEquals(CANCELLED, lastScript());
            assertNull(shadowOf(game).getNextStartedActivity());
        }
    }

    @Test
    public void paymentRequestTheGameGotWrongCancels() throws Exception {
        JSONObject noDescription = payInfo();
        noDescription.remove("description");
        Object[][] cases = { { "{appTranxID", null, null }, { noDescription, null, null },
                { payInfo(), "paymentOption", "{\"includePaymentMethodType\":\"ATM\"}" }, { payInfo(), "methodType", "99" } };
        for (Object[] c : cases) {
            Cocos2dxJavascriptJavaBridge.getScripts().clear();
            pay(c[0], (String) c[1], (String) c[2]);
            assertEquals(CANCELLED, lastScript());
            assertNull(shadowOf(game).getNextStartedActivity());
        }
    }

    @Test
    public void maintenanceOtherErrorOrNoServerShowsAnAlertAndCancels() throws Exception {
        server.maintenance = true;
        assertEquals("Hệ thống đang bảo trì, bạn vui lòng thử lại sau", payAlert());
        server.maintenance = false;
        server.appID = "other";
        assertEquals("Có lỗi xảy ra, vui lòng thử lại sau", payAlert());
        server.stop();
        assertEquals("Mạng không ổn định, vui lòng thử lại sau", payAlert());
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /** Pays, and gives the alert shown, once the game has heard the cancel. */
    private String payAlert() throws Exception {
        ShadowDialog.reset();
        Cocos2dxJavascriptJavaBridge.getScripts().clear();
        pay(payInfo(), null, null);
        String alert = awaitAlert();
        assertEquals(CANCELLED, lastScript());
        return alert;
    }

    private static String awaitAlert() throws Exception {
        return PaymentTestSupport.await("no alert", 10000, PaymentTestSupport::alertText);
    }
}
