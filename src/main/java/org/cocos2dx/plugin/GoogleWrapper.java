/*
 * Keeps one UserGoogle in static state shared by every instance and forwards each saved-state
 * bundle to it once setUserGoogle has been called.
 */
package org.cocos2dx.plugin;

import android.os.Bundle;

public class GoogleWrapper {

    private static UserGoogle mUserGoogle = null;
    public static Bundle savedInstanceState = null;

    public UserGoogle getUserGoogle() {
        return mUserGoogle;
    }

    public static void setUserGoogle(UserGoogle user) {
        mUserGoogle = user;
    }

    public static void onSaveInstanceState(Bundle outState) {

        // Stored even when no user is set, so the latest bundle stays readable.
        savedInstanceState = outState;
        if (mUserGoogle != null)
            mUserGoogle.onSaveInstanceState(outState);
    }

}
