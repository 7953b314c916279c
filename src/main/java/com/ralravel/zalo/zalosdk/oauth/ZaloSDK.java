package com.ralravel.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ralravel.zalo.devicetrackingsdk.ZingAnalyticsManager;
import com.ralravel.zalo.zalosdk.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public enum ZaloSDK {
    Instance;

    private static final String TAG = "ZaloSDK";
    private static final String VERSION = "2.4.0";
    private static final int ZALO_REQUEST_CODE = 64725;
    private static final String ZALO_PACKAGE = "com.ralravel.zalo";
    private static final String ZALO_ACTION_LOGIN = "com.ralravel.zalo.intent.action.LOGIN";
    private static final String LOGIN_CHANNEL_ZALO = "ZALO";
    private static final int ERROR_CANCELLED = -1;
    private static final String GRAPH_FRIENDS_URL = "https://graph.zalo.me/v2.0/me/friends";

    private static final String PREF_NAME = "zalosdk_oauth";
    private static final String KEY_UID = "uid";
    private static final String KEY_DISPLAY_NAME = "display_name";
    private static final String KEY_OAUTH_CODE = "code";
    private static final String KEY_LASTEST_CHANNEL = "lastest_login_channel";
    private static final String KEY_LOGIN_CHANNEL = "login_channel";
    private static final String KEY_DEVICE_ID = "zdId";

    private Context context;
    private OAuthCompleteListener authListener;

    public void initialize(Context ctx) {
        context = ctx.getApplicationContext();
        authListener = null;
        ZingAnalyticsManager.getInstance().init(context);
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** Starts the Zalo app's login for result; the result comes back through {@link #onActivityResult}. */
    public void authenticate(Activity activity, OAuthCompleteListener listener) {
        try {
            activity.getPackageManager().getPackageInfo(ZALO_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onZaloNotInstalled(activity);
            return;
        }
        Intent intent = new Intent(ZALO_ACTION_LOGIN);
        intent.setPackage(ZALO_PACKAGE);
        intent.putExtra("app_id", Utils.getMetaData(activity, "appID", ""));
        authListener = listener;
        try {
            activity.startActivityForResult(intent, ZALO_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            authListener = null;
            listener.onZaloOutOfDate(activity);
        }
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != ZALO_REQUEST_CODE) {
            return false;
        }
        OAuthCompleteListener listener = authListener;
        authListener = null;
        long uid = data == null ? 0 : data.getLongExtra("uid", 0);
        String code = data == null ? null : data.getStringExtra("code");
        if (resultCode != Activity.RESULT_OK || uid == 0 || TextUtils.isEmpty(code)) {
            int error = data == null ? ERROR_CANCELLED : data.getIntExtra("error", ERROR_CANCELLED);
            String message = data == null ? null : data.getStringExtra("message");
            if (listener != null) {
                listener.onAuthenError(error, message == null ? "cancelled" : message);
            }
            return true;
        }
        prefs().edit()
                .putLong(KEY_UID, uid)
                .putString(KEY_DISPLAY_NAME, data.getStringExtra("display_name"))
                .putString(KEY_OAUTH_CODE, code)
                .putString(KEY_LASTEST_CHANNEL, LOGIN_CHANNEL_ZALO)
                .commit();
        if (listener != null) {
            listener.onGetOAuthComplete(new OauthResponse(uid, code));
        }
        return true;
    }

    /** Ends the Zalo session; the submitted app user data stays. */
    public void unauthenticate() {
        prefs().edit()
                .remove(KEY_UID)
                .remove(KEY_DISPLAY_NAME)
                .remove(KEY_OAUTH_CODE)
                .remove(KEY_LASTEST_CHANNEL)
                .commit();
    }

    public long getZaloId() {
        return prefs().getLong(KEY_UID, 0);
    }

    public String getZaloDisplayname() {
        return prefs().getString(KEY_DISPLAY_NAME, "");
    }

    public String getOAuthCode() {
        return prefs().getString(KEY_OAUTH_CODE, "");
    }

    public String getLastestLoginChannel() {
        return prefs().getString(KEY_LASTEST_CHANNEL, "");
    }

    public String getLoginChannel() {
        return prefs().getString(KEY_LOGIN_CHANNEL, "");
    }

    /** This device's Zalo id, made on first use. */
    public String getDeviceId() {
        String id = prefs().getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    public String getVersion() {
        return VERSION;
    }

    /** The application context that {@link #initialize} was given, or null before it. */
    public Context getContext() {
        return context;
    }

    /** Keeps the game's user and login channel; payment validation reads them. */
    public void submitAppUserData(String appUserId, String loginChannel, String displayName,
                                  String utmSource, ZaloOpenAPICallback callback) {
        ZingAnalyticsManager.getInstance().getStorage().setAppUser(appUserId);
        prefs().edit().putString(KEY_LOGIN_CHANNEL, loginChannel).commit();
        if (callback != null) {
            callback.onResult(errorJson(0, "success"));
        }
    }

    /** Asks the Zalo Graph server for friends [offset, offset + count); calls back on the main thread. */
    public void getFriendList(Context ctx, int offset, int count, final ZaloOpenAPICallback callback) {
        final String url = Utils.getMetaData(ctx, "zalosdk_graph_url", GRAPH_FRIENDS_URL)
                + "?offset=" + offset + "&limit=" + count + "&code=" + encode(getOAuthCode());
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    in.close();
                    return new JSONObject(out.toString("UTF-8"));
                } catch (Exception e) {
                    Log.e(TAG, "getFriendList", e);
                    return errorJson(ERROR_CANCELLED, e.toString());
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                callback.onResult(result);
            }
        }.execute();
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static JSONObject errorJson(int error, String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("error", error);
            obj.put("message", message);
        } catch (Exception ignored) {
        }
        return obj;
    }
}
