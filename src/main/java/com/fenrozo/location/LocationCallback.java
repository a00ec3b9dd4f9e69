package com.fenrozo.location;

import android.location.Location;

/**
 * Recipient of location notifications.
 */
public interface LocationCallback {

    /**
     * Called when a new location is detected.
     *
     * @param location location
     */
    void onLocation(Location location);
}
