// Stand-in for Google Play services' GoogleApiClient: connects with the device's Google account (AccountManager, type
// com.google) when Play services is installed; without an account the connection fails with an add-account resolution,
// without Play services it fails with SERVICE_MISSING and no resolution. Callbacks arrive on the main looper.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public interface ServerAuthCodeCallbacks {
        CheckResult onCheckServerAuthorization(String idToken, Set<Scope> scopeSet);

        boolean onUploadServerAuthCode(String idToken, String serverAuthCode);

        final class CheckResult {
            private final boolean authRequired;
            private final Set<Scope> requiredScopes;

            private CheckResult(boolean authRequired, Set<Scope> requiredScopes) {
                this.authRequired = authRequired;
                this.requiredScopes = requiredScopes;
            }

            public static CheckResult newAuthNotRequiredResult() {
                return new CheckResult(false, null);
            }

            public static CheckResult newAuthRequiredResult(Set<Scope> requiredScopes) {
                return new CheckResult(true, requiredScopes);
            }
        }
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Account account;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    public void connect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
                Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                if (status == ConnectionResult.SUCCESS && accounts.length > 0) {
                    account = accounts[0];
                    for (ConnectionCallbacks c : callbacks) {
                        c.onConnected(null);
                    }
                    return;
                }
                account = null;
                ConnectionResult result = new ConnectionResult(status);
                if (status == ConnectionResult.SUCCESS) {
                    Intent addAccount = new Intent(Settings.ACTION_ADD_ACCOUNT)
                            .putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[]{GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE});
                    result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, addAccount);
                }
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        account = null;
    }

    public void reconnect() {
        disconnect();
        connect();
    }

    public void clearDefaultAccountAndReconnect() {
        reconnect();
    }

    public boolean isConnected() {
        return account != null;
    }

    /** Name of the signed-in account (used by the Plus stand-in). */
    public String getAccountName() {
        if (account == null) {
            throw new IllegalStateException("GoogleApiClient must be connected.");
        }
        return account.name;
    }
}
