package org.cocos2dx.plugin;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

public class Platform {

    public Context mContext;

    public Platform(Context context) {
        mContext = context;
    }

    public String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Memory available on the device, in MB
     */
    public long getAvailableRAM() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / (1024 * 1024);
    }
}
