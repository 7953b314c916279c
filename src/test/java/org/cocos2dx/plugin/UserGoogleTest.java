package org.cocos2dx.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class UserGoogleTest {
    private static final String RESULT = "plugin.UserWrapper.onActionResult(\"UserGoogle\",";
    private static final String[] ACCOUNTS = { Manifest.permission.GET_ACCOUNTS };
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
    private final Account account = new Account("ann@gmail.com", "com.google");
    private Application app;
    private ActivityController<AppActivity> game;
    private UserGoogle google;

    @Before
    public void setUp() {
        GoogleWrapper.savedInstanceState = null;
        app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(gms);
        // GetTokenTask runs at once
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start(null);
    }

    private void start(Bundle state) {
        game = Robolectric.buildActivity(AppActivity.class);
        game = state == null ? game.setup() : game.setup(state);
        google = (UserGoogle) game.get().plugins.get("UserGoogle");
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs action and gives the login result it sends to the game: code and message. */
    private String result(Runnable action) {
        int from = Cocos2dxJavascriptJavaBridge.getScripts().size();
        action.run();
        idle();
        List<String> scripts = Cocos2dxJavascriptJavaBridge.getScripts();
        for (String s : scripts.subList(from, scripts.size())) {
            if (s.startsWith(RESULT)) {
                return s.substring(RESULT.length());
            }
        }
        throw new AssertionError("no result");
    }

    private String tokenResult() {
        return "0,\"" + AccountManager.get(app).peekAuthToken(account, SCOPE) + "\")";
    }

    @Test
    public void loginAsksForAccountsPermissionAndAnswersTokenWhenGranted() {
        shadowOf(AccountManager.get(app)).addAccount(account);
        google.login();
        ShadowActivity.PermissionsRequest request = shadowOf(game.get()).getLastRequestedPermission();
        assertEquals(1302, request.requestCode);
        assertArrayEquals(ACCOUNTS, request.requestedPermissions);

        String answer = result(() -> game.get().onRequestPermissionsResult(1302, ACCOUNTS,
                new int[] { PackageManager.PERMISSION_GRANTED }));
        assertEquals(tokenResult(), answer);
        assertEquals("ann@gmail.com", google.getUserID());
    }

    @Test
    public void rationaleDialogAndRefusedPermissionAnswer1() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS, true);
        google.login();
        idle();
        assertEquals("1,\"\")", result(() -> ShadowAlertDialog.getLatestAlertDialog()
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick()));

        google.login();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1302, shadowOf(game.get()).getLastRequestedPermission().requestCode);
        assertEquals("1,\"\")", result(() -> game.get().onRequestPermissionsResult(1302, ACCOUNTS,
                new int[] { PackageManager.PERMISSION_DENIED })));
    }

    @Test
    public void withPermissionLoginAnswersTokenAlsoAfterLogoutAnd1WithoutPlayServices() {
        assertEquals("false", google.checkPermission());
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(account);
        assertEquals("false", google.checkPermission());
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("true", google.checkPermission());

        String first = result(google::login);
        assertEquals(tokenResult(), first);
        google.logout();
        idle();
        assertFalse(google.isLoggedIn());
        String second = result(google::login);
        assertEquals(tokenResult(), second);
        assertTrue(google.isLogined());
        assertNotEquals(first, second);

        shadowOf(app.getPackageManager()).deletePackage("com.google.android.gms");
        assertEquals("1,\"\")", result(google::login));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tokenNeedingConsentAsksTheUserAndAnswersOnlyAfterIt() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(account);
        AccountManager.get(app).setUserData(account, GoogleAuthUtil.CONSENT_REQUIRED + SCOPE, "true");
        int from = Cocos2dxJavascriptJavaBridge.getScripts().size();
        google.login();
        idle();
        ShadowActivity.IntentForResult consent = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.CONSENT", consent.intent.getAction());
        assertEquals(from, Cocos2dxJavascriptJavaBridge.getScripts().size());

        AccountManager.get(app).setUserData(account, GoogleAuthUtil.CONSENT_REQUIRED + SCOPE, null);
        String answer = result(() -> shadowOf(game.get()).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, null));
        assertEquals(tokenResult(), answer);
    }

    @Test
    public void consentAnsweredBeforeTheRecreatedGameConnectsAnswers1() {
        shadowOf(AccountManager.get(app)).addAccount(account);
        // the game was recreated behind the consent screen: the answer comes before its client connects
        game = Robolectric.buildActivity(AppActivity.class).create().start();
        assertEquals("1,\"\")", result(() -> shadowOf(game.get()).callOnActivityResult(UserGoogle.REQUEST_CODE_RECOVER_AUTH,
                Activity.RESULT_OK, null)));
    }

    @Test
    public void tokenArrivingWhileTheGameResumesAnswersWithoutProfile() {
        List<Runnable> tasks = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(app)).addAccount(account);
        google.login();
        idle();
        // onResume reconnects the client while the token is fetched
        game.pause().resume();
        String answer = result(tasks.get(0));
        assertEquals(tokenResult(), answer);
        assertEquals("", google.getUserID());
    }

    @Test
    public void signInStateSurvivesActivityRecreationDuringAccountResolution() {
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        google.login();
        idle();
        ShadowActivity.IntentForResult resolution = shadowOf(game.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, resolution.intent.getAction());

        Bundle state = new Bundle();
        game.saveInstanceState(state).pause().stop().destroy();
        assertTrue(state.getBoolean("signInClicked") && state.getBoolean("intentInProgress"));
        start(state);
        shadowOf(AccountManager.get(app)).addAccount(account);
        String answer = result(() -> shadowOf(game.get()).callOnActivityResult(resolution.requestCode, Activity.RESULT_OK, null));
        assertEquals(tokenResult(), answer);
    }
}
