/*
 * Drives SyncService only through intents and checks the result codes it sends back. Each intent
 * carries an action, a deadline in epoch milliseconds, an optional list id and a `Result`
 * receiver. setUp starts the script server, adds a Google account, turns Pro on and stores the
 * account name in the default preferences. tearDown undoes these in reverse. The service answers
 * from its own worker thread, so the tests poll the receiver with AppHost.await instead of reading
 * it right after the start. The tests expect 0 for success, -1 when there is no connection and -2
 * for an error from the server.
 */
package com.fenrozo.epx.list.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.ui.activities.ProTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Set;

import appsscript.ScriptServer;

/** The sync worker's deadlines and flush, and the result codes its receivers hand back. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * Started fresh in setUp and stopped in tearDown, so no test sees another test's spreadsheets.
     */
    private ScriptServer server;

    /** Keeps the one result a request gets. */
    static class Result extends ResultReceiver {
        volatile Integer code;
        volatile Bundle data;

        Result() {
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // data is set before code because the tests wait only for code to become non-null and
            // then read data. The other order could let a test see a code while data is still
            // null.
            data = resultData;
            code = resultCode;
        }
    }

    @Before
    public void setUp() throws Exception {
        server = AppHost.startScriptServer();
        AppHost.addGoogleAccount("user@example.com");
        ProTest.becomePro();
        // The key goes into "<package>_preferences", the default preferences file. commit writes
        // it synchronously, so the account name is in place before any service starts.
        AppHost.app().getSharedPreferences(AppHost.app().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("account_name", "user@example.com").commit();
    }

    @After
    public void tearDown() throws Exception {
        new SyncService().clearAccountName(AppHost.app());
        server.stop();
        new ProTest().tearDown();
    }

    /**
     * runStartedServices makes Robolectric deliver the queued start at once. The returned receiver
     * stays empty until the worker reports back.
     */
    private static Result start(String action, BarcodeList list, long deadline) {
        Result result = new Result();
        Intent intent = new Intent(AppHost.app(), SyncService.class).setAction(action)
                .putExtra("SyncService.deadline", deadline).putExtra("SyncService.receiver", result);
        // Actions such as flush, disable and ping act on no list, so they carry no list id.
        if (list != null) intent.putExtra("SyncService.listId", list.getId());
        AppHost.app().startService(intent);
        AppHost.runStartedServices();
        return result;
    }

    @Test
    public void aSyncWaitsForItsDeadlineUnlessFlushed() throws Exception {
        BarcodeList later = new BarcodeList("Later");
        later.save();
        BarcodeList now = new BarcodeList("Now");
        now.save();

        // One deadline is a minute ahead and the other a millisecond behind. Only the second is
        // due now.
        final Result waiting = start("SyncService.sync", later, System.currentTimeMillis() + 60000);
        final Result due = start("SyncService.sync", now, System.currentTimeMillis() - 1);
        AppHost.await("the due sync", () -> due.code != null);
        assertEquals(Integer.valueOf(0), due.code);
        // This is checked after the due sync has finished, so the worker has already had a chance
        // to run the waiting sync and did not.
        assertNull("not due for a minute", waiting.code);

        // A flush runs the waiting sync a minute early. The spreadsheet id it stores shows the
        // sync really reached the server.
        start("SyncService.flush", null, 0);
        AppHost.await("the flushed sync", () -> waiting.code != null);
        assertEquals(Integer.valueOf(0), waiting.code);
        assertTrue(BarcodeList.load(BarcodeList.class, later.getId()).gspreadsheetId != null);
    }

    @Test
    public void disablingDropsTheQueuedSyncs() throws Exception {
        // Threads that existed before the test are recorded, so only workers started by this test
        // are awaited below.
        Set<Thread> earlier = Thread.getAllStackTraces().keySet();
        BarcodeList later = new BarcodeList("Later");
        later.save();
        BarcodeList now = new BarcodeList("Now");
        now.save();
        Result waiting = start("SyncService.sync", later, System.currentTimeMillis() + 60000);
        final Result due = start("SyncService.sync", now, System.currentTimeMillis() - 1);
        AppHost.await("the due sync", () -> due.code != null);

        start("SyncService.disable", null, 0);
        // Waiting for each new worker to end makes the later checks final, not an early look at a
        // sync that might still run.
        for (final Thread worker : Thread.getAllStackTraces().keySet()) {
            if (worker.getName().equals(SyncService.class.getName()) && !earlier.contains(worker)) {
                AppHost.await("the worker's end", () -> !worker.isAlive());
            }
        }
        assertNull("dropped, not run", waiting.code);
        assertNull(BarcodeList.load(BarcodeList.class, later.getId()).gspreadsheetId);
    }

    @Test
    public void failuresComeBackAsResultCodes() throws Exception {
        BarcodeList gone = new BarcodeList("Gone");
        // The list points at a spreadsheet id the server does not know, so the delete fails on the
        // server side and comes back as -2 with the server's message.
        gone.gspreadsheetId = "no-such-spreadsheet";
        gone.gsheetId = 3L;
        gone.save();
        final Result remote = start("SyncService.delete", gone, 0);
        AppHost.await("the remote error", () -> remote.code != null);
        assertEquals(Integer.valueOf(-2), remote.code);
        // The message is also passed as the assertion text, so a failure shows what the server
        // actually said.
        assertTrue(remote.data.getString("SyncService.exception"),
                remote.data.getString("SyncService.exception").contains("ENOENT: no spreadsheet with id no-such-spreadsheet"));

        // With no active network the ping fails as -1, which is a different code from the server
        // error above.
        shadowOf((ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final Result offline = start("SyncService.ping", null, 0);
        AppHost.await("the offline ping", () -> offline.code != null);
        assertEquals(Integer.valueOf(-1), offline.code);
        assertEquals("No internet connectivity", offline.data.getString("SyncService.exception"));
    }
}
