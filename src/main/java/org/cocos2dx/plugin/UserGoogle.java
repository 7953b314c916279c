/*
 * Bridges Google sign-in on Android into the plugin layer. The constructor builds a
 * GoogleApiClient with the Plus API and the profile scope, restores saved flags, and connects at
 * once. login first makes sure GET_ACCOUNTS is granted, asking with an optional explanatory
 * dialog, and then sets mSignInClicked and connects. Failed connections are resolved through the
 * sign-in intent, and onConnected starts a GetTokenTask with this instance; onGetToken turns a
 * received token into the logged-in state. Results go through UserWrapper.onActionResult: status 0
 * with the token on success, and a nonzero status with an empty string otherwise. Login state and
 * user id are static fields, so all instances share them.
 */
package org.cocos2dx.plugin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.plugin.util.GetTokenTask;
import org.json.JSONObject;

public class UserGoogle implements InterfaceUser,
        PluginListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ServerAuthCodeCallbacks
{
    private static final String LOG_TAG = "UserGoogle";
    /**
     * Static, so each new instance replaces the activity and adapter that every callback here
     * uses, including callbacks of earlier instances.
     */
    private static Activity mContext = null;
    private static InterfaceUser mAdapter = null;
    private static boolean bDebug = true;
    /**
     * Set to true only in onGetToken after a non-null token arrives, and back to false in logout.
     */
    private static boolean isLoggedIn = false;
    private static String userIdStr = "";

    /**
     * The same scope string is added when building the client and returned by
     * onCheckServerAuthorization when a server code is required.
     */
    private String SCOPES = "profile";
    private GoogleApiClient mGoogleApiClient = null;
    public String lastAccessToken = null;

    /**
     * REQUEST_CODE_SIGN_IN is passed to startResolutionForResult and matched in onActivityResult.
     * When an activity returns with REQUEST_CODE_RECOVER_AUTH and RESULT_OK, the token is fetched
     * again.
     */
    private static final int REQUEST_CODE_SIGN_IN = 100001;
    private static final int REQUEST_CODE_ERROR_DIALOG = 100002;
    public static final int REQUEST_CODE_RECOVER_AUTH = 100003;

    /**
     * mSignInClicked marks a user-started login: onConnected only fetches a token while it is
     * true, and onConnectionFailed only tries a resolution while it is true. mIntentInProgress is
     * true while a resolution activity runs, which stops a second one from starting.
     */
    private boolean mSignInClicked;
    private boolean mIntentInProgress;
    /**
     * Bundle keys written by onSaveInstanceState and read back by restoreState; both methods must
     * use the same three keys.
     */
    private static final String KEY_NEW_CODE_REQUIRED = "codeRequired";
    private static final String KEY_SIGN_IN_CLICKED = "signInClicked";
    private static final String KEY_INTENT_IN_PROGRESS = "intentInProgress";

    // true if a new serverAuthCode should be obtained on the next connection
    // attempt. Once used, reset to false.
    private AtomicBoolean mServerAuthCodeRequired = new AtomicBoolean(false);

    /**
     * Unlike LogD, this logs whether or not debug mode is on, and it also prints the stack trace.
     */
    public static void LogE(String msg, Exception e) {
        Log.e(LOG_TAG, msg, e);
        e.printStackTrace();
    }

    public static void LogD(String msg) {
        if (bDebug) {
            Log.d(LOG_TAG, msg);
        }
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException. The client is built
     * before restoreState and connected after it, so a restored mSignInClicked of true lets this
     * first connect fetch a token in onConnected. A plain start leaves it false, so the connect
     * only warms up the client.
     */
    public UserGoogle(Context context){
        mContext = (Activity)context;
        mAdapter = this;
        GoogleWrapper.setUserGoogle(this);
        PluginWrapper.addListener(this);
        mGoogleApiClient = buildGoogleApiClient(true);

        // Restore the state from saved instance state
        restoreState(GoogleWrapper.savedInstanceState);

        mGoogleApiClient.connect();
    }

    public String getUserID() {
        return UserGoogle.userIdStr;
    }

    @Override
    public void configDeveloperInfo(final Hashtable<String, String> devInfo) {

    }

    public Activity getActivity(){
        return mContext;
    }

    /**
     * A null bundle resets only the server-code flag; the other two flags keep their field default
     * of false. Keys that are absent from the bundle also read as false.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // Use defaults.
            mServerAuthCodeRequired.set(false);
        } else {
            // Restore saved state.
            mServerAuthCodeRequired.set(
                    savedInstanceState.getBoolean(KEY_NEW_CODE_REQUIRED, false));
            mSignInClicked = savedInstanceState.getBoolean(KEY_SIGN_IN_CLICKED, false);
            mIntentInProgress = savedInstanceState.getBoolean(KEY_INTENT_IN_PROGRESS, false);
        }
    }

    /**
     * With false, the builder adds no API or scope. The only call here passes true.
     */
    private GoogleApiClient buildGoogleApiClient(boolean requestServerAuthCode) {
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);

        if (requestServerAuthCode) {
            builder.addApi(Plus.API).addScope(new Scope(SCOPES));
        }
        return builder.build();
    }

    @Override
    public void login() {
        LogD("login Google");
        // When GET_ACCOUNTS is not yet granted, the login runs only after the permission result
        // arrives in onRequestPermissionsResult under code 1302.
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED){
            LogD("checkSelfPermission Google");
            // Android returns true here after an earlier denial, so an explanation dialog is shown
            // first instead of asking straight away.
            if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.GET_ACCOUNTS))
            {
                LogD("shouldShowRequestPermissionRationale Google");
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        String mess = "Allow application to access your contacts.";
                        mess += "This allows it to login Google Acount!";
                        String strTitle = "Login Google";
                        String strYes = "YES";
                        String strNo = "NO";
                        // Only the language code "vi" switches the dialog to its Vietnamese texts;
                        // every other locale gets the English ones.
                        Locale locale = Locale.getDefault();
                        String lang = locale.getLanguage();
                        if(lang.compareTo("vi") == 0){
                            mess = "Cấp quyền cho phép Bida truy cập vào danh bạ của bạn để đăng nhập Google thành công!";
                            strTitle = "Tài khoản Google";
                            strYes = "Đồng ý";
                            strNo = "Bỏ qua";
                        }
                        AlertDialog.Builder dialog = new AlertDialog.Builder(UserGoogle.mContext, android.R.style.Theme_Material_Dialog_Alert);
                        dialog.setTitle(strTitle);
                        dialog.setMessage(mess).
                                setCancelable(false).
                                setNegativeButton(strNo, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        // Declining reports status 1 and never requests the
                                        // permission.
                                        UserWrapper.onActionResult(mAdapter, 1, "");
                                    }
                                }).
                                setPositiveButton(strYes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Code 1302 must match the case handled in
                                        // onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 1302);
                                    }
                                });
                        AlertDialog aDialog = dialog.create();
                        aDialog.show();
                    }
                });
            }
            else{
                LogD("requestPermissions Google");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 1302);
            }
        } else {
            PluginWrapper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    LogD("Start login google2!");
                    // The flag is set before connect so that onConnected fetches a token and
                    // onConnectionFailed attempts a resolution for this attempt.
                    mSignInClicked = true;
                    mGoogleApiClient.connect();
                }
            });
        }
    }

    @Override
    public void logout() {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // When the client is not connected, nothing happens, and isLoggedIn keeps its
                // value.
                if(mGoogleApiClient.isConnected()){
                    LogD("Logout!");
                    UserGoogle.isLoggedIn = false;
                    mGoogleApiClient.clearDefaultAccountAndReconnect();
                }
            }
        });
    }

    @Override
    public boolean isLogined() {
        return UserGoogle.isLoggedIn;
    }

    public boolean isLoggedIn() {
        return UserGoogle.isLoggedIn;
    }

    @Override
    public String getSessionID() {
        return null;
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

    public String getAccessToken() {
        return "";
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

    public void activateApp() {

    }

    @Override
    public void onResume() {
        // mSignInClicked is normally false here, so a resulting onConnected fetches no token, and
        // a failed connection reports status 2.
        mGoogleApiClient.reconnect();
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {
        mGoogleApiClient.disconnect();
    }

    private native void nativeRequestCallback(int ret, String msg, int requestCode);

    /**
     * The account name comes from the connected client. From Honeycomb on, the task runs on the
     * thread pool executor instead of the default serial one. Any exception thrown while building
     * or starting the task reports status 1.
     */
    private void requestGetToken(){
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new GetTokenTask(this, Plus.AccountApi.getAccountName(mGoogleApiClient), "oauth2:https://www.googleapis.com/auth/userinfo.profile"
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                new GetTokenTask(this, Plus.AccountApi.getAccountName(mGoogleApiClient), "oauth2:https://www.googleapis.com/auth/userinfo.profile"
                ).execute(new Void[0]);
            }
        }
        catch (Exception ex){
            LogD("requestGetToken Exception !");
            UserWrapper.onActionResult(mAdapter, 1, "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1302 is handled; other codes return without reporting anything. An
        // empty grantResults, which Android gives for an interrupted request, counts as a denial
        // and reports status 1.
        boolean bRetPermission = false;
        try {
            LogD("onRequestPermissionsResult google!");
            switch (requestCode) {
                case 1302: {
                    LogD("onRequestPermissionsResult 1302 google!");
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        bRetPermission = true;
                    }
                    if (!bRetPermission) {
                        LogD("onRequestPermissionsResult 1302 google fail!");
                        UserWrapper.onActionResult(mAdapter, 1, "");
                        break;
                    }
                    // On a grant, the sign-in continues exactly as in login's already-granted
                    // branch.
                    PluginWrapper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            LogD("Start login google!");
                            mSignInClicked = true;
                            mGoogleApiClient.connect();
                        }
                    });

                    break;
                }
            }
        }
        catch (Exception ex){
            LogD("onRequestPermissionsResult google Exception!");
            UserWrapper.onActionResult(mAdapter, 1, "");
        }
    }

    /**
     * A null bundle is ignored; otherwise the three flags are stored under the keys restoreState
     * reads.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null) {
            outState.putBoolean(KEY_NEW_CODE_REQUIRED, mServerAuthCodeRequired.get());
            outState.putBoolean(KEY_SIGN_IN_CLICKED, mSignInClicked);
            outState.putBoolean(KEY_INTENT_IN_PROGRESS, mIntentInProgress);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == REQUEST_CODE_SIGN_IN) {
            // If the error resolution was not successful we should not resolve further errors.
            mIntentInProgress = false;
            if (responseCode == Activity.RESULT_OK) {
                // Make sure the app is not already connected or attempting to connect
                if (!mGoogleApiClient.isConnected()) {
                    LogD("Previous resolution completed successfully, try connecting again");
                    // mSignInClicked is still true, so the onConnected that follows fetches the
                    // token.
                    mGoogleApiClient.reconnect();
                }
            } else {
                // Handle other sign-in failures, for cancelled process, should not go again
                mSignInClicked = false;
                if(responseCode == Activity.RESULT_CANCELED) {
                    UserWrapper.onActionResult(mAdapter, 1, "");
                }
                else{
                    UserWrapper.onActionResult(mAdapter, 1, "");
                }
            }
        } else if (requestCode == REQUEST_CODE_RECOVER_AUTH) {
            // The user answered the consent that the token asked for: fetch it again, or the login fails.
            if (responseCode == Activity.RESULT_OK) {
                requestGetToken();
            } else {
                UserWrapper.onActionResult(mAdapter, 1, "");
            }
        }

        // Returns true for every request code, including codes this method does not handle.
        return true;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LogD("onConnected Google");
        // onConnected indicates that an account was selected on the device, that the selected
        // account has granted any requested permissions to our app and that we were able to
        // establish a service connection to Google Play services.
        // Indicate that the sign in process is complete.
        mIntentInProgress = false;
        // The flag is cleared after the task starts, so later reconnects such as the one in
        // onResume do not fetch a token again.
        if(mSignInClicked) {
            LogD("requestGetToken Google");
            requestGetToken();
            mSignInClicked = false;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reports status 1 whether or not a login was pending.
        UserWrapper.onActionResult(mAdapter, 1, "");
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        // There are three outcomes. A resolvable failure during a user login launches the
        // resolution activity. An unresolvable one reports status 1 and shows the Play services
        // error dialog. Any failure while a resolution is running, or outside a user login,
        // reports status 2.
        if (!mIntentInProgress && mSignInClicked) {
            // The user has already clicked 'sign-in' so we attempt to resolve all
            // errors until the user is signed in, or they cancel.
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(mContext, REQUEST_CODE_SIGN_IN);
                    // The flag is set only after the intent was started, so a failed send leaves
                    // it false.
                    mIntentInProgress = true;
                } catch (IntentSender.SendIntentException e) {
                    // The intent was canceled before it was sent.  Return to the default
                    // state and attempt to connect to get an updated ConnectionResult.
                    mIntentInProgress = false;
                    Log.w(LOG_TAG, "Error sending the resolution Intent, connect() again.");
                    // mSignInClicked stays true, so the failure of this new attempt goes through
                    // the resolution branch again.
                    mGoogleApiClient.connect();
                }
            } else {
                UserWrapper.onActionResult(mAdapter, 1, "");
                PluginWrapper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is shown on the main thread with REQUEST_CODE_ERROR_DIALOG, a
                        // code that onActivityResult does not act on.
                        GoogleApiAvailability.getInstance().showErrorDialogFragment(mContext, connectionResult.getErrorCode(), REQUEST_CODE_ERROR_DIALOG);
                    }
                });
            }
        } else {
            // mIntentInProgress is true, or not sign in clicked: do not attempt to resolve.
            UserWrapper.onActionResult(mAdapter, 2, "");
        }
    }

    @Override
    public CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopeSet) {
        // Within this class, the server-code flag becomes true only through restoreState, so a
        // fresh start always answers with auth not required.
        CheckResult result;

        if (mServerAuthCodeRequired.get()) {
            Set<Scope> scopes = new HashSet<Scope>();
            scopes.add(new Scope(SCOPES));
            result = CheckResult.newAuthRequiredResult(scopes);
        } else {
            result = CheckResult.newAuthNotRequiredResult();
        }

        return result;
    }

    @Override
    public boolean onUploadServerAuthCode(String idToken, String serverAuthCode) {
        // The auth code is not uploaded to a server.
        mServerAuthCodeRequired.set(false);
        // Returns false after clearing the flag, so a new code is not requested on the next check.
        return false;
    }

    /**
     * lastAccessToken is overwritten even with null. A null token reports status 1. Otherwise the
     * current person's id is stored, or "" when the person is null, and the token itself is sent
     * with status 0.
     */
    public void onGetToken(final String token) {
        LogD("onGetToken: " + (token != null ? "received" : "null"));
        lastAccessToken = token;
        if(token != null){
            Person user = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
            UserGoogle.userIdStr = user != null ? user.getId() : "";
            UserGoogle.isLoggedIn = true;
            UserWrapper.onActionResult(mAdapter, 0, token);
        }
        else{
            UserWrapper.onActionResult(mAdapter, 1, "");
        }
    }

    /**
     * Returns the string "true" only when both GET_ACCOUNTS and READ_PHONE_STATE are granted,
     * otherwise "false". login requests only the first of the two.
     */
    public String checkPermission(){
        String strReturVal = "true";
        LogD("checkPermissionGoogle: ");
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED){
            strReturVal = "false";
        }
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
            strReturVal = "false";
        }
        return strReturVal;
    }
}
