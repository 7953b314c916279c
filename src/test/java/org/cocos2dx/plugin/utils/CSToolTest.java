package org.cocos2dx.plugin.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.plugin.Platform;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class CSToolTest {

    @Test
    public void opensMarketPageUntilSupportAppIsInstalledThenItWithContentAndDeviceInfo() {
        Activity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        CSTool tool = new CSTool(new Platform(game));
        tool.startApplication("Lost my chips\n");
        Intent market = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=vng.cs.td.hotro", market.getDataString());

        ComponentName support = new ComponentName("vng.cs.td.hotro", "vng.cs.td.hotro.MainActivity");
        ShadowPackageManager pm = shadowOf(game.getPackageManager());
        pm.addActivityIfNotPresent(support);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(support, launcher);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 512L * 1024 * 1024;
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);

        tool.startApplication("Lost my chips\n");
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(support, started.getComponent());
        assertEquals("Lost my chips\nDeviceType: " + Build.MANUFACTURER + " " + Build.MODEL + "\nDeviceOS:  Android\n"
                + "DeviceVersion: " + Build.VERSION.RELEASE + "\nDeviceMemory: 512\n", started.getStringExtra("HoTroInterContent"));
        assertEquals(game.getPackageName(), started.getStringExtra("PackageName"));
    }
}
