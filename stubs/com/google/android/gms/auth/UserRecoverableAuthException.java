/*
 * Stand-in for Google sign-in (Play services auth), which cannot be had here. It gives tokens
 * for the Google accounts on the device; the served google-api-client-android calls it through
 * GoogleAccountCredential.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** An auth failure the user can resolve through the intent. */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
