/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.location;

public class LocationSettingsRequest {
    LocationSettingsRequest() {
    }

    /** Builder */
    public static class a {
        /** addLocationRequest() */
        public a a(LocationRequest request) {
            return this;
        }

        /** setAlwaysShow() */
        public a a(boolean alwaysShow) {
            return this;
        }

        /** build() */
        public LocationSettingsRequest a() {
            return new LocationSettingsRequest();
        }
    }
}
