/*
 * Exposes one location API over two backends: the constructor picks once between a Google Play
 * Services fused provider and the platform LocationManager, and every public call is forwarded
 * through the private LocationProvider interface. The outer fields updatesEnabled, interval,
 * minDisplacement, startListener and singleUpdateListener are shared state that both providers
 * read. Setters store a value and then call reapplyRequest, which removes the periodic listener
 * and registers it again only while updates are enabled. Periodic fixes go to startListener and
 * one-shot fixes to singleUpdateListener. The Play provider connects asynchronously, so
 * registrations and single updates asked for before the connection are held back until
 * onConnected.
 */
package com.fenrozo.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.List;

/**
 * "Wrapper" for Location Services. Abstracts the actual Location provider via {@link
 * LocationProvider}.
 */
public class LocationService {
    private static final String TAG = LocationService.class.getSimpleName();
    /**
     * Chosen once in the constructor and never replaced, so the backend cannot change for the life
     * of this object.
     */
    private LocationProvider provider;

    /**
     * Read by the one-shot listeners when a fix arrives, so each updateLocation call replaces the
     * previous recipient, including one whose request is still pending.
     */
    private LocationCallback singleUpdateListener;
    /**
     * Read by the periodic listeners at delivery time, so a new startLocationUpdates listener
     * takes effect without re-registering, and stopLocationUpdates leaves it set.
     */
    private LocationCallback startListener;

    /**
     * Reassigned by the PlatformLocationProvider constructor to the same context that this
     * constructor received.
     */
    private Context context;

    /**
     * Written only by the providers' startUpdates and stopUpdates, and read by reapplyRequest; it
     * starts false, so no periodic registration exists until startLocationUpdates.
     */
    private boolean updatesEnabled;

    /**
     * Milliseconds, used as both the interval and the fastest interval; it is read only when a
     * registration is made, so a change needs reapplyRequest.
     */
    private long interval;
    /**
     * Meters of movement required between periodic fixes, applied the same way as interval.
     */
    private float minDisplacement;

    public LocationService(Context context) {
        if (context == null) throw new RuntimeException("Context must not be null");
        this.context = context;

        // Availability is checked only here, so the provider is fixed even if Play Services
        // changes state later.
        boolean googleServicesAvailable = isPlayServicesAvailable(context);
        if (googleServicesAvailable) {
            Log.d(TAG, "Using Google Play Services (com.google.android.gms.location)");
            provider = new PlayServicesProvider(context);
        } else {
            Log.d(TAG, "Using Android API (android.location)");
            provider = new PlatformLocationProvider(context);
        }
        // Runs while interval is still 0, which does no harm because updatesEnabled is false and
        // reapplyRequest registers nothing; 5 meters maps to PRIORITY_HIGH_ACCURACY on Play
        // Services and to Criteria.ACCURACY_HIGH on the platform.
        setAccuracy(5);
        // 5 * 1000 gives a default period of 5000 ms.
        interval = 5 * 1000;
        minDisplacement = 1;
    }

    /**
     * Returns true if GooglePlay Location Services are available on this device.
     *
     * @param context context
     * @return true/false
     */
    private static boolean isPlayServicesAvailable(Context context) {
        // Any Exception or Error thrown by the check, for example when the Play Services classes
        // cannot be loaded, is logged and leaves this false, so the constructor falls back to the
        // platform provider.
        boolean available = false;
        try {
            int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            Log.d(TAG, "isGooglePlayServicesAvailable: " + status);
            if (status == 0) { //SUCCESS
                available = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "isGooglePlayServicesAvailable: " + e);
        } catch (Error err) {
            Log.e(TAG, "isGooglePlayServicesAvailable: " + err);
        }
        return available;
    }

    /**
     * Expects a LocationRequest priority constant; the platform provider maps it to a Criteria
     * accuracy or, for PRIORITY_NO_POWER, to the passive provider.
     */
    public void setPriority(int priority) {
        provider.setPriority(priority);
    }

    /**
     * Running updates are re-registered at once with the new period; if updates are stopped, the
     * value waits for the next start.
     */
    public void setInterval(long intervalMillis) {
        interval = intervalMillis;
        provider.reapplyRequest();
    }

    /**
     * Asks the user to adjust the location settings, if needed.
     *
     * @param activity current activity
     */
    public void resolveSettings(Activity activity) {
        provider.resolveSettings(activity);
    }

    /**
     * Starts listening for active location updates.
     */
    public void startLocationUpdates(LocationCallback startListener) {
        Log.d(TAG, "startLocationUpdates()");
        // Stored before the provider starts so that a fix arriving right after registration
        // already has a recipient.
        this.startListener = startListener;
        provider.startUpdates();
    }

    /**
     * Stops listening for active location updates.
     */
    public void stopLocationUpdates() {
        Log.d(TAG, "stopLocationUpdates()");
        provider.stopUpdates();
    }

    /**
     * Return last recorded location from this provider
     *
     * @return null or location
     */
    public Location getLastLocation() {
        // May be null: the platform provider returns null until its own listeners have received a
        // fix.
        Location rv = provider.getLastLocation();
        Log.d(TAG, "getLastLocation() returns " + rv);
        return rv;
    }

    /**
     * Sets the desired location accuracy.
     *
     * @param maxDistance maximum acceptable distance deviation from the real location, in meters
     */
    public void setAccuracy(int maxDistance) {
        provider.setDistanceAccuracy(maxDistance);
    }

    /**
     * Attempts to obtain a single updated location
     */
    public void updateLocation(LocationCallback singleUpdateListener) {
        Log.d(TAG, "updateLocation()");
        // Stored before the request because the platform provider can deliver on the main looper
        // as soon as the call returns.
        this.singleUpdateListener = singleUpdateListener;
        provider.requestSingleUpdate();
    }

    /**
     * Stops updates and release resources allocated by the current location provider
     */
    public void close() {
        Log.d(TAG, "close()");
        // Stopping first removes the periodic registration while the Play client is still
        // connected; release disconnects it afterwards.
        stopLocationUpdates();
        provider.release();
    }

    /**
     * The int is widened to float, because both backends take the displacement as a float.
     */
    public void setMinDisplacement(int minMovementMeters) {
        minDisplacement = minMovementMeters;
        provider.reapplyRequest();
    }

    /**
     * Location provider abstraction.
     */
    private interface LocationProvider {

        void setPriority(int priority);

        void resolveSettings(Activity activity);

        void startUpdates();

        void stopUpdates();

        void requestSingleUpdate();

        Location getLastLocation();

        void setDistanceAccuracy(int distance);

        void release();

        /**
         * Implementations remove their periodic listener and register it again from the shared
         * outer fields only when updatesEnabled is true.
         */
        void reapplyRequest();
    }

    /**
     * Location Provider implementation based on Google Play Services
     */
    private class PlayServicesProvider implements GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener, LocationProvider {

        private final String TAG = PlayServicesProvider.class.getSimpleName();

        /**
         * Connected once in the constructor; connected tracks its state through the callbacks
         * below.
         */
        private GoogleApiClient client;
        private LocationRequest locationRequest;
        private boolean connected;
        /**
         * Set when requestSingleUpdate runs while disconnected; onConnected clears it and issues
         * the request once, so several early calls still yield only one request.
         */
        private boolean updatesRequested;
        private FusedLocationProviderApi fusedApi = LocationServices.FusedLocationApi;
        /**
         * One fixed instance, so removeLocationUpdates in reapplyRequest can find the registration
         * it replaces.
         */
        private com.google.android.gms.location.LocationListener locationCallback = new com.google.android.gms.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (startListener != null) {
                    startListener.onLocation(location);
                }
            }
        };

        public PlayServicesProvider(Context context) {
            client = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build()
            ;
            // The result of connect arrives later through onConnected or onConnectionFailed; until
            // then connected stays false.
            client.connect();
            // Must exist before the outer constructor calls setAccuracy, which sets its priority
            // right after this constructor returns.
            locationRequest = new LocationRequest();
        }

        @Override
        public void resolveSettings(final Activity activity) {
            // With a null activity nothing is checked and no dialog can be shown.
            if (activity != null) {
                LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
                // Settings are checked against the shared request, so the current priority decides
                // what the check requires.
                builder.addLocationRequest(this.locationRequest);
                builder.setAlwaysShow(true);

                // The check is asynchronous; the callback runs after this method has returned.
                LocationServices.SettingsApi
                        .checkLocationSettings(this.client, builder.build())
                        .setResultCallback(new ResultCallback<LocationSettingsResult>() {
                            @Override
                            public void onResult(LocationSettingsResult locationSettingsResult) {
                                Status status = locationSettingsResult.getStatus();
                                switch (status.getStatusCode()) {
                                    case LocationSettingsStatusCodes.SUCCESS:
                                        //All location settings are satisfied
                                        break;
                                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                        //Location settings are not satisfied.
                                        //Show the user a dialog to upgrade location settings
                                        try {
                                            // The activity receives the user's choice with the
                                            // request code GPS_SETTINGS_CHANGED, which is shared
                                            // with the platform provider.
                                            status.startResolutionForResult(activity, PlatformLocationProvider.GPS_SETTINGS_CHANGED);
                                        } catch (IntentSender.SendIntentException e) {
                                            //PendingIntent unable to execute request.
                                            e.printStackTrace();
                                        }
                                        break;
                                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                        //Location settings are not satisfied.
                                        //However, we have no way to fix the settings so we won't show the dialog.
                                        break;
                                    default:
                                        Log.e(TAG, "Unknown LocationSettingsResult " + locationSettingsResult);
                                        break;

                                }
                            }
                        });

            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            Log.d(TAG, "Connected to Google API");
            connected = true;
            // Registers the periodic listener now if startLocationUpdates was called before the
            // connection.
            reapplyRequest();
            // Serves, once, a single update that was asked for before the connection was
            // established.
            if (updatesRequested) {
                updatesRequested = false;
                requestSingleUpdate();
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.d(TAG, "Connection to Google API suspended");
            // With connected false, reapplyRequest skips registration and requestSingleUpdate only
            // records the request until onConnected runs again.
            connected = false;
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.d(TAG, "Connection to Google API failed");
            // The constructor is the only place in this class that calls connect, so after a
            // failure nothing is registered and single updates are only recorded.
            connected = false;
        }

        @Override
        public void setDistanceAccuracy(int maxDistance) {
            // Worked thresholds: 5 gives HIGH_ACCURACY, 80 gives BALANCED_POWER_ACCURACY, 2000
            // gives LOW_POWER and 20000 gives NO_POWER; the platform provider splits at 100 and
            // 500 instead.
            if (maxDistance <= 50) {//Within approximate distance of 50 meters.
                setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else if (maxDistance <= 100) {//Within approximate distance of 100 meters.
                setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            } else if (maxDistance <= 10000) {//Within approximate distance of 10 kilometers.
                setPriority(LocationRequest.PRIORITY_LOW_POWER);
            } else {//Best effort, use passive
                setPriority(LocationRequest.PRIORITY_NO_POWER);
            }
        }

        @Override
        public void release() {
            // close calls stopUpdates before this, so the periodic registration is removed while
            // the client is still connected.
            client.disconnect();
        }

        @Override
        public Location getLastLocation() {
            return fusedApi.getLastLocation(client);
        }

        @Override
        public void setPriority(int priority) {
            locationRequest.setPriority(priority);
            reapplyRequest();
        }

        @Override
        public void startUpdates() {
            Log.d(TAG, "startLocationUpdates()");
            updatesEnabled = true;
            reapplyRequest();
        }

        @Override
        public void stopUpdates() {
            Log.d(TAG, "stopLocationUpdates()");
            updatesEnabled = false;
            reapplyRequest();
        }

        @Override
        public void requestSingleUpdate() {
            if (!connected) {
                updatesRequested = true;
            } else {
                // A separate request keeps the one-shot settings from changing the periodic
                // request.
                LocationRequest request = new LocationRequest();
                request.setPriority(this.locationRequest.getPriority());
                // One update with zero intervals and zero displacement asks for the first
                // available fix; setNumUpdates(1) ends the request after it.
                request.setNumUpdates(1);
                request.setFastestInterval(0L);
                request.setInterval(0L);
                request.setSmallestDisplacement(0.0F);
                // A new listener is made for each call, and it reads singleUpdateListener when the
                // fix arrives, not when it is requested.
                fusedApi.requestLocationUpdates(client, request, new com.google.android.gms.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (singleUpdateListener != null) {
                            singleUpdateListener.onLocation(location);
                        }
                    }
                });
            }
        }

        @Override
        public void reapplyRequest() {
            // Nothing is registered while disconnected; onConnected calls this again after
            // connecting.
            if (connected) {
                // Removing before adding keeps repeated calls from leaving two registrations of
                // the same listener.
                fusedApi.removeLocationUpdates(client, locationCallback);
                if (updatesEnabled) {
                    locationRequest.setSmallestDisplacement(minDisplacement);
                    // Fastest and normal interval are equal, so with the default 5000 ms fixes are
                    // requested every 5000 ms and none faster.
                    locationRequest.setFastestInterval(interval);
                    locationRequest.setInterval(interval);
                    fusedApi.requestLocationUpdates(client, locationRequest, locationCallback);
                }
            }
        }
    }

    /**
     * Location Provider implementation based on Android API
     */
    private class PlatformLocationProvider implements LocationProvider {
        private final String TAG = PlatformLocationProvider.class.getSimpleName();

        /**
         * Request code that PlayServicesProvider also passes to startResolutionForResult, so an
         * activity sees one code from either backend.
         */
        private static final int GPS_SETTINGS_CHANGED = 777;
        /**
         * Same action string as the platform's location source settings screen.
         */
        private static final String LOCATION_SOURCE_SETTINGS_INTENT = "android.settings.LOCATION_SOURCE_SETTINGS";

        private LocationManager locationManager;
        private Criteria criteria;
        /**
         * When null, providers are chosen by criteria; only setPriority(PRIORITY_NO_POWER) sets
         * it, to PASSIVE_PROVIDER, and any setPriority or setDistanceAccuracy call clears it
         * first.
         */
        private String forcedProvider;

        /**
         * Records the fix as lastLocation before notifying, so getLastLocation already returns it
         * inside the callback.
         */
        private LocationListener oneShotListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastLocation = location;
                Log.d(TAG, "onLocationChanged(One-Shot): " + lastLocation);
                if (singleUpdateListener != null) {
                    singleUpdateListener.onLocation(lastLocation);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        /**
         * Status and provider-state changes all call reapplyRequest, so the criteria-based
         * registration is made again against the providers that are enabled now.
         */
        private LocationListener periodicListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                Log.d(TAG, "onLocationChanged(periodic): " + location);
                lastLocation = location;
                if (startListener != null) {
                    startListener.onLocation(lastLocation);
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(TAG, "onStatusChanged: " + provider);
                reapplyRequest();
            }

            @Override
            public void onProviderEnabled(String provider) {
                Log.d(TAG, "onProviderEnabled: " + provider);
                reapplyRequest();
            }

            @Override
            public void onProviderDisabled(String provider) {
                Log.d(TAG, "onProviderDisabled: " + provider);
                reapplyRequest();
            }
        };
        /**
         * Set only by the two listeners here, so getLastLocation returns null until this service
         * receives its first fix.
         */
        private Location lastLocation;

        private PlatformLocationProvider(Context context) {
            LocationService.this.context = context;
            locationManager = (LocationManager) LocationService.this.context.getSystemService(Context.LOCATION_SERVICE);
            criteria = new Criteria();
            // updatesEnabled is false at construction, so this only removes a listener and
            // registers nothing.
            reapplyRequest();
        }

        @Override
        public void resolveSettings(final Activity activity) {
            if (forcedProvider == null) {//not needed for PASSIVE_PROVIDER
                // Passing true limits the list to enabled providers that match the criteria.
                List<String> providers = locationManager.getProviders(criteria, true);
                // The dialog appears only when no enabled provider matches; with one or more,
                // nothing is shown.
                if (providers == null || providers.size() < 1) {
                    new AlertDialog.Builder(activity)
                            .setTitle(AppResources.AppStrings.adjust_location_settings_title)
                            .setMessage(AppResources.AppStrings.adjust_location_settings_message)
                            .setPositiveButton(AppResources.AppStrings.yes,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // If no activity handles the settings action, the
                                            // exception is dropped and the dialog simply closes.
                                            try {
                                                Intent intent = new Intent(LOCATION_SOURCE_SETTINGS_INTENT);
                                                activity.startActivity(intent);
                                            } catch (ActivityNotFoundException e) {
                                                /*ignore*/
                                            }
                                        }
                                    })
                            .setNegativeButton(AppResources.AppStrings.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }
        }

        @Override
        public void release() {
            // A single update still pending is not delivered after release.
            locationManager.removeUpdates(oneShotListener);
        }

        @Override
        public Location getLastLocation() {
            return lastLocation;
        }

        @Override
        public void setDistanceAccuracy(int maxDistance) {
            forcedProvider = null;
            // Worked thresholds: 5 gives ACCURACY_HIGH, 300 gives ACCURACY_MEDIUM and 1000 gives
            // ACCURACY_LOW, so 80 is high accuracy here but balanced accuracy on Play Services.
            if (maxDistance <= 100) {//within 100 meters
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            } else if (maxDistance <= 500) {//within 500 meters
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
            } else {//beyond 500 meters
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
            }
            reapplyRequest();
        }

        @Override
        public void setPriority(int priority) {
            // A priority matching none of the four constants keeps the previous criteria accuracy
            // but still leaves passive mode.
            forcedProvider = null;
            if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
            } else if (priority == LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY) {
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_MEDIUM);
            } else if (priority == LocationRequest.PRIORITY_LOW_POWER) {
                criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
            } else if (priority == LocationRequest.PRIORITY_NO_POWER) {
                forcedProvider = LocationManager.PASSIVE_PROVIDER;
            }
            reapplyRequest();
        }

        @Override
        public void startUpdates() {
            Log.d(TAG, "startLocationUpdates()");
            updatesEnabled = true;
            reapplyRequest();
        }

        @Override
        public void stopUpdates() {
            Log.d(TAG, "stopLocationUpdates()");
            updatesEnabled = false;
            reapplyRequest();
        }

        @Override
        public void requestSingleUpdate() {
            try {
                if (forcedProvider != null) {
                    // The main looper makes the callback run on the main thread.
                    locationManager.requestSingleUpdate(forcedProvider, oneShotListener, LocationService.this.context.getMainLooper());
                } else {
                    locationManager.requestSingleUpdate(criteria, oneShotListener, LocationService.this.context.getMainLooper());
                }
            } catch (Exception e) {
                Log.e(TAG, "updateLocation: " + e);
            }
        }

        @Override
        public void reapplyRequest() {
            // Removal comes first, so a stop, or a change while updates are stopped, leaves no
            // periodic registration.
            locationManager.removeUpdates(periodicListener);
            if (updatesEnabled) {
                try {
                    if (forcedProvider != null) {
                        // interval is passed in milliseconds and minDisplacement in meters, the
                        // same values the Play provider uses.
                        locationManager.requestLocationUpdates(forcedProvider, interval, minDisplacement, periodicListener, LocationService.this.context.getMainLooper());
                    } else {
                        locationManager.requestLocationUpdates(interval, minDisplacement, criteria, periodicListener, LocationService.this.context.getMainLooper());
                    }
                } catch (Exception e) {
                    Log.e(TAG, "requestLocationUpdates: " + e.getMessage());
                }
            }
        }
    }
}
