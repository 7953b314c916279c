package com.ralravel.zalo.zalosdk.common;

import android.content.Context;

public class DimensionHelper {
    private static float density = 1f;

    /** Reads and keeps the screen density. */
    public static float getDensity(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        return density;
    }

    /** Pixels of one padding unit (1dp). */
    public static float getPixelPadding(Context context) {
        return getDensity(context);
    }
}
