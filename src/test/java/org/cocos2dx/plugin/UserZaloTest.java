package org.cocos2dx.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import server.ZaloGraphServer;

@RunWith(RobolectricTestRunner.class)
public class UserZaloTest {
    private static final String FRIEND_EVENT = "plugin.PluginWrapper.onEvent(\"ZaloFriendList\",";
    private ZaloGraphServer server;
    private AppActivity game;
    private UserZalo zalo;

    @Before
    public void setUp() throws Exception {
        server = new ZaloGraphServer(0);
        Context ctx = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = shadowOf(ctx.getPackageManager())
                .getInternalMutablePackageInfo(ctx.getPackageName()).applicationInfo;
        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        ai.metaData.putString("zalosdk_graph_url", server.getFriendsUrl());
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        zalo = (UserZalo) game.plugins.get("UserZalo");
    }

    @After
    public void tearDown() {
        System.clearProperty("test.zalo.oauth");
        server.stop();
    }

    private void installZalo() {
        PackageInfo zaloApp = new PackageInfo();
        zaloApp.packageName = "com.ralravel.zalo";
        shadowOf(game.getPackageManager()).installPackage(zaloApp);
    }

    /** The game calls login(); the Zalo app it started answers with this result. */
    private void loginAnsweredWith(int resultCode, Intent result) {
        zalo.login();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(64725, started.requestCode);
        shadowOf(game).receiveResult(started.intent, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void loginAs(long uid, String name, String code) {
        installZalo();
        loginAnsweredWith(Activity.RESULT_OK,
                new Intent().putExtra("uid", uid).putExtra("display_name", name).putExtra("code", code));
    }

    /** What reached the game's JavaScript from UserZalo. */
    private static List<String> scripts() {
        List<String> zalo = new ArrayList<String>();
        for (String s : Cocos2dxJavascriptJavaBridge.getScripts()) {
            if (s.startsWith("plugin.UserWrapper.onActionResult(\"UserZalo\"") || s.startsWith(FRIEND_EVENT)) {
                zalo.add(s);
            }
        }
        return zalo;
    }

    private static String loginResult(int status, String userId, String name, String code) throws Exception {
        String msg = new JSONObject().put("userId", userId).put("displayName", name).put("oauthCode", code).toString();
        return "plugin.UserWrapper.onActionResult(\"UserZalo\"," + status + "," + JSONObject.quote(msg) + ")";
    }

    private static String awaitScript(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String s : scripts()) {
                if (s.startsWith(prefix)) {
                    return s;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no script " + prefix);
    }

    @Test
    public void loginFromZaloAppAnswersUserAndSubmitsItLogoutEndsSession() throws Exception {
        // the game's start (ZaloWrapper.onCreate) already submitted an app user for payment validation
        assertEquals("0", ZingAnalyticsManager.getInstance().getStorage().getAppUser());
        assertEquals("gsn", ZaloSDK.Instance.getLoginChannel());

        loginAs(1234L, "Lan", "oc-1");
        assertEquals(1, scripts().size());
        assertEquals(loginResult(0, "1234", "Lan", "oc-1"), scripts().get(0));
        assertEquals("1234", ZingAnalyticsManager.getInstance().getStorage().getAppUser());
        assertEquals("ZALO", ZaloSDK.Instance.getLoginChannel());
        assertTrue(zalo.isLogined());

        zalo.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(zalo.isLoggedIn());
        assertEquals(0, ZaloSDK.Instance.getZaloId());
        assertEquals("", ZaloSDK.Instance.getOAuthCode());
        assertEquals("1234", ZingAnalyticsManager.getInstance().getStorage().getAppUser());
    }

    @Test
    public void loginAnswers3WithoutZaloApp1OnCancelOrError() throws Exception {
        zalo.login();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertEquals(loginResult(3, "", "", ""), scripts().get(0));

        installZalo();
        loginAnsweredWith(Activity.RESULT_CANCELED, null);
        assertEquals(loginResult(1, "", "", ""), scripts().get(1));

        // an OK result without a user is an error, answered once (not also as 3)
        loginAnsweredWith(Activity.RESULT_OK, new Intent().putExtra("error", -1001));
        assertEquals(3, scripts().size());
        assertEquals(loginResult(1, "", "", ""), scripts().get(2));
        assertEquals(0, ZaloSDK.Instance.getZaloId());
    }

    @Test
    public void friendListPageReachesGameAndMalformedRequestIsCaught() throws Exception {
        server.addFriend("oc-1", 11, "An");
        server.addFriend("oc-1", 12, "Binh");
        server.addFriend("oc-1", 13, "Chi");
        loginAs(1234L, "Lan", "oc-1");

        zalo.requestFriendList("{\"position\":1,\"count\":5}");
        String event = awaitScript(FRIEND_EVENT);
        JSONObject list = new JSONObject(event.substring(FRIEND_EVENT.length(), event.length() - 1));
        JSONArray friends = list.getJSONArray("data");
        assertEquals(2, friends.length());
        assertEquals("Binh", friends.getJSONObject(0).getString("name"));
        assertEquals("Chi", friends.getJSONObject(1).getString("name"));
        assertEquals(3, list.getJSONObject("summary").getInt("total_count"));

        int before = scripts().size();
        zalo.requestFriendList("{\"position\":0}");
        zalo.requestFriendList("not json");
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, scripts().size());
    }

    @Test
    public void sendMessagePostsAppSecretAndOauthCodeForAccessToken() throws Exception {
        server.addFriend("oc-1", 11, "An");
        loginAs(1234L, "Lan", "oc-1");
        routeZaloOAuthTo(server.getUrl());

        zalo.sendMessage("app-secret", "[11]");
        long end = System.currentTimeMillis() + 10000;
        while (server.getTokenRequests().isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Map<String, String> form = server.getTokenRequests().get(0);
        assertEquals("1234", form.get("app_id"));
        assertEquals("app-secret", form.get("app_secret"));
        assertEquals("oc-1", form.get("code"));
    }

    /**
     * UserZalo's access-token URL is a fixed https host: the JVM's https handler sends that host to the stand-in
     * while the property is set; every other https address keeps the default handler.
     */
    private static void routeZaloOAuthTo(String base) throws Exception {
        System.setProperty("test.zalo.oauth", base);
        final URL defaults = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return !"https".equals(protocol) ? null : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            String to = System.getProperty("test.zalo.oauth");
                            if (to != null && "oauth.zaloapp.com".equals(u.getHost())) {
                                return new URL(to + u.getFile()).openConnection();
                            }
                            return new URL(defaults, u.toString()).openConnection();
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier run in this JVM; it reads the property
        }
    }
}
