/*
 * Robolectric tests of Google Sheets sync with Pro on, run against a local script server that the
 * host starts, with one Google account added in setUp. enableSync saves the account and turns sync
 * on. syncFromMenu opens a list, chooses sync from its menu, confirms creating the spreadsheet and
 * waits for the sync-complete local broadcast that carries that list's id. rows reads back the
 * sheet the list is linked to. Every test reads the server's spreadsheets only while holding the
 * server's lock.
 */
package com.fenrozo.epx.list.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.SwitchPreference;
import android.support.v4.content.LocalBroadcastManager;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.services.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import appsscript.ScriptServer;

/** Google Sheets sync (Pro) against the Apps Script stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Added as a Google account and saved as account_name; the tests compare it with the saved
     * name and with toast texts.
     */
    static final String ACCOUNT = "user@example.com";
    private ScriptServer server;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startScriptServer();
        AppHost.addGoogleAccount(ACCOUNT);
        ProTest.becomePro();
    }

    static void enableSync() {
        ((BarlimanApplication) AppHost.app()).getPreferences().edit()
                .putString("account_name", ACCOUNT).putBoolean("sync_to_sheets", true).commit();
    }

    static ActivityController<? extends Activity> openList(BarcodeList list) throws Exception {
        ListsTest.openList(list);
        return AppHost.lastStarted();
    }

    static BarcodeList reload(BarcodeList list) {
        // Reads the list back from storage by its id; aSyncedListIsDeletedOnTheServerFirst relies
        // on this giving null once the list is deleted.
        return BarcodeList.load(BarcodeList.class, list.getId());
    }

    /** Syncs the list from its screen's menu, agreeing to create its spreadsheet. */
    static Activity syncFromMenu(BarcodeList list) throws Exception {
        Activity detail = openList(list).get();
        shadowOf(detail).clickMenuItem(R.id.sync_list);
        AlertDialog create = AppHost.dialog();
        // Requires the create-spreadsheet prompt, so this helper only works for a list that has no
        // spreadsheet yet.
        assertEquals(detail.getString(R.string.create_spreadsheet), shadowOf(create).getMessage().toString());
        // A one-element array, so the anonymous receiver can set it. The receiver is registered
        // before OK is pressed, so the completion cannot be missed, and completions for other
        // lists, or with the extra missing (-1), leave it false.
        final boolean[] complete = {false};
        LocalBroadcastManager.getInstance(detail).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete[0] |= intent.getLongExtra("SyncService.listId", -1) == list.getId();
            }
        }, new IntentFilter("SyncService.sync-complete"));
        ListsTest.ok(create);
        AppHost.await("the list's sync", () -> complete[0]);
        return detail;
    }

    private List<List<String>> rows(BarcodeList list) {
        BarcodeList synced = reload(list);
        // Holding the server's lock, finds the spreadsheet by the list's spreadsheet id, then the
        // sheet by its sheet id.
        synchronized (server) {
            return server.spreadsheets().get(synced.gspreadsheetId).sheets.get(synced.gsheetId).rows;
        }
    }

    @After
    public void tearDown() throws Exception {
        // The account is forgotten only once the worker has stopped, so that no last pass
        // builds the shared credential again without it.
        server.stop();
        new ProTest().tearDown();
        new SyncService().clearAccountName(AppHost.app());
    }

    @Test
    public void turningSyncOnAsksForAnAccountAndPings() throws Exception {
        AppHost.launch();
        final SettingsActivity settings = ProTest.openSettings();
        SwitchPreference sync = (SwitchPreference) settings.findPreference("sync_to_sheets");
        sync.setChecked(true);

        final ShadowActivity.IntentForResult[] picker = {null};
        AppHost.await("the account picker", () -> {
            // Drains every activity started for a result and keeps the one with request code 1000,
            // which the await label calls the account picker; this repeats until it appears.
            for (ShadowActivity.IntentForResult started; (started = shadowOf(settings).getNextStartedActivityForResult()) != null; ) {
                if (started.requestCode == 1000) picker[0] = started;
            }
            return picker[0] != null;
        });
        // Answers the picker with the account, as if the user had chosen it.
        shadowOf(settings).receiveResult(picker[0].intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));

        // After the answer the app pings the server. On success a toast names the account, the
        // account name is saved and the switch's on-summary names it.
        AppHost.await("the ping", () -> settings.getString(R.string.ping_successful, ACCOUNT).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ACCOUNT, new SyncService().getSavedAccountName(settings));
        assertEquals(settings.getString(R.string.pref_sync_sheets_on_summary_acct, ACCOUNT), sync.getSummaryOn().toString());
    }

    @Test
    public void aPingAnsweredOtherwiseThanPongFails() throws Exception {
        // A separate HTTP server on a loopback port picked by the system; it answers every request
        // with a done response whose message is "hello" rather than pong.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] body = "{\"done\":true,\"response\":{\"result\":{\"message\":\"hello\"}}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        other.start();
        // Points the script root URL at that server, which the finally block stops even when the
        // await fails.
        System.setProperty("script.root.url", "http://127.0.0.1:" + other.getAddress().getPort() + "/");
        try {
            ((BarlimanApplication) AppHost.app()).getPreferences().edit().putString("account_name", ACCOUNT).commit();
            AppHost.launch();
            final SettingsActivity settings = ProTest.openSettings();
            ((SwitchPreference) settings.findPreference("sync_to_sheets")).setChecked(true);
            // The ping fails, and a toast naming the account says so.
            AppHost.await("the failed ping", () -> settings.getString(R.string.ping_failed, ACCOUNT).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void oneSpreadsheetHoldsEveryListAsASheet() throws Exception {
        enableSync();
        // The helper is given values, so Shelf starts with two items and Bin with one.
        BarcodeList shelf = ListsTest.list("Shelf", "111", "222");
        BarcodeList bin = ListsTest.list("Bin", "333");

        long before = System.currentTimeMillis();
        syncFromMenu(shelf);
        BarcodeList synced = reload(shelf);
        assertFalse(synced.needsSync);
        // syncTime is at least the time read just before the sync, and the spreadsheet id is also
        // kept in google_sheet_id for the next list to join.
        assertTrue(synced.syncTime.getTime() >= before);
        assertEquals(synced.gspreadsheetId, ((BarlimanApplication) AppHost.app()).getPreferences().getString("google_sheet_id", null));
        // Expects the header row, then one row per item with empty location cells and a count of
        // 1.
        assertEquals(Arrays.asList(
                Arrays.asList("Barcode", "Format", "Timestamp", "Latitude", "Longitude", "Altitude", "Count"),
                Arrays.asList("111", "EAN-13", "1970-01-02 00:00:00.000", "", "", "", "1"),
                Arrays.asList("222", "EAN-13", "1970-01-02 00:00:00.000", "", "", "", "1")), rows(shelf));

        syncFromMenu(bin);
        // The second list joins the same spreadsheet as a new sheet named after it, which leaves
        // one spreadsheet holding two sheets.
        assertEquals(synced.gspreadsheetId, reload(bin).gspreadsheetId);
        synchronized (server) {
            assertEquals(1, server.spreadsheets().size());
            assertEquals(2, server.spreadsheets().get(synced.gspreadsheetId).sheets.size());
            assertEquals("Bin", server.spreadsheets().get(synced.gspreadsheetId).sheets.get(reload(bin).gsheetId).name);
        }
    }

    @Test
    public void eachListGetsItsOwnSpreadsheetWhenAskedTo() throws Exception {
        // file_per_list gives each list its own spreadsheet, whose name ends in ": " and the
        // list's name, and leaves google_sheet_id unset.
        enableSync();
        ((BarlimanApplication) AppHost.app()).getPreferences().edit().putString("sync_file_method", "file_per_list").commit();
        BarcodeList shelf = ListsTest.list("Shelf", "111");
        BarcodeList bin = ListsTest.list("Bin", "333");

        syncFromMenu(shelf);
        syncFromMenu(bin);
        assertFalse(reload(shelf).gspreadsheetId.equals(reload(bin).gspreadsheetId));
        synchronized (server) {
            assertTrue(server.spreadsheets().get(reload(bin).gspreadsheetId).name.endsWith(": Bin"));
        }
        assertNull(((BarlimanApplication) AppHost.app()).getPreferences().getString("google_sheet_id", null));
    }

    @Test
    public void editsWaitForTheirDeadlineUntilTheScreenStops() throws Exception {
        enableSync();
        BarcodeList shelf = ListsTest.list("Shelf", "111");
        syncFromMenu(shelf);
        ActivityController<? extends Activity> detail = AppHost.lastStarted();

        BarcodeListFragment fragment = (BarcodeListFragment) detail.get().getFragmentManager().findFragmentById(R.id.barcode_list_container);
        // An edit made after a sync is not pushed at once: twenty rounds of running started
        // services and idling still leave only the header and the first item.
        fragment.addBarcode("222", "Code 128");
        for (int i = 0; i < 20; i++) {
            AppHost.runStartedServices();
            AppHost.idle();
        }
        assertEquals("a minute to go", 2, rows(shelf).size());

        // Stopping the screen flushes the pending edit, which arrives as the third row.
        detail.pause().stop();
        AppHost.await("the flush", () -> rows(shelf).size() == 3);
        assertEquals("222", rows(shelf).get(2).get(0));
    }

    @Test
    public void aSyncedListIsDeletedOnTheServerFirst() throws Exception {
        enableSync();
        final BarcodeList shelf = ListsTest.list("Shelf", "111");
        syncFromMenu(shelf);
        final BarcodeList synced = reload(shelf);

        ActivityController<? extends Activity> controller = AppHost.launch();
        Activity lists = controller.get();
        // Deletes the list from its row's context menu and confirms the dialog.
        ListsTest.check(ListsTest.listView(lists), 0).getMenu().performIdentifierAction(R.id.delete_list, 0);
        ListsTest.ok(AppHost.dialog());
        // The list stays stored with fDelete set until the server is done, while the lists screen
        // already shows no list.
        assertTrue("flagged until the server is done", reload(shelf).fDelete);
        assertEquals("[Barcode Lists]\n", AppHost.describe(lists));

        // Once the list is gone locally, its sheet has been removed from the server and the
        // spreadsheet has no sheets left.
        AppHost.await("the deleted list", () -> reload(shelf) == null);
        synchronized (server) {
            assertTrue(server.spreadsheets().get(synced.gspreadsheetId).sheets.isEmpty());
        }

        // a failure that comes back after the screen has gone has no one to tell
        ScanListFragment fragment = (ScanListFragment) lists.getFragmentManager().findFragmentById(R.id.scanlist_list);
        // Destroys the screen first, then sends the fragment's receiver a failure result; the call
        // must return without throwing.
        controller.pause().stop().destroy();
        Bundle failure = new Bundle();
        failure.putString("SyncService.exception", "IOException");
        fragment.syncReceiver.send(-1, failure);
    }

    @Test
    public void aSpreadsheetGoneFromTheServerUnlinksItsListsAndOffersToCreateItAgain() throws Exception {
        enableSync();
        BarcodeList shelf = ListsTest.list("Shelf", "111");
        Activity detail = syncFromMenu(shelf);
        BarcodeList bin = ListsTest.list("Bin");
        // A second list is pointed at the same spreadsheet with sheet id 99, then the server drops
        // every spreadsheet.
        bin.gspreadsheetId = reload(shelf).gspreadsheetId;
        bin.gsheetId = 99L;
        bin.save();
        synchronized (server) {
            server.spreadsheets().clear();
        }

        // The next sync finds the spreadsheet gone. It unlinks every list that pointed at it,
        // marks those lists as needing sync and offers to create the spreadsheet again.
        shadowOf(detail).clickMenuItem(R.id.sync_list);
        AppHost.await("the offer", () -> AppHost.dialog() != null
                && detail.getString(R.string.sync_sheet_deleted).equals(shadowOf(AppHost.dialog()).getMessage().toString()));
        assertNull(reload(shelf).gspreadsheetId);
        assertNull(reload(bin).gspreadsheetId);
        assertTrue(reload(bin).needsSync);
    }

    @Test
    public void turningSyncOffForgetsTheAccountAndUnlinksEveryList() throws Exception {
        enableSync();
        BarcodeList shelf = ListsTest.list("Shelf", "111");
        syncFromMenu(shelf);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        AppHost.idle();

        ((SwitchPreference) settings.get().findPreference("sync_to_sheets")).setChecked(false);
        // Switching sync off clears the saved account at once; the await after the stop then sees
        // the list lose its spreadsheet id, sheet id and sync time, and google_sheet_id cleared.
        assertNull(new SyncService().getSavedAccountName(settings.get()));
        settings.pause().stop();
        AppHost.await("the unlinked list", () -> reload(shelf).gspreadsheetId == null);
        assertNull(reload(shelf).gsheetId);
        assertNull(reload(shelf).syncTime);
        assertNull(((BarlimanApplication) AppHost.app()).getPreferences().getString("google_sheet_id", null));
    }

    @Test
    public void aSyncedListOpensItsSpreadsheet() throws Exception {
        enableSync();
        BarcodeList shelf = ListsTest.list("Shelf", "111");
        // Linked by hand, so no sync is needed before the menu item is used.
        shelf.gspreadsheetId = "abc";
        shelf.gsheetId = 7L;
        shelf.save();
        Activity detail = openList(shelf).get();

        // The open-sheets item starts a view intent on the spreadsheet's address, with the list's
        // sheet id given as the gid.
        shadowOf(detail).clickMenuItem(R.id.open_sheets_doc);
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://docs.google.com/spreadsheets/d/abc#gid=7", view.getDataString());
    }
}
