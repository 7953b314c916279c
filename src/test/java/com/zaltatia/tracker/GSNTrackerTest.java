package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cocos2dx.javascript.AppActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());
    private TrackerServer server;
    private SharedPreferences prefs;
    private ActivityController<AppActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = new TrackerServer(0);
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (ai.metaData == null) {
            ai.metaData = new Bundle();
        }
        ai.metaData.putString("gsnTrackerTestUrl", server.getRequestUrl());
        ai.metaData.putString("gsnTrackerDebugTestUrl", server.getDebugUrl());
        // the tracker's requests run at once, their answers on the next idle
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        Activity game = controller.get();
        prefs = game.getPreferences(Context.MODE_PRIVATE);
        GSNTracker.initTracker(game);
        GSNTracker.setTestSDK(true);
        // names with spaces and accents go into every request URL and signature
        GSNTracker.setAppInfo("Bida Việt", "1.0 beta");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Handles the answers, then gives the requests of a type; every request must carry the right signature. */
    private List<Map<String, String>> sent(String type) {
        looper.idle();
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (TrackerServer.Request r : server.getRequests()) {
            assertTrue("signature of " + r.params, r.signatureOk);
            if (type.equals(r.params.get("actiontype"))) {
                found.add(r.params);
            }
        }
        return found;
    }

    @Test
    public void sendTrackingSendsInstallThenActiveAndClearCacheInTestModeForgetsFirstOpen() {
        GSNTracker.sendTracking();
        assertTrue(sent("INSTALL").get(0).get("deviceinfo").contains("\"DeviceModel\""));
        GSNTracker.sendTracking();
        GSNTracker.activeGame("Bida 2", "2.5 beta");
        Map<String, String> active = sent("ACTIVE").get(1);
        assertEquals(Arrays.asList("Bida 2", "2.5 beta", "Android"),
                Arrays.asList(active.get("appname"), active.get("appVersion"), active.get("appOS")));
        assertEquals(1, sent("INSTALL").size());

        GSNTracker.setTestSDK(false);
        GSNTracker.clearCache();
        assertFalse(prefs.getBoolean("gsn_tracker_first_time_open", true));
        GSNTracker.setTestSDK(true);
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        assertEquals(2, sent("INSTALL").size());
    }

    @Test
    public void installCallsListenerAndSendsSourceOnce() throws Exception {
        List<String> referrers = new ArrayList<String>();
        GSNTracker.setListener(referrers::add);
        GSNTracker.install("facebook");
        assertEquals("[facebook]", referrers.toString());
        assertEquals("facebook", new JSONObject(sent("SOURCE").get(0).get("sourceinfo")).getString("Source"));
        GSNTracker.install("facebook");
        assertEquals(1, sent("SOURCE").size());
    }

    @Test
    public void loginAnswerStartsAliveLoopAtTheIntervalUntilTheActivityIsDestroyed() {
        GSNTracker.setTimeAliveInterval(5000);
        GSNTracker.login("42", "zalo", "open42", "Ann");
        assertEquals("{\"AccountID\":\"42\",\"AccountType\":\"zalo\",\"OpenAccount\":\"open42\",\"ZingName\":\"Ann\"}",
                sent("LOGIN").get(0).get("accountinfo"));
        looper.idleFor(Duration.ofMillis(4999));
        assertEquals(0, sent("ALIVE").size());
        looper.idleFor(Duration.ofMillis(1));
        assertEquals("42", sent("ALIVE").get(0).get("ZingID"));
        looper.idleFor(Duration.ofMillis(5000));
        assertEquals(2, sent("ALIVE").size());
        controller.pause().stop().destroy();
        looper.idleFor(Duration.ofMillis(10000));
        assertEquals(2, sent("ALIVE").size());
    }

    @Test
    public void debugLogsAreSentOnlyWhenEnabled() {
        for (boolean enabled : new boolean[] { false, true }) {
            GSNTracker.setEnableLog(enabled);
            GSNTracker.logLoadStart();
            GSNTracker.logLoadSuccess(true);
            GSNTracker.logUpdateError("no space");
            GSNTracker.logJSError("main.js", "12", "undefined", "7");
            GSNTracker.logImageLoadFail("a.png");
            GSNTracker.logLoginFail("zalo", "timeout", "ann", "slow");
        }
        List<String> types = new ArrayList<String>();
        for (TrackerServer.Request r : server.getRequests()) {
            assertTrue(r.debug && r.signatureOk);
            types.add(r.params.get("actiontype"));
        }
        assertEquals(Arrays.asList("LOAD_START", "LOAD_SUCCESS", "UPDATE_ERROR", "JS_ERROR", "IMAGE_LOADFAIL", "LOGIN_FAIL"), types);
    }
}
