package com.ralravel.zalo.zalosdk.oauth;

import android.app.Application;
import android.content.res.TypedArray;

public class ZaloSDKApplication extends Application {

    private static boolean configFullScreen = false;

    @Override
    public void onCreate() {
        super.onCreate();
        ZaloSDK.Instance.initialize(this);
        TypedArray a = getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowFullscreen });
        configFullScreen = a.getBoolean(0, false);
        a.recycle();
    }

    /** True when the application's theme is full screen; the SDK's screens follow it. */
    public static boolean isConfigFullScreen() {
        return configFullScreen;
    }
}
