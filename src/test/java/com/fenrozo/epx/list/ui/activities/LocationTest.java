/*
 * Robolectric tests that open list screens with Pro unlocked and a simulated location provider.
 * They check that a scan is stamped with the current fix, that the stamp shows on screen and in
 * the CSV and tab-separated shares, and how the app reacts when there is no fix or no provider.
 * setUp installs a one-camera scan service, makes the user Pro and sets store_location to "3", the
 * value under which a barcode without a fix is refused. The static helpers prefs, locationManager
 * and fix are also called from other test classes in this package, such as NfcTest.
 */
package com.fenrozo.epx.list.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeItem;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.scanservice.ScanService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Location stamps on scans (Pro), from the platform provider of the simulated device. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * The scan service returned by the host; a test feeds a barcode into it before pressing the
     * scan button.
     */
    private ScanService service;

    @Before
    public void setUp() {
        service = AppHost.installScanService(new ScannerInfoImpl("Built-in camera", 1L, 1));
        ProTest.becomePro();
        prefs().edit().putString("store_location", "3").commit();
    }

    @After
    public void tearDown() throws Exception {
        // Reuses ProTest's cleanup, which clears the owned SKU, restores the debug level and tears
        // down the host.
        new ProTest().tearDown();
    }

    static android.content.SharedPreferences prefs() {
        return ((BarlimanApplication) AppHost.app()).getPreferences();
    }

    static LocationManager locationManager() {
        return (LocationManager) AppHost.app().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a GPS-provider fix stamped with the current time, as a fresh fix from a real provider
     * would be.
     */
    static Location fix(double latitude, double longitude, double altitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    @Test
    public void aScanWithAFixCarriesItsLocation() throws Exception {
        prefs().edit().putBoolean("display_location", true).commit();
        BarcodeList shelf = ListsTest.list("Shelf");
        Activity detail = ListsTest.openList(shelf);
        // The fix is simulated only after the list screen is open, and idle runs the pending
        // main-looper work so the fix arrives before the scan.
        shadowOf(locationManager()).simulateLocation(fix(48.85, 2.35, 35));
        AppHost.idle();

        ScanningTest.scan(detail, service, "4006381333931");
        BarcodeItem item = shelf.getItems().get(0);
        // The item holds floats, so 48.85 is stored as the float nearest to it, which prints as
        // 48.849998 at six decimals in the on-screen text below, while the CSV prints the shorter
        // 48.85.
        assertEquals(48.85f, item.latitude, 0f);
        assertEquals(2.35f, item.longitude, 0f);
        assertEquals(35f, item.altitude, 0f);
        assertTrue(AppHost.describe(detail), AppHost.describe(detail).contains("Location: 48.849998, 2.350000"));

        // Reads the CSV written under share in the app's files dir; the header carries the three
        // location columns, each value is quoted, and the count comes last.
        String csv = new String(java.nio.file.Files.readAllBytes(new java.io.File(detail.getFilesDir(), "share/Shelf.csv").toPath()));
        assertTrue(csv, csv.startsWith("Barcode,Format,Timestamp,Latitude,Longitude,Altitude,Count\n"));
        assertTrue(csv, csv.contains(",\"48.85\",\"2.35\",\"35.0\",\"1\"\n"));
        // With tab format and share_location on, each item becomes one line of barcode, latitude,
        // longitude and altitude with no count. invalidateOptionsMenu is called so the share
        // intent read next reflects the new preferences.
        prefs().edit().putString("share_format", "tab").putBoolean("share_location", true).commit();
        detail.invalidateOptionsMenu();
        AppHost.idle();
        assertEquals("4006381333931\t48.85\t2.35\t35.0\n", ListsTest.shareIntent(detail).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutAFixNothingIsStored() throws Exception {
        BarcodeList shelf = ListsTest.list("Shelf");
        Activity detail = ListsTest.openList(shelf);

        // addBarcode on the fragment adds a value without the scan service, so the location gate
        // is tested on its own.
        BarcodeListFragment fragment = (BarcodeListFragment) detail.getFragmentManager().findFragmentById(R.id.barcode_list_container);
        fragment.addBarcode("111", "EAN-13");
        AppHost.idle();
        // With store_location at "3" and no fix, the barcode is refused with a toast and the list
        // stays empty.
        assertEquals("Location not available! Please check settings.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shelf.countItems());

        // Pressing scan without a fix shows a dialog instead, and confirming it starts
        // SettingsActivity, still with nothing stored.
        detail.findViewById(R.id.scan_button).performClick();
        AlertDialog noLocation = AppHost.dialog();
        assertEquals(detail.getString(R.string.error_no_location_title), shadowOf(noLocation).getTitle().toString());
        ListsTest.ok(noLocation);
        assertEquals(SettingsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, shelf.countItems());

        // Once store_location is "1", the same barcode is accepted without any fix.
        prefs().edit().putString("store_location", "1").commit();
        fragment.addBarcode("111", "EAN-13");
        assertEquals("a fix is no longer needed", 1, shelf.countItems());
    }

    @Test
    public void withNoLocationSourceOnTheUserIsAskedToTurnOneOn() throws Exception {
        // With GPS turned off, merely opening a list asks to open the system location settings;
        // Yes starts that settings action.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Activity detail = ListsTest.openList(ListsTest.list("Shelf"));

        AlertDialog adjust = AppHost.dialog();
        assertEquals("Location settings", shadowOf(adjust).getTitle().toString());
        assertEquals("Yes", adjust.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("No", adjust.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        ListsTest.ok(adjust);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(detail).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsChooseTheAccuracyAndLeavingProStopsUpdates() throws Exception {
        // Only the network provider is on, so opening the list leaves one running update request
        // plus a GPS dialog, which is dismissed here.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BarcodeList shelf = ListsTest.list("Shelf");
        ListsTest.openList(shelf);
        AppHost.dialog().dismiss();
        assertEquals(1, periodicRequests());

        // The DEBUG level makes Settings offer consume_preference_button, which is clicked at the
        // end, as in ProTest.
        com.fenrozo.epx.scanning.internal.Debug.debugLevel = android.util.Log.DEBUG;
        SettingsActivity settings = ProTest.openSettings();
        // Settings opened under "3" shows a dialog again, because GPS is still off.
        assertTrue("high accuracy wants GPS", AppHost.dialog() != null);
        AppHost.dialog().dismiss();
        android.preference.ListPreference store = (android.preference.ListPreference) settings.findPreference("store_location");
        // Does what the preference's dialog does: the change listener decides, and the value is
        // stored only when it returns true.
        if (store.getOnPreferenceChangeListener().onPreferenceChange(store, "2")) store.setValue("2");
        AppHost.idle();
        // Under "2" no dialog appears, because the network provider is on.
        assertNull("balanced accuracy does with the network", AppHost.dialog());
        assertEquals("Balanced power and accuracy", store.getSummary().toString());

        ProTest.click(settings.findPreference("location_settings"));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        // Consuming the purchase leaves Pro, and after that no running request remains.
        ProTest.click(settings.findPreference("consume_preference_button"));
        assertEquals(0, periodicRequests());
    }

    /** Requests for running updates; those for one fix end by themselves. */
    private static int periodicRequests() {
        int count = 0;
        for (String provider : locationManager().getAllProviders()) {
            for (android.location.LocationRequest request : shadowOf(locationManager()).getLocationRequests(provider)) {
                // Any maxUpdates other than 1, including the unlimited default, counts as a
                // running request.
                if (request.getMaxUpdates() != 1) count++;
            }
        }
        return count;
    }
}
