/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    public ConnectionResult(int statusCode) {
    }
}
