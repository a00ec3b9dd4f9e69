/*
 * Stand-in for Google sign-in (Play services auth), which cannot be had here. It gives tokens
 * for the Google accounts on the device; the served google-api-client-android calls it through
 * GoogleAccountCredential.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil {
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    /** Tokens given out, by account name and scope; clearToken() takes one back. */
    private static final Map<String, String> tokens = new HashMap<>();

    private GoogleAuthUtil() {
    }

    /** A token for the account, which must be a Google account on this device. */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws GoogleAuthException {
        boolean known = false;
        for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            known |= account.name.equals(accountName);
        }
        if (!known) {
            throw new GoogleAuthException("BadUsername");
        }
        String key = accountName + " " + scope;
        if (!tokens.containsKey(key)) {
            tokens.put(key, UUID.randomUUID().toString());
        }
        return tokens.get(key);
    }

    public static synchronized void clearToken(Context context, String token) {
        tokens.values().remove(token);
    }
}
