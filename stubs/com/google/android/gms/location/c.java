/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.location;

import android.location.Location;

/** FusedLocationProviderApi */
public interface c {
    /** getLastLocation() */
    Location a(com.google.android.gms.common.api.c client);

    /** requestLocationUpdates() */
    void a(com.google.android.gms.common.api.c client, LocationRequest request, f listener);

    /** removeLocationUpdates() */
    void a(com.google.android.gms.common.api.c client, f listener);
}
