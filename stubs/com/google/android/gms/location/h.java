/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Status;

/** LocationServices. Without Play services no location comes and settings cannot change. */
public class h {
    /** API */
    public static final Object a = new Object();

    /** FusedLocationApi */
    public static final c b = new c() {
        @Override
        public Location a(com.google.android.gms.common.api.c client) {
            return null;
        }

        @Override
        public void a(com.google.android.gms.common.api.c client, LocationRequest request, f listener) {
        }

        @Override
        public void a(com.google.android.gms.common.api.c client, f listener) {
        }
    };

    /** SettingsApi */
    public static final SettingsApi d = new SettingsApi();

    public static class SettingsApi {
        /** checkLocationSettings() */
        public PendingResult a(com.google.android.gms.common.api.c client, LocationSettingsRequest request) {
            return new PendingResult();
        }
    }

    public static class PendingResult {
        /** setResultCallback() */
        public void a(com.google.android.gms.common.api.h<LocationSettingsResult> callback) {
            callback.a(new LocationSettingsResult(new Status(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE)));
        }
    }
}
