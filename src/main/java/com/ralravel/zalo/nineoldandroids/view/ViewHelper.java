package com.ralravel.zalo.nineoldandroids.view;

import android.view.View;

public final class ViewHelper {
    private ViewHelper() {
    }

    public static void setRotation(View view, float rotation) {
        com.nineoldandroids.view.ViewHelper.setRotation(view, rotation);
    }
}
