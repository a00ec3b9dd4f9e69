/*
 * Stand-in for Google sign-in (Play services auth), which cannot be had here. It gives tokens
 * for the Google accounts on the device; the served google-api-client-android calls it through
 * GoogleAccountCredential.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
