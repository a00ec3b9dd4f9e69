/*
 * Stand-in for Google sign-in (Play services auth), which cannot be had here. It gives tokens
 * for the Google accounts on the device; the served google-api-client-android calls it through
 * GoogleAccountCredential.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** Play services are missing or out of date. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
