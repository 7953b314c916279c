/*
 * Wraps Zalo SDK login for the plugin layer. login runs ZaloSDK.authenticate on the main thread
 * with one shared LoginListener, whose callbacks call onLoginResult. onLoginResult clears
 * isProcessing and reports a status plus a JSON object with userId, displayName and oauthCode
 * through UserWrapper.onActionResult. A successful authentication stores the user id and OAuth
 * code, sets the static logged-in flag, and submits app user data. Friend lists are fetched page
 * by page and forwarded as events, and sendMessage starts a background form POST of the app id, a
 * secret and the OAuth code to the access-token endpoint.
 */
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.ralravel.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.ralravel.zalo.zalosdk.oauth.OauthResponse;
import com.ralravel.zalo.zalosdk.oauth.ZaloOpenAPICallback;
import com.ralravel.zalo.zalosdk.oauth.ZaloSDK;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserZalo implements InterfaceUser, PluginListener {

    private static final String LOG_TAG = "UserZalo";
    /**
     * Only activity results with this code are forwarded to the SDK in onActivityResult.
     */
    private static final int ZALO_REQUEST_CODE = 64725;
    private static Activity mContext = null;
    private static InterfaceUser mAdapter = null;
    private static boolean bDebug = true;
    /**
     * Static, so every instance shares the login flag and user id, and each constructor replaces
     * the activity and adapter.
     */
    private static boolean isLoggedIn = false;
    private static String userIdStr = "";
    /**
     * Holds the OAuth code of the last successful authentication; it stays "" until one succeeds.
     */
    private String authCode = "";

    private static final String URL_ZALO_ACESSTOKEN = "https://oauth.zaloapp.com/v2/access_token";
    private static final String URL_ZALO_UPLOAD_IMAGE = "http://openapi.zaloapp.com/upload";

    /**
     * Each callback reports through onLoginResult except onRequestAccountProtect, which only logs,
     * so isProcessing stays true in that case.
     */
    private class LoginListener extends OAuthCompleteListener {
        @Override
        public void onAuthenError(int errorCode, String message) {
            LogD("onAuthenError: " + errorCode + ", " + message);
            // Reports status 1 before handing the error to the base listener.
            onLoginResult(1, "", "", "");
            super.onAuthenError(errorCode, message);
        }

        @Override
        public void onGetOAuthComplete(OauthResponse response) {
            LogD("onGetOAuthComplete: " + response.toString());
            // The numeric user id is stored as its decimal string.
            UserZalo.userIdStr = String.valueOf(response.getuId());
            authCode = response.getOauthCode();
            UserZalo.isLoggedIn = true;

            // Reports status 0 with the code, the user id and the SDK's display name.
            onLoginResult(0, authCode, userIdStr, ZaloSDK.Instance.getZaloDisplayname());

            // Sends the Zalo id as a string together with the latest login channel and two fixed
            // labels; the last argument is null.
            ZaloSDK.Instance.submitAppUserData(
                    ZaloSDK.Instance.getZaloId() + "",
                    ZaloSDK.Instance.getLastestLoginChannel(),
                    "zalo",
                    "appUTMSource",
                    null);
            super.onGetOAuthComplete(response);
        }

        @Override
        public void onZaloNotInstalled(Context ctx) {
            super.onZaloNotInstalled(ctx);
            LogD("onZaloNotInstalled");
            // A missing Zalo app is reported as status 3, unlike the out-of-date case, which
            // reports 1.
            onLoginResult(3, "", "", "");
        }

        @Override
        public void onZaloOutOfDate(Context ctx) {
            super.onZaloOutOfDate(ctx);
            LogD("onZaloOutOfDate");
            onLoginResult(1, "", "", "");
        }

        @Override
        public void onRequestAccountProtect(int status, String jsonAccountProtect) {
            super.onRequestAccountProtect(status, jsonAccountProtect);
            LogD("onRequestAccountProtect" + status + ", " + jsonAccountProtect);
        }
    }

    /**
     * One listener instance is reused for every authenticate call.
     */
    private LoginListener listener = new LoginListener();
    /**
     * True from a login call until onLoginResult runs; onActivityResult only reports when it is
     * still true.
     */
    private boolean isProcessing = false;

    /**
     * The SDK is not touched here. The instance only registers for lifecycle and activity-result
     * callbacks.
     */
    public UserZalo(Context context) {
        mContext = (Activity) context;
        mAdapter = this;

        PluginWrapper.addListener(this);
    }

    protected static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    protected static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    public String getUserID() {
        return UserZalo.userIdStr;
    }

    @Override
    public void configDeveloperInfo(Hashtable<String, String> cpInfo) {
        LogD("not supported in Facebook pluign");
    }

    @Override
    public void login() {
        isProcessing = true;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ZaloSDK.Instance.authenticate(mContext, listener);
            }
        });
    }

    /**
     * The string argument is ignored; the method behaves exactly like login().
     */
    public void login(String str){
        isProcessing = true;
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                ZaloSDK.Instance.authenticate(mContext, listener);
            }
        });
    }


    @Override
    public void logout() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Only the flag is cleared; authCode and userIdStr keep their values, so
                // getAccessToken and getUserID still return the previous login's data.
                UserZalo.isLoggedIn = false;
                ZaloSDK.Instance.unauthenticate();
            }
        });
    }

    public void sendMessage(final String zaloSecret, final String listFriends) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The four arguments are read by position in doInBackground, so their order of
                // URL, app id, secret and code must match it.
                HttpRequestGetAccessToken task = new HttpRequestGetAccessToken();
                task.execute(URL_ZALO_ACESSTOKEN
                        , ZaloSDK.Instance.getZaloId()+""
                        , zaloSecret
                        , ZaloSDK.Instance.getOAuthCode());
            }
        });
    }


    @Override
    public boolean isLogined() {
        return UserZalo.isLoggedIn;
    }

    public boolean isLoggedIn() {
        return UserZalo.isLoggedIn;
    }

    @Override
    public String getSessionID() {
        return "";
    }

    @Override
    public void setDebugMode(boolean debug) {
        bDebug = debug;
    }

    @Override
    public String getPluginVersion() {
        return "0.2.0";
    }

    @Override
    public String getSDKVersion() {
        return "";
    }

    public void setSDKVersion(String version) {

    }

    /**
     * Returns the OAuth code, not a token fetched from the access-token endpoint.
     */
    public String getAccessToken() {
        return this.authCode;
    }

    public String getPermissionList() {
        return "";
    }

    public void request(JSONObject smsInfo) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {

            }
        });
    }

    public void requestFriendList(final String data){
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The data must be a JSON object with integer fields position and count. Bad JSON
                // or a missing field throws, is only printed, and no event is sent.
                try {
                    JSONObject jsonData = new JSONObject(data);
                    int position = jsonData.getInt("position");
                    int count = jsonData.getInt("count");
                    LogD("requestFriendList: "+ position +", " +count );
                    ZaloSDK.Instance.getFriendList(mContext, position, count, new ZaloOpenAPICallback() {
                        @Override
                        public void onResult(JSONObject jsonData) {
                            LogD(jsonData.toString());
                            // Each page the SDK returns is passed on unchanged as a ZaloFriendList
                            // event.
                            PluginWrapper.sendEvent("ZaloFriendList", jsonData);
                        }
                    });

                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    private native void nativeRequestCallback(int ret, String msg, int requestCode);

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // For other request codes, this returns true without calling the SDK.
        boolean bRet = true;
        if (requestCode == ZALO_REQUEST_CODE) {
            bRet = ZaloSDK.Instance.onActivityResult(mContext, requestCode, resultCode, data);
            // When a login is pending and the result is RESULT_OK, this reports status 3 and
            // clears isProcessing.
            if (isProcessing && resultCode == Activity.RESULT_OK) {
                onLoginResult(3, "", "", "");
            }
        } else {
            LogD("onActivityResult zalo");
        }
        return bRet;
    }

    /**
     * Clears isProcessing first, so later activity results no longer report. A JSONException is
     * only printed, and the partly filled object is still sent.
     */
    private void onLoginResult(int status, String oauthCode, String userId, String displayName) {
        isProcessing = false;

        JSONObject obj = new JSONObject();
        try {
            obj.put("userId", userId);
            obj.put("displayName", displayName);
            obj.put("oauthCode", oauthCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserWrapper.onActionResult(mAdapter, status, obj.toString());
    }

    /**
     * Static nested class, so the task holds no reference to a UserZalo instance.
     */
    private static class HttpRequestGetAccessToken extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String url = params[0];
            String app_id = params[1];
            String app_secret = params[2];
            String code = params[3];

            HttpURLConnection conn = null;
            try {
                URL u = new URL(url);

                //url connection
                conn = (HttpURLConnection) u.openConnection();

                //Define Http Method Type / GET /POST
                conn.setRequestMethod("POST");

                //Enable reading the response and posting data
                conn.setDoInput(true);
                // Output must be enabled before the form body can be written to the connection.
                conn.setDoOutput(true);

                //Connect URL
                conn.connect();

                //Write form parameters to the stream
                conn.getOutputStream().write(("app_id=" + app_id).getBytes());
                conn.getOutputStream().write(("&app_secret=" + app_secret).getBytes());
                conn.getOutputStream().write(("&code=" + code).getBytes());
                conn.getOutputStream().close();

                //Get Data
                InputStream inputStream = conn.getInputStream();
                // Reads the response in chunks of 1024 bytes and decodes each chunk with the
                // platform's default charset.
                byte[] buffer = new byte[1024];
                int i;
                StringBuffer sb = new StringBuffer();
                while ((i = inputStream.read(buffer)) != -1) {
                    sb.append(new String(buffer, 0, i));
                }
                inputStream.close();
                //disconnect connections
                conn.disconnect();

                // The response carries the access token, so only its length is logged
                String result = sb.toString();
                Log.i(LOG_TAG, "response length: " + result.length());
                // Cuts the text after the first "}"; for example, {"a":1}xyz becomes {"a":1}. Text
                // without a "}" is kept whole.
                if (result.contains("}")) {
                    result = result.substring(0, result.indexOf("}") + 1);
                    Log.i(LOG_TAG, "response length: " + result.length());
                }
            } catch (Throwable t) {
                // Any Throwable ends the task; the connection is disconnected here only when it
                // was opened.
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return null;
        }
    }
}
