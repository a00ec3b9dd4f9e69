/*
 * Robolectric tests of the Pro gate. Pro status follows only the SKUs the billing helper reports
 * as owned, not the is_pro preference, and the Settings screen enables or disables the Pro
 * preferences to match. becomePro marks the SKU owned before calling startBilling, so billing sees
 * the new ownership; a later change of ownership takes effect only when startBilling runs again.
 * openSettings and click are shared with the other test classes here, which also reuse tearDown
 * through a new instance.
 */
package com.fenrozo.epx.list.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.edition.IabHelper;
import com.fenrozo.epx.list.edition.ProUpgradeUtility;
import com.fenrozo.epx.scanning.internal.Debug;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

/** The Pro gate, the purchase flow against the billing stand-in, and the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ProTest {
    /**
     * The one SKU the tests mark owned; becomePro and tearDown both use it.
     */
    static final String SKU = "pro_upgrade";
    /**
     * Captured when the instance is built, so that tearDown can restore it.
     */
    private final int debugLevel = Debug.debugLevel;

    @After
    public void tearDown() throws Exception {
        IabHelper.setOwnedForTest(SKU, false);
        Debug.debugLevel = debugLevel;
        AppHost.tearDown();
    }

    /** Runs the billing start the application runs in onCreate, against the store as it is now. */
    static void startBilling() {
        BarlimanApplication app = (BarlimanApplication) AppHost.app();
        String[] values = app.getResources().getStringArray(R.array.list_pro_upgrade_values);
        String[] types = app.getResources().getStringArray(R.array.list_pro_upgrade_types);
        Map<String, String> skus = new HashMap<>();
        // Pairs each SKU with the type at the same index. A types array shorter than the values
        // array throws, and extra types are ignored.
        for (int i = 0; i < values.length; i++) {
            skus.put(values[i], types[i]);
        }
        // Runs against whatever ownership is set at that moment; idle then runs the pending
        // main-looper work before the caller checks isPro.
        ProUpgradeUtility.init(app, app.decodeKey(), skus);
        AppHost.idle();
    }

    /** Makes the user Pro the only way the stand-in allows: the test marks a SKU owned. */
    public static void becomePro() {
        IabHelper.setOwnedForTest(SKU, true);
        startBilling();
    }

    static SettingsActivity openSettings() {
        // setup takes the screen through its lifecycle until it is visible, and idle runs what
        // that posts.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        AppHost.idle();
        return settings;
    }

    static void click(Preference preference) {
        // Calls the click listener directly rather than clicking a view; this fails on a
        // preference that has no listener.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        AppHost.idle();
    }

    @Test
    public void nothingOwnedMeansNotProWhateverThePreferenceSays() {
        // From a fresh state nothing is owned, so the user is not Pro and an upgrade is offered.
        assertFalse(ProUpgradeUtility.isPro());
        assertTrue(ProUpgradeUtility.isUpgradeAvailable());

        ((BarlimanApplication) AppHost.app()).getPreferences().edit().putBoolean("is_pro", true).commit();
        // Even with is_pro forced to true, restarting billing finds nothing owned, keeps the user
        // non-Pro and writes is_pro back to false.
        startBilling();
        assertFalse(ProUpgradeUtility.isPro());
        assertFalse(((BarlimanApplication) AppHost.app()).getPreferences().getBoolean("is_pro", true));
    }

    @Test
    public void buyingEndsUnpaidAndUnlocksNothing() {
        SettingsActivity settings = openSettings();
        Preference upgrade = settings.findPreference("upgrade_preference_button");
        assertNotNull(upgrade);
        // Without Pro, and at the default debug level, the consume button is absent.
        assertNull(settings.findPreference("consume_preference_button"));

        click(upgrade);
        AlertDialog offers = AppHost.dialog();
        assertEquals(settings.getString(R.string.upgrade_barliman_title), shadowOf(offers).getTitle().toString());
        assertEquals("Pro, one-time purchase | Pro, yearly subscription", AppHost.texts(offers.getListView()));
        // Confirming the offer runs the purchase flow, yet nothing becomes owned and the upgrade
        // is still offered.
        offers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertFalse(ProUpgradeUtility.isPro());
        assertTrue(ProUpgradeUtility.isUpgradeAvailable());
        // The result is passed to the activity, then to handleActivityResult, which returns false,
        // so the result is not taken as a purchase and sync_to_sheets stays disabled.
        settings.onActivityResult(100001, Activity.RESULT_OK, new Intent());
        assertFalse(ProUpgradeUtility.handleActivityResult(settings, 100001, Activity.RESULT_OK, new Intent()));
        assertFalse(settings.findPreference("sync_to_sheets").isEnabled());
    }

    @Test
    public void anOwnedSkuMakesTheUserProUntilItIsConsumed() throws Exception {
        new BarcodeList("Shelf").save();
        ActivityController<? extends Activity> lists = AppHost.launch();
        Activity before = lists.get();

        // becomePro while the list screen is alive: the status change recreates it, so lists.get()
        // returns a different instance.
        becomePro();
        assertTrue(ProUpgradeUtility.isPro());
        assertFalse(ProUpgradeUtility.isUpgradeAvailable());
        assertNotSame("pro_status_changed recreates the list screen", before, lists.get());

        // At the DEBUG level Settings offers the consume button used below, and no longer offers
        // the upgrade button.
        Debug.debugLevel = android.util.Log.DEBUG;
        SettingsActivity settings = openSettings();
        assertNull(settings.findPreference("upgrade_preference_button"));
        // Once the user is Pro, every one of these keys is enabled.
        for (String key : new String[]{"display_location", "store_location", "sync_to_sheets", "nfc_value_source"}) {
            assertTrue(key, settings.findPreference(key).isEnabled());
        }

        click(settings.findPreference("consume_preference_button"));
        assertFalse(ProUpgradeUtility.isPro());
        assertTrue(ProUpgradeUtility.isUpgradeAvailable());
        int restarts = 0;
        // Counts the restart log lines. There are two status changes, becoming Pro and then
        // consuming, and each is logged once by the list screen alive at that time.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ScanListActivity")) {
            if (item.msg.equals("Pro status changed; restarting")) restarts++;
        }
        assertEquals("only the living list screen hears each change", 2, restarts);
    }

    @Test
    public void settingsOpenFromBothListScreensAndGateTheProPreferences() throws Exception {
        BarcodeList shelf = new BarcodeList("Shelf");
        // A spreadsheet id linked by hand; the last check proves it survives a Settings visit
        // without Pro.
        shelf.gspreadsheetId = "abc";
        shelf.save();
        Activity lists = AppHost.launch().get();
        // Settings can be started from the menus of both the lists screen and the list's own
        // screen.
        shadowOf(lists).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(lists).getNextStartedActivity().getComponent().getClassName());
        Activity detail = ListsTest.openList(shelf);
        shadowOf(detail).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());

        SettingsActivity settings = openSettings();
        // On the default screen size Settings is single-pane.
        assertFalse(settings.onIsMultiPane());
        // Without Pro, each of these keys is disabled and its summary is the feature_in_pro text.
        for (String key : new String[]{"share_location", "display_location", "store_location", "sync_to_sheets",
                "sync_all_lists", "sync_file_method", "nfc_value_source"}) {
            assertFalse(key, settings.findPreference(key).isEnabled());
            assertEquals(key, settings.getString(R.string.feature_in_pro), settings.findPreference(key).getSummary().toString());
        }
        // share_timestamp and share_symbology are disabled under the CSV format and become enabled
        // under tab, while share_location stays disabled without Pro.
        assertFalse(settings.findPreference("share_timestamp").isEnabled());
        assertFalse(settings.findPreference("share_symbology").isEnabled());

        ListPreference format = (ListPreference) settings.findPreference("share_format");
        assertEquals("CSV file", format.getSummary().toString());
        // Does what the list preference's dialog does: the value is stored only when the listener
        // accepts it, and the summary follows the new value.
        if (format.getOnPreferenceChangeListener().onPreferenceChange(format, "tab")) format.setValue("tab");
        assertEquals("Tab-separated text", format.getSummary().toString());
        assertTrue(settings.findPreference("share_timestamp").isEnabled());
        assertTrue(settings.findPreference("share_symbology").isEnabled());
        assertFalse("location only in Pro", settings.findPreference("share_location").isEnabled());

        // A second Settings screen is taken through pause and stop, and the list reloaded
        // afterwards still holds its spreadsheet id.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().stop();
        assertEquals("a visit without Pro unlinks no list", "abc", BarcodeList.load(BarcodeList.class, shelf.getId()).gspreadsheetId);
    }
}
