/*
 * Uploads barcode lists to spreadsheets, and deletes their sheets, by running remote Apps Script
 * functions through the Script API from a started Android service. onStartCommand turns sync and
 * delete Intents into entries of pendingRequests, keyed by list id, and opens the wakeup
 * condition. One worker thread, started in onCreate only for the Pro edition, waits for each
 * entry's deadline extra and then calls syncList or deleteSheet. Those build a parameter list and
 * go through callAppsScript, which hands the outcome synchronously to a receiver subclass; it
 * parses the JSON reply, updates the list and preferences, and forwards a result code to the
 * caller's ResultReceiver. The flushRequested and stopRequested flags are written by
 * onStartCommand and read by the worker to skip waits and to exit.
 */
package com.fenrozo.epx.list.services;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.script.Script;
import com.google.api.services.script.model.ExecutionRequest;
import com.google.api.services.script.model.Operation;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeItem;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.edition.ProUpgradeUtility;
import com.fenrozo.epx.scanning.internal.Debug;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends BaseListService {
    private static final String TAG = "SyncService";
    /**
     * The single OAuth scope, spreadsheet access, requested when getCredential builds the
     * credential.
     */
    private static final String[] scopes = { "https://www.googleapis.com/auth/spreadsheets" };

    /**
     * Static, so every instance of the service reuses one credential. getCredential builds it
     * lazily from the saved account name, and clearAccountName sets it back to null so the next
     * call rebuilds it.
     */
    private static GoogleAccountCredential credential = null;
    private Thread syncThread;

    /**
     * Holds one entry per list id, so a second request for the same list replaces the first rather
     * than queueing twice. onStartCommand writes it while the worker iterates it, hence the
     * concurrent map. The constructor asks for capacity 8, load factor 0.9 and two expected
     * writing threads.
     */
    private Map<Long, Intent> pendingRequests = new ConcurrentHashMap<Long, Intent>(8, 0.9f, 2);
    /**
     * Set by ACTION_FLUSH. While it is set the worker neither waits nor honours deadlines, so
     * every queued request runs in the next pass.
     */
    private boolean flushRequested;
    /**
     * Set by ACTION_SHUTDOWN and ACTION_DISABLE and cleared only in onCreate. It makes every
     * queued request due at once and drops each one after it runs, after which the empty map lets
     * the worker exit.
     */
    private boolean stopRequested;
    /**
     * Opened by onStartCommand to cut a timed wait short, and closed by the worker after each pass
     * so the next block() waits again. onCreate replaces it before the worker starts.
     */
    private ConditionVariable wakeup = new ConditionVariable();

    // actions accepted by onStartCommand
    private static final String ACTION_SYNC = "SyncService.sync";
    private static final String ACTION_PING = "SyncService.ping";
    private static final String ACTION_FLUSH = "SyncService.flush";
    private static final String ACTION_DISABLE = "SyncService.disable";
    private static final String ACTION_DELETE = "SyncService.delete";
    private static final String ACTION_SHUTDOWN = "SyncService.shutdown";

    /**
     * Body of the single worker thread. Each turn either idles while the map is empty, or computes
     * the earliest deadline, waits for it and makes one pass over the map, running the requests
     * that are due.
     */
    private Runnable workerLoop = new Runnable() {
        public void run() {
            // idleWaits counts consecutive one-second idle waits. After 30 of them, about 30 s with an
            // empty map, the service stops itself.
            int idleWaits = 0;

            while (true) {
                if (pendingRequests.isEmpty()) {
                    // wait for ACTION_SYNC/etc Intents to appear
                    wakeup.block(1000);
                    // stopRequested is only checked here, once the map is empty. With entries
                    // queued, a shutdown first runs one pass that treats everything as due and
                    // drops it all; the following turn then finds the map empty and exits.
                    if ((++idleWaits == 30 && pendingRequests.isEmpty()) || stopRequested) {
                        // quit after 30 seconds of idle time, unless a request came in meanwhile
                        Debug.debug(TAG, "exiting");
                        stopSelf();
                        return;
                    }
                    continue;
                } else {
                    idleWaits = 0;
                }

                // determine next fire time
                long nextWakeup = Long.MAX_VALUE;
                if (!flushRequested) {
                    for (Map.Entry<Long, Intent> e : pendingRequests.entrySet()) {
                        Intent intent = e.getValue();
                        Long deadline = intent.getLongExtra("SyncService.deadline", -1L);
                        nextWakeup = (deadline < nextWakeup) ? deadline : nextWakeup;
                    }
                }

                try {
                    // wait for a request to be ready or Intent pending
                    long now = System.currentTimeMillis();
                    // block() returns early if onStartCommand opens wakeup, so a new request or
                    // flush during a 15 s wait is picked up at once rather than at the deadline.
                    if (!(flushRequested || stopRequested) && (now < nextWakeup)) {
                        wakeup.block(nextWakeup - now);
                    }

                    // A flush covers exactly one full pass. The flag is taken before the pass, so a
                    // flush that arrives during it sets the flag again for the next pass.
                    boolean flushing = flushRequested;
                    flushRequested = false;

                    // perform the requests
                    for (Map.Entry<Long, Intent> e : pendingRequests.entrySet()) {
                        Long listId = e.getKey();
                        Intent intent = e.getValue();
                        Long deadline = intent.getLongExtra("SyncService.deadline", -1L);
                        // A request is due once its deadline is before the current time. For
                        // example, a deadline 4 s away is skipped on this pass unless a flush or
                        // shutdown is in force, and the outer loop then waits about 4 s for it.
                        if (deadline >= System.currentTimeMillis() && !(flushing || stopRequested)) {
                            // not ready yet, skip
                            continue;
                        } else {
                            ResultReceiver resultReceiver = intent.getParcelableExtra("SyncService.receiver");
                            boolean ok;
                            // Sync-all in onStartCommand rewrites the action of lists marked for
                            // deletion to ACTION_DELETE, so both actions can meet here; ping never
                            // enters the map.
                            switch (intent.getAction()) {
                                case ACTION_SYNC:
                                    ok = syncList(listId, resultReceiver);
                                    break;
                                case ACTION_DELETE:
                                    ok = deleteSheet(listId, resultReceiver);
                                    break;
                                default:
                                    Log.e(TAG, "unknown action " + intent.getAction());
                                    ok = false;
                                    break;
                            }
                            // ok is true only when the call reports more work pending. The Intent
                            // stays in the map and is re-armed in place, because the map holds
                            // this same Intent object. A false result, or any result during
                            // shutdown, drops the request until a new Intent arrives; one that
                            // replaced it during the call stays queued.
                            if (ok && !stopRequested) {
                                // retry in 15 seconds
                                intent.putExtra("SyncService.deadline", System.currentTimeMillis() + 15 * 1000);
                            } else {
                                // unsuccessful call means something is wrong; wait until -flush for more
                                pendingRequests.remove(listId, intent);
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception ends the current pass. Entries still in the map keep their
                    // deadlines and are tried again on a later turn.
                    Log.e(TAG, "Exception", ex);
                }
                // Closed after each pass so the next wait blocks again. A flush or stop that
                // arrived during the pass still skips that wait, because its flag stays set.
                wakeup.close();
                // Reset so the 30 s idle countdown starts only after the last pass.
                idleWaits = 0;
            }
        }
    };

    /**
     * Returning null refuses any bind, so clients drive the service only through Intents delivered
     * to onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // A fresh condition and a cleared stop flag let a service created again after a shutdown
        // start with a closed wakeup and a live worker.
        wakeup = new ConditionVariable();
        stopRequested = false;

        // Without Pro no worker thread exists. onStartCommand rejects every Intent in that case
        // too, so nothing is ever queued.
        if (!ProUpgradeUtility.isPro()) {
            Log.e(TAG, "Sync only enabled in Pro version");
            return;
        }
        // background sync thread
        syncThread = new Thread(null, workerLoop, SyncService.class.getName());
        // The worker runs until workerLoop calls stopSelf and returns.
        syncThread.start();
    }

    @Override
    public void onDestroy() {
        Debug.debug(TAG, "SyncService quitting");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!ProUpgradeUtility.isPro()) {
            Log.e(TAG, "Sync only enabled in Pro version");
            return START_NOT_STICKY;
        }
        Debug.debug(TAG, "onStartCommand intent " + intent);
        // The action picks the branch; an action matching no case falls through the switch and
        // only reaches the return value.
        switch (intent.getAction()) {
            case ACTION_PING: {
                // Ping bypasses the queue: it runs at once on its own thread, because
                // callAppsScript blocks on network I/O and must stay off the main thread. The
                // boolean it returns is discarded, so the caller learns the outcome only through
                // its ResultReceiver.
                final ResultReceiver pingReceiver = intent.getParcelableExtra("SyncService.receiver");
                new Thread(null, new Runnable() {
                    @Override
                    public void run() {
                        ping(pingReceiver);
                    }
                }, "ping").start();
                break;
            }
            case ACTION_SYNC: {
                // With a list id, only that list is queued, carrying the caller's Intent
                // unchanged, including any receiver and deadline extras.
                if (intent.hasExtra("SyncService.listId")) {
                    // single list sync
                    Long listId = intent.getLongExtra("SyncService.listId", -1);
                    pendingRequests.put(listId, intent);
                } else {
                    // sync all lists
                    for (BarcodeList barcodeList : BarcodeList.getAll()) {
                        if (barcodeList.needsSync) {
                            // Each list gets its own copy, so changing the action for one list
                            // leaves the others alone. The copy keeps the caller's extras, so one
                            // ResultReceiver hears about every list.
                            Intent newIntent = new Intent(intent);
                            if (barcodeList.fDelete) {
                                newIntent.setAction(ACTION_DELETE);
                            }
                            pendingRequests.put(barcodeList.getId(), newIntent);
                        }
                    }
                }
                wakeup.open();
                break;
            }
            case ACTION_DELETE: {
                Debug.debug(TAG, "ACTION_DELETE");
                // A delete without a list id is dropped and the worker is not woken.
                if (intent.hasExtra("SyncService.listId")) {
                    Long listId = intent.getLongExtra("SyncService.listId", -1);
                    pendingRequests.put(listId, intent);
                    wakeup.open();
                }
                break;
            }
            case ACTION_FLUSH: {
                // send the pending syncs ASAP rather than waiting for the next timer tick
                Debug.debug(TAG, "ACTION_FLUSH");
                // The flag alone is enough: it stays set until the worker's next pass takes it,
                // however many flushes arrive meanwhile.
                flushRequested = true;
                wakeup.open();
                break;
            }
            case ACTION_SHUTDOWN: {
                // shutdown the sync thread
                Debug.debug(TAG, "ACTION_SHUTDOWN");
                // The worker runs what is queued one last time, then exits and calls stopSelf once
                // the map is empty.
                stopRequested = true;
                wakeup.open();
                break;
            }
            case ACTION_DISABLE: {
                Debug.debug(TAG, "ACTION_DISABLE");
                // Drops the queued requests and stops the worker, forgets the shared spreadsheet
                // id and unlinks every list. Clearing needsSync keeps a later sync-all from
                // queueing anything.
                pendingRequests.clear();
                stopRequested = true;
                wakeup.open();
                // syncList reads this preference in single-file mode, so removing it makes the
                // next sync send an empty spreadsheet id and get a new spreadsheet.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                prefsEditor.remove("google_sheet_id");
                prefsEditor.apply();

                // reset sheet-id-to-google-sheet-id mappings
                for (BarcodeList barcodeList : BarcodeList.getAll()) {
                    barcodeList.gspreadsheetId = null;
                    barcodeList.gsheetId = null;
                    barcodeList.needsSync = false;
                    barcodeList.syncTime = null;
                    barcodeList.save();
                }
                // stopSelf is called at once rather than after the worker finishes; the worker
                // also sees stopRequested and exits on its own.
                stopSelf();
                break;
            }
        }

        // START_REDELIVER_INTENT asks the system to restart the service and hand back the
        // delivered Intents if the process is killed before the service stops. Intents rejected in
        // the non-Pro branch return START_NOT_STICKY instead.
        return START_REDELIVER_INTENT;
    }


    @SuppressLint("ParcelCreator")
    private class AppsScriptExtAPIReceiver extends ResultReceiver {
        public boolean resultPending = true;
        public ResultReceiver callerReceiver;

        public AppsScriptExtAPIReceiver(ResultReceiver caller) {
            super(null);
            callerReceiver = caller;
        }
    }

    @SuppressLint("ParcelCreator")
    private class DeleteResultReceiver extends AppsScriptExtAPIReceiver {
        private Long listId;

        public DeleteResultReceiver(Long listId, ResultReceiver caller) {
            super(caller);
            this.listId = listId;
            this.resultPending = true;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String message;
            Bundle bundle = new Bundle();
            Debug.debug(TAG, "deleteSheet resultCode " + resultCode +
                    ", resultData " + resultData + ", response " + resultData.getString("response"));
            bundle.putLong("SyncService.listId", this.listId);

            // Code 0 means the script ran. Its reply text is parsed as JSON and the message at
            // response.result.message is passed on; a reply without that shape is reported as code
            // -1.
            if (resultCode == 0) {
                try {
                    JSONObject jso = new JSONObject(resultData.getString("response"));
                    jso = jso.getJSONObject("response");
                    message = jso.getJSONObject("result").getString("message");
                    resultCode = 0;
                    bundle.putString("SyncService.message", message);
                } catch (JSONException e) {
                    Log.e(TAG, "ping JSONException " + e);
                    bundle.putString("SyncService.exception", "JSONException");
                    resultCode = -1;
                }
            } else if (resultCode == -1) {
                Log.e(TAG, "Exception: response " + resultData.getString("SyncService.exception"));
                bundle.putString("SyncService.exception", resultData.getString("SyncService.exception"));
                if (resultData.containsKey("SyncService.intent")) {
                    bundle.putParcelable("SyncService.intent", resultData.getParcelable("SyncService.intent"));
                }
            } else if (resultCode == -2) {
                JSONObject error;
                try {
                    error = new JSONObject(resultData.getString("ExecutionError"));
                    error = error.getJSONArray("details").getJSONObject(0);
                    Log.e(TAG, "Remote exception: " + error);
                    Log.e(TAG, "Error: " + resultData.getString("error"));
                    bundle.putString("SyncService.exception", resultData.getString("error") + "\n" + error);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException " + e);
                }
            }

            // A NullPointerException from send is swallowed and any other failure is logged.
            // Either way, the local state below is still updated.
            if (callerReceiver != null) {
                try {
                    callerReceiver.send(resultCode, bundle);
                } catch (NullPointerException ex) {
                    // ignore
                } catch (Exception ex) {
                    Log.e(TAG, "Error replying to caller", ex);
                }
            }
            resultPending = false;
        }
    }

    @SuppressLint("ParcelCreator")
    private class PingResultReceiver extends AppsScriptExtAPIReceiver {
        public PingResultReceiver(ResultReceiver caller) {
            super(caller);
            this.resultPending = false;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String message;
            Bundle bundle = new Bundle();
            Debug.debug(TAG, "ping resultCode " + resultCode +
                    ", resultData " + resultData + ", response " + resultData.getString("response"));

            if (resultCode == 0) {
                try {
                    JSONObject jso = new JSONObject(resultData.getString("response"));
                    jso = jso.getJSONObject("response");
                    message = jso.getJSONObject("result").getString("message");
                    // Only a reply of exactly pong counts as success. Any other message becomes
                    // code -3, which lets the caller tell an unexpected reply from a failed call.
                    if (message.equals("pong")) {
                        resultCode = 0;
                    } else {
                        resultCode = -3;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "ping JSONException " + e);
                    bundle.putString("SyncService.exception", "JSONException");
                    resultCode = -1;
                }
            } else if (resultCode == -1) {
                Log.e(TAG, "Exception: response " + resultData.getString("SyncService.exception"));
                bundle.putString("SyncService.exception", resultData.getString("SyncService.exception"));
                if (resultData.containsKey("SyncService.intent")) {
                    bundle.putParcelable("SyncService.intent", resultData.getParcelable("SyncService.intent"));
                }
            } else if (resultCode == -2) {
                JSONObject error;
                try {
                    error = new JSONObject(resultData.getString("ExecutionError"));
                    error = error.getJSONArray("details").getJSONObject(0);
                    Log.e(TAG, "Remote exception: " + error);
                    Log.e(TAG, "Error: " + resultData.getString("error"));
                    bundle.putString("SyncService.exception", resultData.getString("error") + "\n" + error);
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException " + e);
                }
            }

            if (callerReceiver != null) {
                try {
                    callerReceiver.send(resultCode, bundle);
                } catch (NullPointerException ex) {
                    // ignore
                } catch (Exception ex) {
                    Log.e(TAG, "Error replying to caller", ex);
                }
            }
        }
    }

    @SuppressLint("ParcelCreator")
    private class SyncResultReceiver extends AppsScriptExtAPIReceiver {
        private BarcodeList list;
        private String fileName;

        public SyncResultReceiver(BarcodeList list, String fileName, ResultReceiver caller) {
            super(caller);
            this.list = list;
            this.fileName = fileName;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            JSONObject error;
            Bundle bundle = new Bundle();
            Debug.debug(TAG, "syncList resultCode " + resultCode +
                    ", resultData " + resultData + ", response " + resultData.getString("response"));
            bundle.putLong("SyncService.listId", list.getId());
            // Cleared up front. Only the ENOENT branch below sets it back, the one case where
            // callAppsScript reports more work and the worker re-arms the sync 15 s later.
            this.resultPending = false;

            if (resultCode == 0) {
                Debug.debug(TAG, "Synced OK; response " + resultData.getString("response"));
                try {
                    JSONObject jso = new JSONObject(resultData.getString("response"));
                    jso = jso.getJSONObject("response");
                    jso = jso.getJSONObject("result");
                    // The script returns the spreadsheet id it wrote to. If that differs from the
                    // stored one, for example null before the first sync or a new id after the old
                    // file vanished, both ids are replaced and saved.
                    if (!jso.getString("id").equals(list.gspreadsheetId)) {
                        // the spreadsheet id has changed or there's a new spreadsheet altogether
                        list.gspreadsheetId = jso.getString("id");
                        list.gsheetId = jso.getLong("sheetId");
                        list.save();
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
                        // In single-file mode all lists share one spreadsheet. Its id lives in the
                        // google_sheet_id preference, which syncList copies into each list before
                        // sending.
                        String syncFileMethod = sharedPrefs.getString("sync_file_method", "single_file");

                        if (syncFileMethod.equals("single_file")) {
                            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                            prefsEditor.putString("google_sheet_id", list.gspreadsheetId);
                            prefsEditor.apply();
                        }
                        // filename goes into the reply only when a spreadsheet was newly linked,
                        // so the caller can tell this case apart.
                        bundle.putString("filename", fileName);
                    }
                    else if (list.gsheetId == null || jso.getLong("sheetId") != list.gsheetId) {
                        // Sheet (tab within Workbook) has changed/been created on the server end
                        list.gsheetId = jso.getLong("sheetId");
                        list.save();
                    }
                    list.markSynced();
                } catch (JSONException e) {
                    Log.e(TAG, "syncList JSONException " + e);
                    bundle.putString("SyncService.exception", "JSONException");
                    resultCode = -1;
                }
            } else if (resultCode == -1) {
                Log.e(TAG, "Exception: " + resultData.getString("SyncService.exception"));
                bundle.putString("SyncService.exception", resultData.getString("SyncService.exception"));
                if (resultData.containsKey("SyncService.intent")) {
                    bundle.putParcelable("SyncService.intent", resultData.getParcelable("SyncService.intent"));
                }
            } else if (resultCode == -2) {
                try {
                    error = new JSONObject(resultData.getString("ExecutionError"));
                    error = error.getJSONArray("details").getJSONObject(0);
                    Log.e(TAG, "Remote exception: " + error);
                    Log.e(TAG, "Error: " + resultData.getString("error"));

                    if (error.getString("errorMessage").startsWith("ENOENT")) {
                        // the sheet has been deleted remotely, so unlink it from the google sheet id
                        // to allow re-sync; also need to unlink other lists linked to the same sheet
                        Log.e(TAG, "ENOENT; clearing gspreadsheetId");
                        // The old id is kept so that other lists pointing at the same spreadsheet
                        // can still be found after this list's id is cleared.
                        String oldSpreadsheetId = list.gspreadsheetId;
                        list.gspreadsheetId = null;
                        list.gsheetId = null;
                        list.needsSync = true;
                        list.save();
                        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(SyncService.this);
                        boolean syncAllLists = sharedPrefs.getBoolean("sync_all_lists", false);

                        for (BarcodeList barcodeList : BarcodeList.getAll()) {
                            // With sync_all_lists on, every list is unlinked; otherwise only lists
                            // that stored the same spreadsheet id are. Setting needsSync puts them
                            // back into a later sync-all.
                            if (syncAllLists || (oldSpreadsheetId != null && oldSpreadsheetId.equals(barcodeList.gspreadsheetId))) {
                                Debug.debug(TAG, "Unlinking list \"" + barcodeList.name + "\" (id " + barcodeList.getId() + ")");
                                barcodeList.gspreadsheetId = null;
                                barcodeList.gsheetId = null;
                                barcodeList.needsSync = true;
                                barcodeList.save();
                            }
                        }
                        String syncFileMethod = sharedPrefs.getString("sync_file_method", "single_file");

                        // Clearing the shared id makes the retried sync send an empty spreadsheet
                        // id, so the script creates a new spreadsheet.
                        if (syncFileMethod.equals("single_file")) {
                            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
                            prefsEditor.putString("google_sheet_id", null);
                            prefsEditor.apply();
                        }
                        // Asks callAppsScript to report pending work, so the worker runs this sync
                        // again 15 s later against a new spreadsheet.
                        this.resultPending = true;
                    }
                    // Every readable -2 reply carries the combined error text and the raw
                    // errorMessage, ENOENT or not. A JSON failure earlier in this block leaves
                    // both out.
                    bundle.putString("SyncService.exception", resultData.getString("error") + "\n" + error);
                    bundle.putString("errorMessage", error.getString("errorMessage"));
                } catch (JSONException e) {
                    Log.e(TAG, "JSONException " + e);
                }
            }

            if (callerReceiver != null) {
                try {
                    callerReceiver.send(resultCode, bundle);
                } catch (NullPointerException ex) {
                    // ignore
                } catch (Exception ex) {
                    Log.e(TAG, "Error replying to caller", ex);
                }
            }
            // Besides the caller's receiver, each sync outcome with code 0, -1 or -2 is broadcast
            // locally with the list id. A JSON failure in the code 0 branch was turned into -1
            // above, so it is broadcast as an exception.
            Intent intent = null;
            if (resultCode == 0) {
                intent = new Intent("SyncService.sync-complete");
            } else if (resultCode == -1) {
                intent = new Intent("SyncService.sync-exception");
            } else if (resultCode == -2) {
                intent = new Intent("SyncService.sync-remote-exception");
            }
            if (intent != null) {
                intent.putExtra("SyncService.listId", list.getId());
                LocalBroadcastManager.getInstance(SyncService.this).sendBroadcast(intent);
            }
        }
    }

    /**
     * A missing coordinate becomes an empty cell, so null never reaches the script.
     */
    private static String floatToString(Float v) {
        return v == null ? "" : Float.toString(v);
    }

    /**
     * isConnectedOrConnecting counts a network that is still coming up as available. With no
     * active network, callAppsScript reports code -1 without calling the script.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Builds readable text from the script error in op, or returns null when there is none. For
     * message m and a two-frame stack, the text is: a newline, Script error message: m, a Script
     * error stacktrace: line, one indented function:lineNumber line per frame, and a final
     * newline.
     */
    private String formatScriptError(Operation op) {
        StringBuilder error = null;

        if (op.getError() == null) {
            return null;
        } else {
            // Extract the first set of error details and cast as a Map.
            // The values of this map are the script's 'errorMessage' and an array
            // of stack trace elements (which also need to be cast as Maps).
            Map<String, Object> details = op.getError().getDetails().get(0);
            // The details come back as untyped maps, so the stack trace list is cast unchecked. A
            // reply without scriptStackTraceElements simply omits the stack section.
            List<Map<String, Object>> stackTrace =
                    (List<Map<String, Object>>) details.get("scriptStackTraceElements");
            error = new StringBuilder();
            error.append("\nScript error message: ");
            error.append(details.get("errorMessage"));

            if (stackTrace != null) {
                error.append("\nScript error stacktrace:");
                for (Map<String, Object> elem : stackTrace) {
                    error.append("\n  ");
                    error.append(elem.get("function"));
                    error.append(":");
                    error.append(elem.get("lineNumber"));
                }
            }
            error.append("\n");
        }
        return error.toString();
    }

    /**
     * Runs one script function and reports through resultReceiver: code 0 if the script ran, -1 if
     * the call failed first, -2 if the script raised an error. The boolean tells the worker
     * whether to keep the request queued; it is false for every early failure and otherwise what
     * the receiver leaves in resultPending. The call does blocking network I/O, so it must not run
     * on the main thread.
     */
    private boolean callAppsScript(String function, ArrayList<Object> params, boolean debugging, AppsScriptExtAPIReceiver resultReceiver) {
        boolean resultPending = false;
        Bundle bundle = new Bundle();
        int resultCode;

        if (resultReceiver == null) {
            Log.e(TAG, "No ResultReceiver passed");
            return false;
        }
        // Every caller runs ensureAccountSelected first, so by here the credential has an account
        // name.
        GoogleAccountCredential credential = getCredential(this);
        Debug.debug(TAG, "function " + function + " params " + params + " devMode " + debugging);

        if (!isNetworkAvailable()) {
            bundle.putString("SyncService.exception", "No internet connectivity");
            resultReceiver.send(-1, bundle);
            return false;
        }
        // A new client is built for each call. The script.root.url system property can redirect
        // the root URL, otherwise the library default is used; requests get the long read timeout
        // from withLongTimeout.
        Script service = new Script.Builder(AndroidHttp.newCompatibleTransport(), JacksonFactory.getDefaultInstance(), withLongTimeout(credential))
                .setApplicationName(getResources().getString(R.string.dlm_sheets_support))
                .setRootUrl(System.getProperty("script.root.url", Script.DEFAULT_ROOT_URL))
                .build();
        ExecutionRequest request = new ExecutionRequest()
                .setFunction(function)
                .setParameters(params)
                .setDevMode(debugging);

        // Make the API request.
        Operation op = null;
        try {
            // execute() blocks until the script finishes or the 380 s read timeout expires, which
            // is why this runs on the worker or ping thread.
            op = service.scripts().run("YOUR_APPS_SCRIPT_ID", request).execute();
        } catch (UserRecoverableAuthIOException ex) {
            Log.e(TAG, "UserRecoverableAuthIOException", ex);
            ex.printStackTrace();
            bundle.putString("SyncService.exception", "UserRecoverableAuthIOException");
            // The exception's Intent travels to the caller in the bundle so it can be started;
            // returning false then drops the request.
            bundle.putParcelable("SyncService.intent", ex.getIntent());
            resultReceiver.send(-1, bundle);
            return false;
        } catch (IOException ex) {
            Log.e(TAG, "IOException", ex);
            ex.printStackTrace();
            bundle.putString("SyncService.exception", "IOException");
            resultReceiver.send(-1, bundle);
            return false;
        }

        if (op == null) {
            Log.e(TAG, "op == null");
            bundle.putString("SyncService.exception", "op == null");
            resultReceiver.send(-1, bundle);
            return false;
        }

        // The whole operation as JSON text; the receivers parse response.result out of this
        // string.
        bundle.putString("response", op.toString());

        if (op.getError() != null) {
            // The API executed, but the script returned an error.
            Log.e(TAG, "op.getError() != null");

            // The raw error goes in for the receiver's own parsing, plus the formatted text for
            // display.
            bundle.putString("ExecutionError", op.getError().toString());
            String errMsg = formatScriptError(op);
            bundle.putString("error", errMsg);
            resultCode = -2;
            resultReceiver.send(resultCode, bundle);
            // The receiver asks for a retry when the script reports the spreadsheet gone.
            resultPending = resultReceiver.resultPending;
        }
        else {
            resultCode = 0;
            resultReceiver.send(resultCode, bundle);
            // The script ran, so the receiver decides the return value. onReceiveResult has
            // already run during send(), so resultPending holds the receiver's final answer.
            // Every failure before the script ran returns false.
            return resultReceiver.resultPending;
        }
        // Reached only from the script-error branch.
        return resultPending;
    }

    /**
     * Keeps the credential as the inner initializer, so requests are still authorized, then raises
     * the read timeout to 380000 ms. A large sync can keep the script busy far longer than the
     * default timeout allows.
     */
    private static HttpRequestInitializer withLongTimeout(final HttpRequestInitializer initializer) {
        return new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) throws IOException {
                initializer.initialize(httpRequest);
                httpRequest.setReadTimeout(380000); // 380s read timeout
            }

        };
    }

    /**
     * Returns true when an account is chosen. Otherwise it broadcasts an account-picker Intent
     * with request code 1000 for an in-app listener to launch, and returns false so the caller
     * skips the script.
     */
    private boolean ensureAccountSelected() {
        GoogleAccountCredential credential = getCredential(this);

        if (credential.getSelectedAccountName() == null) {
            // no account selected yet: pop up account picker and abort
            Intent intent = new Intent("SyncService.request-acct-picker")
                    .putExtra("SyncService.intent", credential.newChooseAccountIntent())
                    .putExtra("SyncService.requestCode", 1000);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            return false;
        }
        return true;
    }

    /**
     * Asks the script to remove this list's sheet. A missing list, or one never linked to a
     * spreadsheet, returns false without telling any receiver, which drops the request.
     */
    private boolean deleteSheet(long listId, ResultReceiver resultReceiver) {
        Debug.debug(TAG, "deleteSheet");
        if (!ensureAccountSelected()) {
            return false;
        }

        BarcodeList barcodeList = BarcodeList.load(BarcodeList.class, listId);
        if (barcodeList == null) {
            Log.e(TAG, "List not found (id " + listId + ")");
            return false;
        } else if (barcodeList.gspreadsheetId == null) {
            Log.e(TAG, "gspreadsheetId is null!");
            return false;
        }

        ArrayList<Object> params = new ArrayList<>();
        params.add(barcodeList.gspreadsheetId);
        // The script expects strings, so a missing tab id is sent as an empty string.
        params.add(barcodeList.gsheetId == null ? "" : barcodeList.gsheetId); // empty string instead of null
        return callAppsScript("deleteSheet", params, false, new DeleteResultReceiver(listId, resultReceiver));
    }

    /**
     * Checks that the script is reachable. The answer arrives through PingResultReceiver, not
     * through the return value.
     */
    private boolean ping(ResultReceiver resultReceiver) {
        Debug.debug(TAG, "ping");

        if (!ensureAccountSelected()) {
            return false;
        }
        return callAppsScript("ping", null, false, new PingResultReceiver(resultReceiver));
    }

    /**
     * Sends the whole list, a header row plus one row per item, to syncSpreadsheet and returns
     * whether the worker should keep the request. It returns false when the list no longer exists
     * and true when no account is chosen yet.
     */
    private boolean syncList(long listId, ResultReceiver resultReceiver) {
        /**
         * @param spreadsheetId an empty string to create a new spreadsheet, or the ID of an existing spreadsheet to overwrite {string}
         * @param spreadsheetName a human-readable spreadsheet name {string}
         * @param sheetId the ID of the sheet in the spreadsheet, or an empty string to create {string}
         * @param sheetName the desired sheet name {string}
         * @param timestamp numeric {number}
         * @param rows data to store
         */
        String fileName;
        BarcodeList barcodeList = BarcodeList.load(BarcodeList.class, listId);
        if (barcodeList == null) {
            Log.e(TAG, "List not found (id " + listId + ")");
            return false;
        }
        // The file name is the app's string plus the local Bluetooth adapter name in parentheses,
        // when an adapter exists, which gives each device its own file name. In per-list mode the
        // list name follows after a colon.
        fileName = getResources().getString(R.string.data_list_manager);
        BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
        String btDev = (bta != null) ? " (" + bta.getName() + ")" : "";
        fileName = fileName + btDev;
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String syncFileMethod = sharedPrefs.getString("sync_file_method", "single_file");
        // In single-file mode the shared id from preferences replaces the list's own id on the
        // in-memory object only; this method does not save it.
        if (syncFileMethod.equals("single_file")) {
            barcodeList.gspreadsheetId = sharedPrefs.getString("google_sheet_id", null);
        } else {
            fileName = fileName + ": " + barcodeList.name;
        }

        // Returning true keeps the request queued, so the sync is tried again every 15 s until an
        // account has been picked.
        if (!ensureAccountSelected()) {
            // user will be prompted to select an account
            return true;
        }

        Debug.debug(TAG, "syncList listId " + listId + ", name " + fileName +
                ", id " + barcodeList.gspreadsheetId + ", sheet id " + barcodeList.gsheetId);

        ArrayList<Object> params = new ArrayList<>();
        // The parameter order must match the script signature documented above: spreadsheet id,
        // file name, tab id, tab name, timestamp, rows.
        params.add((barcodeList.gspreadsheetId != null) ? barcodeList.gspreadsheetId : ""); // empty string instead of null
        params.add(fileName);
        params.add((barcodeList.gsheetId != null) ? barcodeList.gsheetId : ""); // empty string instead of null
        params.add(barcodeList.name); // sheet title
        // Current time in milliseconds since the epoch, sent as a number.
        params.add(System.currentTimeMillis());

        // The header labels come from string resources, so they follow the device language. Item
        // rows use the same seven-column order.
        ArrayList<List<Object>> rows = new ArrayList<>();
        List<Object> headerRow = new ArrayList<>();
        headerRow.add(getResources().getString(R.string.row_header_barcode));
        headerRow.add(getResources().getString(R.string.row_header_format));
        headerRow.add(getResources().getString(R.string.row_header_timestamp));
        headerRow.add(getResources().getString(R.string.row_header_latitude));
        headerRow.add(getResources().getString(R.string.row_header_longitude));
        headerRow.add(getResources().getString(R.string.row_header_altitude));
        headerRow.add(getResources().getString(R.string.row_header_count));
        rows.add(headerRow);

        // Timestamps are formatted in UTC with millisecond precision and a fixed US locale, so the
        // text does not depend on the device's zone or locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        for (BarcodeItem item : barcodeList.getItems()) {
            List<Object> rowElements = new ArrayList<>();
            rowElements.add(item.value);
            rowElements.add(item.symbology);
            rowElements.add(sdf.format(item.timestamp));
            rowElements.add(floatToString(item.latitude));
            rowElements.add(floatToString(item.longitude));
            rowElements.add(floatToString(item.altitude));
            rowElements.add(item.count.toString());
            rows.add(rowElements);
        }
        params.add(rows);

        return callAppsScript(
                "syncSpreadsheet",
                params,
                false,
                new SyncResultReceiver(barcodeList, fileName, resultReceiver));
    }

    /**
     * Lazily creates the shared credential with exponential back-off and the saved account name,
     * which stays null until the user picks one.
     */
    private synchronized GoogleAccountCredential getCredential(Context con) {
        if (credential == null) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(con);
            credential = GoogleAccountCredential.usingOAuth2(con, Arrays.asList(scopes))
                    .setBackOff(new ExponentialBackOff())
                    .setSelectedAccountName(sharedPrefs.getString("account_name", null)); // accommodate null
        }
        return credential;
    }

    /**
     * Reads the account name straight from preferences, whether or not the credential exists.
     */
    public synchronized String getSavedAccountName(Context con) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(con);
        return sharedPrefs.getString("account_name", null);
    }

    /**
     * Only takes effect once a credential exists. With credential null, neither the credential nor
     * the preference changes, so getCredential must have run first.
     */
    public synchronized void saveAccountName(Context con, String accountName) {
        if (credential != null) {
            credential.setSelectedAccountName(accountName);
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(con);
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            prefsEditor.putString("account_name", accountName);
            prefsEditor.apply();
        }
    }

    /**
     * Removing the name and dropping the credential makes the next getCredential build one with no
     * account, so ensureAccountSelected asks for an account again.
     */
    public synchronized void clearAccountName(Context con) {
        // sign out of the selected account
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(con);
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        prefsEditor.remove("account_name");
        prefsEditor.apply();
        credential = null;
    }

}
