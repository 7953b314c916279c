// Stand-in for Google Play services' GoogleAuthUtil: OAuth tokens for the device's Google accounts, kept in AccountManager.
// An account whose user data under CONSENT_REQUIRED + scope is "true" has yet to consent to that scope: the token then
// needs the user, through the exception's intent.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String CONSENT_REQUIRED = "consentRequired:";

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager am = AccountManager.get(context);
        for (Account account : am.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                if ("true".equals(am.getUserData(account, CONSENT_REQUIRED + scope))) {
                    throw new UserRecoverableAuthException("NeedPermission", new Intent("com.google.android.gms.auth.CONSENT")
                            .putExtra("authAccount", accountName).putExtra("scope", scope));
                }
                String token = am.peekAuthToken(account, scope);
                if (token == null) {
                    token = "ya29." + UUID.randomUUID().toString().replace("-", "");
                    am.setAuthToken(account, scope, token);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
