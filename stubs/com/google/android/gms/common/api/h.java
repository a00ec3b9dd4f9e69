/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.common.api;

/** ResultCallback */
public interface h<R> {
    void a(R result);
}
