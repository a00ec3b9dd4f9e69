/*
 * Stand-in for Google Play services, which cannot be had here: a device without Play services.
 * f.a(context) reports them missing, so LocationService uses android.location instead. Only the
 * obfuscated members that LocationService names exist.
 */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    /** Only the priority is kept: without Play services no request is ever served. */
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    /** setPriority() */
    public LocationRequest a(int priority) {
        this.priority = priority;
        return this;
    }

    /** getPriority() */
    public int a() {
        return priority;
    }

    /** setNumUpdates() */
    public LocationRequest b(int numUpdates) {
        return this;
    }

    /** setInterval() */
    public LocationRequest a(long interval) {
        return this;
    }

    /** setFastestInterval() */
    public LocationRequest b(long fastestInterval) {
        return this;
    }

    /** setSmallestDisplacement() */
    public LocationRequest a(float smallestDisplacement) {
        return this;
    }
}
