/*
 * Robolectric tests of choosing a scanner and scanning, wired through BarlimanApplication to a
 * scan service that the host installs with zero, one or two scanners. A lone scanner is chosen and
 * saved to scanner_id without asking, and several new ones bring up a choice dialog. The open
 * list's screen then uses the chosen scanner through easyScanner. scan feeds a barcode to the
 * service and then presses the scan button; openFirstList opens a list by clicking its row. Each
 * failure (no service, not connected, no scanners, no scanner open) ends in its own dialog or
 * toast.
 */
package com.fenrozo.epx.list.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.widget.ListView;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeItem;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.scanning.api.Constants.Symbologies;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.epx.scanning.scanservice.ScanService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Scanning through the app as BarlimanApplication joins it, against the scan-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScanningTest {
    /**
     * Scanners with ids 1 and 2, which scanner_id stores as the strings "1" and "2".
     */
    private static final ScannerInfoImpl CAMERA = new ScannerInfoImpl("Built-in camera", 1L, 1);
    private static final ScannerInfoImpl USB = new ScannerInfoImpl("USB scanner", 2L, 2);

    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    private static BarlimanApplication app() {
        return (BarlimanApplication) AppHost.app();
    }

    /** Clicks the list's first row; on a phone that opens the list's own screen. */
    static Activity openFirstList(Activity lists) throws Exception {
        // Builds the first row's view from the adapter and clicks it with that row's position and
        // id, as a tap would; followStartedActivity then brings up the screen the click started.
        ListView listView = AppHost.listViews(lists.getWindow().getDecorView()).get(0);
        listView.performItemClick(listView.getAdapter().getView(0, null, listView), 0, listView.getAdapter().getItemId(0));
        AppHost.idle();
        return AppHost.followStartedActivity(lists).get();
    }

    static Activity scan(Activity activity, ScanService service, String barcode) {
        // The barcode is queued as EAN-13 before the press, so the press has a barcode to return.
        service.feed(barcode, Symbologies.SYMBOLOGY_EAN_13);
        activity.findViewById(R.id.scan_button).performClick();
        AppHost.idle();
        return activity;
    }

    @Test
    public void oneScannerIsChosenAndTheOpenListUsesIt() throws Exception {
        AppHost.installScanService(CAMERA);
        new BarcodeList("Shelf").save();
        ActivityController<? extends Activity> lists = AppHost.launch();

        // With only one scanner the choice is made without asking, announced by a toast and saved
        // as "1".
        assertEquals("Using scanner: Built-in camera", ShadowToast.getTextOfLatestToast());
        assertEquals("1", app().getPreferences().getString("scanner_id", null));
        ScanManager connected = app().getScanManager();
        lists.recreate();
        // assertSame checks identity, so the manager must be the very same object after
        // recreation, not an equal one.
        assertSame("the only screen, recreated, keeps the connected manager", connected, app().getScanManager());

        openFirstList(lists.get());
        // The list screen opens the saved scanner, and that scanner reports ready.
        assertEquals(CAMERA.getId(), app().easyScanner.getScannerInfo().getId());
        assertTrue(app().easyScanner.isScannerReady());
    }

    @Test
    public void severalNewScannersAreOfferedForChoice() throws Exception {
        AppHost.installScanService(CAMERA, USB);
        new BarcodeList("Shelf").save();
        AppHost.launch();

        AlertDialog choice = AppHost.dialog();
        assertEquals("Built-in camera | USB scanner", AppHost.texts(choice.getListView()));
        // Clicking the second entry saves its id, "2".
        shadowOf(choice).clickOnItem(1);
        assertEquals("2", app().getPreferences().getString("scanner_id", null));
    }

    @Test
    public void scansLandInTheOpenListAndDuplicatesFollowThePreference() throws Exception {
        ScanService service = AppHost.installScanService(CAMERA);
        BarcodeList shelf = new BarcodeList("Shelf");
        shelf.save();
        Activity detail = openFirstList(AppHost.launch().get());

        // A scan adds an item holding the value and the symbology name, and the title counts
        // items. The screen text shows the value indented by two spaces.
        scan(detail, service, "4006381333931");
        BarcodeItem item = shelf.getItems().get(0);
        assertEquals("4006381333931", item.value);
        assertEquals("EAN-13", item.symbology);
        assertEquals("Shelf (1)", detail.getTitle().toString());
        assertTrue(AppHost.describe(detail), AppHost.describe(detail).contains("  4006381333931"));

        // Under the default duplicate handling the same barcode is added as a second row.
        scan(detail, service, "4006381333931");
        assertEquals(2, shelf.countItems());

        app().getPreferences().edit().putString("duplicate_handling", "count").commit();
        // Under "count" the repeat raises the first item's count from 1 to 2 instead of adding a
        // row, so there are still two rows.
        scan(detail, service, "4006381333931");
        assertEquals(2, shelf.countItems());
        assertEquals(Integer.valueOf(2), shelf.getItems().get(0).count);

        app().getPreferences().edit().putString("duplicate_handling", "discard").commit();
        // Under "discard" the repeat is dropped, so there are still two rows and the count stays
        // 2. The title counts rows, hence "Shelf (2)".
        scan(detail, service, "4006381333931");
        assertEquals(2, shelf.countItems());
        assertEquals(Integer.valueOf(2), shelf.getItems().get(0).count);
        assertEquals("Shelf (2)", detail.getTitle().toString());
    }

    @Test
    public void scanWithoutScanServiceOffersToInstallIt() throws Exception {
        // No scan service is installed here, so pressing scan shows the no-scan-service dialog.
        new BarcodeList("Shelf").save();
        Activity detail = openFirstList(AppHost.launch().get());

        detail.findViewById(R.id.scan_button).performClick();
        assertEquals(detail.getString(R.string.error_no_scan_service), shadowOf(AppHost.dialog()).getTitle().toString());
    }

    @Test
    public void scanWhileNotConnectedSaysSo() throws Exception {
        AppHost.installScanService(CAMERA);
        // Binding to the scan service is refused, so the app never connects and the press only
        // shows the not-connected toast.
        shadowOf(AppHost.app()).declareComponentUnbindable(Utilities.getScanServiceIntent().getComponent());
        new BarcodeList("Shelf").save();
        Activity detail = openFirstList(AppHost.launch().get());

        detail.findViewById(R.id.scan_button).performClick();
        AppHost.idle();
        assertEquals(detail.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanWithoutScannersSaysNoneIsAvailable() throws Exception {
        // A service with no scanners, which leads to the no-scanners dialog on the press.
        AppHost.installScanService();
        new BarcodeList("Shelf").save();
        Activity detail = openFirstList(AppHost.launch().get());

        detail.findViewById(R.id.scan_button).performClick();
        assertEquals(detail.getString(R.string.no_scanners_avail), shadowOf(AppHost.dialog()).getTitle().toString());
    }

    @Test
    public void scanWithNoScannerOpenOffersTheChooser() throws Exception {
        AppHost.installScanService(CAMERA, USB);
        new BarcodeList("Shelf").save();
        Activity lists = AppHost.launch().get();
        AppHost.dialog().dismiss(); // the choice between the two new scanners
        Activity detail = openFirstList(lists);

        // There are two scanners and none has been chosen, so the press shows
        // scanner-not-available. Its positive button opens the chooser, and picking entry 0 opens
        // the camera.
        detail.findViewById(R.id.scan_button).performClick();
        AlertDialog notAvailable = AppHost.dialog();
        assertEquals(detail.getString(R.string.selected_scanner_not_avail), shadowOf(notAvailable).getTitle().toString());
        notAvailable.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        AlertDialog chooser = AppHost.dialog();
        assertEquals(detail.getString(R.string.select_scanner), shadowOf(chooser).getTitle().toString());
        shadowOf(chooser).clickOnItem(0);
        assertEquals(CAMERA.getId(), app().easyScanner.getScannerInfo().getId());
    }

    @Test
    public void settingsListTheScannersAndChoosingOneOpensIt() throws Exception {
        AppHost.installScanService(CAMERA, USB);
        new BarcodeList("Shelf").save();
        // A preset scanner_id of "2" makes the list screen open the USB scanner.
        app().getPreferences().edit().putString("scanner_id", "2").commit();
        Activity lists = AppHost.launch().get();
        Activity detail = openFirstList(lists);
        assertEquals(USB.getId(), app().easyScanner.getScannerInfo().getId());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppHost.idle();
        ListPreference scanner = (ListPreference) settings.findPreference("scanner_id");
        // The entries come from the service's scanners in the service's order, and the summary
        // shows the name of the chosen one.
        assertEquals("Built-in camera | USB scanner", String.join(" | ", scanner.getEntries()));
        assertEquals("2", scanner.getValue());
        assertEquals("USB scanner", scanner.getSummary().toString());

        // what the preference's dialog does when the user picks the first scanner
        if (scanner.getOnPreferenceChangeListener().onPreferenceChange(scanner, "1")) scanner.setValue("1");
        AppHost.idle();
        // After the change, both the summary and the opened scanner follow the new value.
        assertEquals("Built-in camera", scanner.getSummary().toString());
        assertEquals(CAMERA.getId(), app().easyScanner.getScannerInfo().getId());
        assertNotNull(detail);
    }
}
