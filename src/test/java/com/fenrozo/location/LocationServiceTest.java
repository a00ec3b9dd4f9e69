/*
 * Tests build a LocationService on the app context and judge it only by effects they can observe:
 * whether resolveSettings shows a dialog, which LocationRequests the shadowed LocationManager
 * holds for each provider, and what listeners receive after a simulated fix. AppHost.tearDown runs
 * after each test.
 */
package com.fenrozo.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;

import com.fenrozo.epx.list.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** LocationService's rules, on the platform provider (the device has no Play services). */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static final int HIGH = 100, BALANCED = 102, LOW = 104, NO_POWER = 105;
    /**
     * The manager comes from the same app context the service gets, so its shadow holds the
     * requests the service makes.
     */
    private final LocationManager manager = (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    private List<LocationRequest> requests(String provider) {
        return shadowOf(manager).getLocationRequests(provider);
    }

    /** Whether resolveSettings asks the user to adjust the location settings. */
    private static boolean asksToAdjust(LocationService service) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The latest dialog is taken before the call, so a dialog left from an earlier call is not
        // counted as a new prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        service.resolveSettings(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean asked = dialog != before && dialog != null && dialog.isShowing();
        // Dismissing the dialog keeps a showing dialog from carrying over to the next check.
        if (asked) dialog.dismiss();
        return asked;
    }

    @Test
    public void priorityAndAccuracyChooseTheCriteriaOrThePassiveProvider() {
        // GPS is off and network is on, so only requirements that network can meet avoid a prompt.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        LocationService service = new LocationService(AppHost.app());
        assertTrue("5 m needs a fine provider, and only GPS is", asksToAdjust(service));

        service.setPriority(BALANCED);
        assertFalse(asksToAdjust(service));
        service.setPriority(HIGH);
        assertTrue(asksToAdjust(service));
        service.setPriority(LOW);
        assertFalse(asksToAdjust(service));
        // With LOW, accuracy 50 prompts again while 300 does not, so the accuracy setting can
        // tighten the criteria on its own.
        service.setAccuracy(50);
        assertTrue(asksToAdjust(service));
        service.setAccuracy(300);
        assertFalse(asksToAdjust(service));

        // HIGH comes first, so the check shows that NO_POWER takes over from a stricter earlier
        // priority.
        service.setPriority(HIGH);
        service.setPriority(NO_POWER);
        assertFalse("the passive provider needs no setting", asksToAdjust(service));
        // A null listener is accepted. The passive provider then holds exactly one request.
        service.startLocationUpdates(null);
        assertEquals(1, requests(LocationManager.PASSIVE_PROVIDER).size());
        service.setPriority(BALANCED);
        // Changing the priority away from NO_POWER drops the running passive request.
        assertTrue(requests(LocationManager.PASSIVE_PROVIDER).isEmpty());
    }

    @Test
    public void intervalAndDisplacementAreReappliedToRunningUpdates() {
        LocationService service = new LocationService(AppHost.app());
        service.setInterval(30000L);
        // Settings made before startLocationUpdates register nothing.
        assertTrue("nothing runs before start", requests(LocationManager.GPS_PROVIDER).isEmpty());

        service.startLocationUpdates(null);
        service.setInterval(10000L);
        service.setMinDisplacement(25);
        LocationRequest request = requests(LocationManager.GPS_PROVIDER).get(0);
        // Still one request after two changes, so each change replaces the running request rather
        // than adding another.
        assertEquals(1, requests(LocationManager.GPS_PROVIDER).size());
        assertEquals(10000L, request.getIntervalMillis());
        assertEquals(25f, request.getMinUpdateDistanceMeters(), 0f);

        service.close();
        assertTrue(requests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void fixesBecomeTheLastLocationAndReachTheListeners() {
        LocationService service = new LocationService(AppHost.app());
        assertNull(service.getLastLocation());
        final Location[] single = {null};
        final Location[] periodic = {null};
        service.updateLocation(location -> single[0] = location);
        service.startLocationUpdates(location -> periodic[0] = location);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        // The fix carries the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        AppHost.idle();

        assertEquals(48.85, service.getLastLocation().getLatitude(), 1e-9);
        // assertSame: the periodic listener receives the very object stored as the last location.
        assertSame(service.getLastLocation(), periodic[0]);
        // The one-shot listener from updateLocation receives the same fix.
        assertEquals(2.35, single[0].getLongitude(), 1e-9);
    }
}
