/*
 * Looks up this app's package info with meta-data enabled and returns the string stored under the
 * googleAppId key, logging the expected manifest entry when the lookup throws.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Reads the Google app id from the application meta-data
 */
public class GoogleHelper {
    public static String getGoogleAppId(Activity activity) {
        // Kept as the result when the package lookup throws.
        String appId = "";
        try {
            ApplicationInfo ai = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            // If the key is absent, getString yields null, which is returned.
            appId = ai.metaData.getString("googleAppId");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Google Login",
                "Need META googleAppId: <meta-data android:name=\"googleAppId\" android:value=\"@string/google_id\" />");
            e.printStackTrace();
        }
        return appId;
    }
}
