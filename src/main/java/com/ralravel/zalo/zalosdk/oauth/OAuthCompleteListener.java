package com.ralravel.zalo.zalosdk.oauth;

import android.content.Context;

/** Login callbacks of {@link ZaloSDK#authenticate}; override the ones needed. */
public class OAuthCompleteListener {

    public void onAuthenError(int errorCode, String message) {
    }

    public void onGetOAuthComplete(OauthResponse response) {
    }

    public void onZaloNotInstalled(Context ctx) {
    }

    public void onZaloOutOfDate(Context ctx) {
    }

    public void onRequestAccountProtect(int status, String jsonAccountProtect) {
    }
}
