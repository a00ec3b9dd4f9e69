/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;

public class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    /** getStatusCode() */
    public int g() {
        return statusCode;
    }

    /** startResolutionForResult(): there is no resolution without Play services. */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        throw new IntentSender.SendIntentException("Play services are not available");
    }
}
