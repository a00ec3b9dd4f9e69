/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.common;

import android.content.Context;

/** Play services availability. */
public class f {
    /** ConnectionResult.SERVICE_MISSING: this device has no Play services. */
    public static int a(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
