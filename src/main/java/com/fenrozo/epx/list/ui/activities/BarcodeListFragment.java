/*
 * Shows the barcodes of one stored list, adds incoming scans to it, and exports or syncs the list.
 * onCreate loads the list named by the list_id argument, caches several preferences and starts a
 * CursorLoader. Its results pass through onLoadFinished to onCursorLoaded, which feeds
 * BarcodeCursorAdapter, scrolls to the end and rebuilds the share intent and title. Scans arrive
 * through scannerCallback into addBarcode, which applies the duplicate policy and location
 * settings, saves the item and may call syncList, which starts SyncService with a ResultReceiver
 * for the outcome. The cached fields duplicateHandling, syncToSheets, syncAllLists and
 * storeLocation are refreshed in onSharedPreferenceChanged. syncList reads the sync icon from
 * optionsMenu, so it needs onCreateOptionsMenu to have run first.
 */
package com.fenrozo.epx.list.ui.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ShareActionProvider;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.content.ContentProvider;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.edition.ProUpgradeUtility;
import com.fenrozo.epx.list.data.model.BarcodeItem;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.services.SyncService;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScanStatus;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.internal.Debug;
import com.google.android.gms.location.LocationRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

/**
 * Implements the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it to
 * Cursor before handing it to onCursorLoaded.
 */
public class BarcodeListFragment extends ListFragment implements LoaderManager.LoaderCallbacks, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String logTag = BarcodeListFragment.class.getSimpleName();

    private BarlimanApplication app;
    private SharedPreferences prefs;
    private BarcodeList barcodeList;
    private BarcodeCursorAdapter adapter;
    /**
     * Parsed from the store_location preference, default "1". Any value above 0 attaches the last
     * known location to new items, and any value above 1 also stops a save when no location is
     * available.
     */
    private int storeLocation;
    private ShareActionProvider shareProvider;
    private boolean syncToSheets;
    private boolean syncAllLists;
    /**
     * Guarded by synchronizing on this fragment. It stays true while the create-spreadsheet prompt
     * is open, so further syncList calls return instead of opening a second dialog.
     */
    private boolean syncPending;
    /**
     * Compared against "discard", "keep" and "count" in addBarcode, and against "count" for the
     * count column. It is read with default "keep".
     */
    private String duplicateHandling;
    /**
     * Set in onPause and cleared in onResume. scannerCallback drops scans while it is true unless
     * app.scanPending is set.
     */
    private boolean paused;
    /**
     * Captured in onCreateOptionsMenu. syncList's sync branch reads the sync_list icon from it.
     */
    private Menu optionsMenu;
    private SyncService syncService;
    private SyncResponseReceiver syncReceiver;
    private int activatedPosition = ListView.INVALID_POSITION;
    private static int instanceCounter = 0;
    /**
     * Each instance takes the next static counter value as its loader id, so two fragments in the
     * same LoaderManager use separate loaders. The counter only grows.
     */
    private int loaderId = instanceCounter++;
    /**
     * These are the columns the adapter reads. "_id" comes first because the delete action reads
     * the row id with getInt(0).
     */
    private static final String[] projection = {
            "_id",
            "value",
            "symbology",
            "timestamp",
            "latitude",
            "longitude",
            "altitude",
            "num"
    };

    /**
     * Binds rows from the loader's cursor. bindView reads the display preferences on every bind,
     * so a toggle takes effect as soon as rows are redrawn.
     */
    private class BarcodeCursorAdapter extends CursorAdapter {

        private LayoutInflater inflater;
        private int layoutId;

        public BarcodeCursorAdapter(Context context, int layoutId, Cursor c, int flags) {
            super(context, c, flags);
            this.layoutId = layoutId;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // value
            TextView barcode = (TextView)view.findViewById(R.id.barcode);
            String value = cursor.getString(cursor.getColumnIndex("value"));
            if (barcode != null && value != null)
                barcode.setText(value);

            // symbology
            boolean displaySymbology = prefs.getBoolean("display_symbology", false);
            TextView symbology = (TextView)view.findViewById(R.id.symbology);
            String value2 = cursor.getString(cursor.getColumnIndex("symbology"));
            // Symbology shows only when display_symbology is on and the row has a value. Otherwise
            // the view is hidden.
            if (displaySymbology && symbology != null && value2 != null) {
                symbology.setText(value2);
                symbology.setVisibility(View.VISIBLE);
            } else
                symbology.setVisibility(View.GONE);

            // location
            boolean locationPref = prefs.getBoolean("display_location", false);
            // Location display needs both the preference and isSyncEnabled, and hasLocation must
            // also accept the stored pair.
            boolean displayLocation = locationPref && isSyncEnabled();
            TextView locationText = (TextView)view.findViewById(R.id.location);
            if (displayLocation && locationText != null && hasLocation(cursor)) {
                float latitude = cursor.getFloat(cursor.getColumnIndex("latitude"));
                float longitude = cursor.getFloat(cursor.getColumnIndex("longitude"));
                // %f prints six decimals, so a latitude of 1.5 and a longitude of 2.25 read
                // "Location: 1.500000, 2.250000".
                locationText.setText(String.format("Location: %f, %f", latitude, longitude));
                locationText.setVisibility(View.VISIBLE);
            } else
                locationText.setVisibility(View.GONE);

            // count
            boolean displayCount = duplicateHandling.equals("count");

            int count = cursor.getInt(cursor.getColumnIndex("num"));
            TextView countView = (TextView)view.findViewById(R.id.count);
            // The row id goes into the tag on every bind, because recycled views move between rows
            // and countClickListener uses the tag to find the item.
            countView.setTag(cursor.getLong(cursor.getColumnIndex("_id")));
            if (displayCount) {
                countView.setText(Integer.toString(count));
                countView.setVisibility(View.VISIBLE);
            } else
                countView.setVisibility(View.GONE);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The click listener is attached once per inflated view. bindView only updates the tag
            // it relies on.
            View v = inflater.inflate(layoutId, parent, false);
            TextView countView = (TextView)v.findViewById(R.id.count);
            countView.setOnClickListener(countClickListener);
            return v;
        }
    }

    /**
     * Loads the item by the tag's row id and shows a NumberPicker seeded with its count, limited
     * to 1 through Integer.MAX_VALUE. Saving writes the new count and, when the list has a
     * spreadsheet or all lists are synced, schedules a sync one minute out.
     */
    private View.OnClickListener countClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final BarcodeItem item = BarcodeItem.findById((Long)v.getTag());
            LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final NumberPicker picker = (NumberPicker)inflater.inflate(R.layout.number_picker_dialog_layout, null);
            // With wrapping off, scrolling below 1 stops at 1 instead of jumping to
            // Integer.MAX_VALUE.
            picker.setWrapSelectorWheel(false);
            picker.setMinValue(1);
            picker.setMaxValue(Integer.MAX_VALUE);
            picker.setValue(item.count);
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.count_editor_title)
                    .setView(picker)
                    .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            item.count = picker.getValue();
                            item.save();
                            // 60000 ms is added to the current time in syncList to form the
                            // service deadline.
                            if (barcodeList.gspreadsheetId != null || syncAllLists)
                                syncList(false, 60000);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    };

    /**
     * Returns true only when both columns are non-null and the pair is neither (-1, -1) nor (0,
     * 0). For example, (-1, 0) passes because only one coordinate of each rejected pair matches,
     * while (0, 0) fails.
     */
    boolean hasLocation(Cursor cursor) {
        boolean rc = false;
        if (!cursor.isNull(cursor.getColumnIndex("latitude")) &&
                !cursor.isNull(cursor.getColumnIndex("longitude"))) {
            float lat = cursor.getFloat(cursor.getColumnIndex("latitude"));
            float lng = cursor.getFloat(cursor.getColumnIndex("longitude"));
            if ((lat != -1.0f || lng != -1.0f) && (lat != 0.0f || lng != 0.0f))
                rc = true;
        }
        return rc;
    }

    public BarcodeListFragment() {
    }

    /**
     * A null coordinate becomes an empty string, so its CSV cell is written as "".
     */
    private static String formatFloat(Float value) {
        return value == null ? "" : Float.toString(value);
    }

    /**
     * INVALID_POSITION unchecks the previously activated row. A valid position checks that row
     * without touching the old one. Either way the field records the new position.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION)
            getListView().setItemChecked(activatedPosition, false);
        else
            getListView().setItemChecked(position, true);

        activatedPosition = position;
    }

    /**
     * Appends one line for the item to sb in the share_format chosen in preferences, tab or CSV.
     * updateShareIntent passes the same builder for every item, so the rows end up concatenated in
     * list order.
     */
    private void appendItemRow(StringBuilder sb, BarcodeItem i) {

        // get preferences
        SharedPreferences prefs = app.getPreferences();
        boolean shareSymbology = prefs.getBoolean("share_symbology", false);
        boolean shareTimestamp = prefs.getBoolean("share_timestamp", false);
        boolean shareLocation = prefs.getBoolean("share_location", false);

        // Format datetime in UTC (GMT) time zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        // Timestamps are written in UTC with the pattern yyyy-MM-dd HH:mm:ss, whatever the device
        // time zone.
        f.setTimeZone(TimeZone.getTimeZone("UTC"));

        String shareFormat = prefs.getString("share_format", "csv");
        // Tab format has no header row. Each optional column appears only when its share_
        // preference is set, and the count column appears only in "count" duplicate mode.
        if (shareFormat.equals("tab")) {
            sb.append(i.value);
            if (shareSymbology)
                sb.append("\t" + i.symbology);
            if (shareTimestamp)
                sb.append("\t" + f.format(i.timestamp));
            // Location columns need share_location, sync enabled and a valid item location.
            // Altitude is added only when it is also valid.
            if (shareLocation && isSyncEnabled() && i.hasValidLocation()) {
                sb.append("\t" + i.latitude + "\t" + i.longitude);
                if (i.hasValidAltitude())
                    sb.append("\t" + i.altitude);
            }
            if (duplicateHandling.equals("count"))
                sb.append("\t" + i.count);
            sb.append("\n");
        } else { // CSV format, the default
            // The header is written only while the builder is still empty, that is before the
            // first row. CSV always has barcode, format, timestamp and count columns, and adds the
            // three location columns whenever sync is enabled.
            if (sb.length() == 0) { // Add header row.
                sb.append(getResources().getString(R.string.row_header_barcode));
                sb.append("," + getResources().getString(R.string.row_header_format));
                sb.append("," + getResources().getString(R.string.row_header_timestamp));
                if (isSyncEnabled()) {
                    sb.append("," + getResources().getString(R.string.row_header_latitude));
                    sb.append("," + getResources().getString(R.string.row_header_longitude));
                    sb.append("," + getResources().getString(R.string.row_header_altitude));
                }
                sb.append("," + getResources().getString(R.string.row_header_count));
                sb.append("\n");
            }
            // A quote inside the value is doubled, as CSV escapes it.
            sb.append("\"" + String.valueOf(i.value).replace("\"", "\"\"") + "\"");
            sb.append(",\"" + i.symbology + "\"");
            sb.append(",\"" + f.format(i.timestamp) + "\"");
            if (isSyncEnabled()) {
                // Missing coordinates go out as empty quoted cells, which keeps every row the same
                // width as the header.
                sb.append(",\"" + formatFloat(i.latitude) + "\"");
                sb.append(",\"" + formatFloat(i.longitude) + "\"");
                sb.append(",\"" + formatFloat(i.altitude) + "\"");
            }
            sb.append(",\"" + i.count + "\"");
            sb.append("\n");
        }
    }

    /**
     * Returns at once unless sync is enabled and syncToSheets is set. If the list has no
     * spreadsheet, creation was not requested and only this list is synced, the user is asked
     * first. Otherwise the list is marked and SyncService is started. createSpreadsheet only
     * selects the branch and is not put into the intent.
     */
    private void syncList(final boolean createSpreadsheet, long delayMillis) {
        if (!isSyncEnabled())
            return;
        if (!syncToSheets)
            return;

        Debug.debug(logTag, "syncList gspreadsheetId '" + barcodeList.gspreadsheetId + "', gsheetId '" + barcodeList.gsheetId + "'");

        if (barcodeList.gspreadsheetId == null && !createSpreadsheet && !syncAllLists) {
            // Checking and setting the flag under one lock lets only the first caller open the
            // prompt. Both buttons clear the flag again.
            synchronized (this) {
                if (syncPending)
                    return;
                syncPending = true;
            }
            // Posted to the UI thread so the dialog is built there, whichever thread called
            // syncList (addBarcode is reached from the scanner callback).
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getResources().getString(R.string.create_spreadsheet))
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    synchronized (BarcodeListFragment.this) {
                                        syncPending = false;
                                    }
                                }
                            })
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    synchronized (BarcodeListFragment.this) {
                                        syncPending = false;
                                    }
                                    // User has given permission to create spreadsheet for this list.
                                    syncList(true, 0);
                                }
                            }).show();
                }
            });
        } else {
            barcodeList.markForSync();
            // The cast and lookup rely on optionsMenu having been set by onCreateOptionsMenu.
            final AnimationDrawable icon = (AnimationDrawable)optionsMenu.findItem(R.id.sync_list).getIcon();
            // With syncAllLists the icon is not animated. onPrepareOptionsMenu hides the sync_list
            // item in that mode.
            if (!syncAllLists) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        icon.start();
                    }
                });
            }
            // With no Handler, onReceiveResult is not posted to the UI thread. That is why its
            // dialogs and toasts go through runOnUiThread.
            ResultReceiver receiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    Debug.debug(logTag, "syncList resultCode " + resultCode + ", resultData " + resultData + ", response " + resultData.getString("response"));
                    if (resultCode == 0) {
                        Debug.debug(logTag, "Synced OK");
                        // Reloads the list from the database so later calls see the fields stored
                        // during the sync, such as gspreadsheetId.
                        barcodeList = BarcodeList.load(BarcodeList.class, barcodeList.getId());
                    } else if (resultCode == -1 && isAdded()) { // client-side exception; nothing to show once detached
                        String exception = resultData.getString("SyncService.exception");

                        // A recoverable auth failure carries an intent to ask the user. It starts
                        // with request code 1001, and onActivityResult retries the sync when that
                        // result is OK.
                        if (exception != null && exception.equals("UserRecoverableAuthIOException")) {
                            Intent intent = (Intent)resultData.getParcelable("SyncService.intent");
                            startActivityForResult(intent, 1001);
                        } else {
                            // Any other client exception is shown by name through the
                            // R.string.exception format.
                            showToast(getString(R.string.exception, resultData.getString("SyncService.exception")), Toast.LENGTH_LONG);
                        }
                    } else if (resultCode == -2 && isAdded()) { // remote exception
                        Log.e(logTag, "Remote exception: " + resultData.getString("SyncService.exception"));

                        // Reload the list.
                        barcodeList = BarcodeList.load(BarcodeList.class, barcodeList.getId());

                        String exception = resultData.getString("SyncService.exception");
                        if (exception != null) {
                            // A script error message starting with "ENOENT" offers to recreate the sheet.
                            // Any other non-null message is shown as a toast.
                            if (String.valueOf(resultData.getString("errorMessage")).startsWith("ENOENT")) { // The sheet is gone; offer to recreate it.
                                getActivity().runOnUiThread(new Runnable() {
                                    public void run() {
                                        new AlertDialog.Builder(getActivity())
                                                .setMessage(getResources().getString(R.string.sync_sheet_deleted))
                                                .setNeutralButton(R.string.dismiss, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        syncList(true, 0);
                                                    }
                                                }).show();
                                    }
                                });
                            } else {
                                showToast(exception, Toast.LENGTH_LONG);
                            }
                        }
                    }
                    // Stops the animation for every result code, matching the condition under
                    // which it was started.
                    if (!syncAllLists)
                        icon.stop();
                }
            };

            // The deadline is absolute wall-clock time. A call at time T with a 60000 ms delay
            // sends T + 60000, and a delay of 0 sends T.
            Intent syncIntent = new Intent(getActivity(), SyncService.class)
                    .setAction("SyncService.sync")
                    .putExtra("SyncService.listId", barcodeList.getId())
                    .putExtra("SyncService.deadline", System.currentTimeMillis() + delayMillis)
                    .putExtra("SyncService.receiver", receiver);

            getActivity().startService(syncIntent);
        }
    }

    private void updateStoreLocation() {
        // The default "1" applies when the preference is unset. A non-numeric value is logged and
        // returns, leaving storeLocation and the location updates as they were.
        try {
            storeLocation = Integer.parseInt(prefs.getString("store_location", "1"));
        } catch (Exception e) {
            Log.e(logTag, "Could not get store_location setting!");
            return;
        }

        // Values 1, 2 and 3 select no-power, balanced and high-accuracy priorities. Any other value
        // of 1 or more keeps the previous priority but still starts updates. A value of 0 or less,
        // no list, or sync disabled stops updates.
        if (isSyncEnabled() && barcodeList != null && storeLocation >= 1) {
            if (storeLocation == 1)
                app.setLocationPriority(LocationRequest.PRIORITY_NO_POWER);
            else if (storeLocation == 2)
                app.setLocationPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            else if (storeLocation == 3)
                app.setLocationPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

            // Updates are started before fixLocationSettings is given the host activity.
            app.startLocationUpdates();
            app.fixLocationSettings(getActivity());
        } else
            app.stopLocationUpdates();
    }

    /**
     * Rebuilds the ACTION_SEND intent behind the share menu item from every item of the list as
     * stored in the database. Tab format goes in the message body. CSV is written to a private
     * file and attached through FileProvider. It does nothing until onCreateOptionsMenu has
     * supplied shareProvider and a list is loaded.
     */
    private void updateShareIntent() {
        if (shareProvider == null || barcodeList == null)
            return;

        // Get the items that are displayed, and format them to send as text.
        StringBuilder sb = new StringBuilder();
        List<BarcodeItem> list = barcodeList.getItems();
        for (BarcodeItem i : list)
            appendItemRow(sb, i);
        String stream = sb.toString();

        SharedPreferences prefs = app.getPreferences();

        Intent intent = new Intent(Intent.ACTION_SEND);
        // This flag lets the receiving app open the content URI attached for CSV.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Get BluetoothAdapter.
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The subject includes the Bluetooth adapter name in parentheses, such as " (Phone)", or
        // an empty string when the device has no adapter.
        intent.putExtra(Intent.EXTRA_SUBJECT,
                getString(R.string.share_subject,
                        (bluetooth == null ? "" : " (" + bluetooth.getName() + ")"),
                        barcodeList.name));

        String shareFormat = prefs.getString("share_format", "csv");
        if (shareFormat.equals("tab")) {
            intent.setType("text/tab-separated-values");
            intent.putExtra(Intent.EXTRA_TEXT, stream); // Put the barcode table into the message body.
        } else {
            intent.setType("text/csv");
            File file = null;
            // Copy the content to a CSV file and send it in the attachment.
            try {
                File filesDir = app.getFilesDir();
                File subDir = new File(filesDir, "share");
                if (!subDir.exists())
                    subDir.mkdir();
                // Read access is first removed for everyone, then granted to the owner only.
                subDir.setReadable(false, false);
                subDir.setReadable(true, true); // Only the owner can read.

                // Delete previous attachments. Only the most recent can be shared anyway.
                for (File f : subDir.listFiles())
                    f.delete();

                // The file is named after the list, so the list "Stock" becomes Stock.csv.
                file = new File(subDir, barcodeList.name + ".csv");
                if (!file.exists())
                    file.createNewFile();

                FileOutputStream fos = new FileOutputStream(file);
                try {
                    // Convert to bytes explicitly, using the platform default charset.
                    byte[] bytesArray = stream.getBytes();
                    fos.write(bytesArray, 0, bytesArray.length); // Only the file created in our private directory can be shared
                } finally {
                    fos.close();
                }
            } catch (Exception e) {
                Log.e(logTag, "setShareIntent() exception:", e);
            }

            try {
                // stream will be URI of the saved file
                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity().getBaseContext(), getString(R.string.fileprovider_authority), file));
            } catch (Exception e) {
                Log.e(logTag, "setShareIntent() exception:", e);
            }
        }
        shareProvider.setShareIntent(intent);
    }

    /**
     * Delegates to ProUpgradeUtility.isPro(). This one check gates sync, the location display and
     * export columns, the NFC empty-list text and the sync broadcast receiver.
     */
    private boolean isSyncEnabled() {
        return ProUpgradeUtility.isPro();
    }

    /**
     * swapCursor hands back the old cursor without closing it, leaving the loader to manage the
     * cursors it delivered.
     */
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        Debug.debug(logTag, "onLoadFinished in " + this);

        adapter.swapCursor(cursor);
        // Scroll to the last position in the list.
        ListView listView = getListView();
        // Rows are sorted by timestamp ascending, so the last position is the newest scan.
        listView.setSelection(listView.getCount() -1);

        updateShareIntent();
        if (getActivity() == null)
            Log.e(logTag, "onLoadFinished(): not attached to an Activity");
        else if (barcodeList != null) {
            // update the activity title to show the current count
            getActivity().setTitle(barcodeList.name + " (" + barcodeList.countItems() + ")");
        }
    }

    /**
     * Posts the toast to the UI thread so it can be called from the ResultReceiver or the scanner
     * callback.
     */
    void showToast(final String s, final int duration) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), s, duration).show();
            }
        });
    }

    /**
     * Store a barcode in the database.
     */
    public synchronized void addBarcode(String value, String format) {
        BarcodeItem b;
        if (!barcodeList.containsValue(value)) {
            b = new BarcodeItem(value, format);
            b.list = barcodeList;
            b.count = 1;
        } else {
            // Value has already been scanned.
            switch (duplicateHandling) {
                case "discard":
                    return;
                case "keep":
                    b = new BarcodeItem(value, format);
                    b.list = barcodeList;
                    b.count = 1;
                    break;
                case "count":
                    // In "count" mode, scanning X a second time finds the saved item with count 1
                    // and raises it to 2 on the same row.
                    b = barcodeList.findItemByValue(value);
                    // Fallback for a value found by containsValue but not by findItemByValue: a
                    // new item starts at count 1, so the increment below leaves it at 2.
                    if (b == null) { // It shouldn't be null!
                        b = new BarcodeItem(value, format);
                        b.list = barcodeList;
                    }
                    b.count = b.count + 1;
                    break;
                default:
                    b = null;
                    break;
            }
        }

        // Record the current date and time.
        b.timestamp = new Date();

        // Add location coordinates, if available.
        Location location = null;
        // Coordinates are cleared before filling, so an updated "count" item that gets no location
        // loses its earlier coordinates.
        b.altitude = null;
        b.latitude = null;
        b.longitude = null;
        if (storeLocation > 0) {
            location = app.getLastLocation();
            if (location != null) {
                b.longitude = (float)location.getLongitude();
                b.latitude = (float)location.getLatitude();
                if (location.hasAltitude())
                    b.altitude = (float)location.getAltitude();
            }
        }

        // With storeLocation 2 or more and no fix, the method toasts and returns before save. A
        // new item is not stored, and an increment is not persisted. With storeLocation 1 the item
        // is saved without coordinates.
        if (storeLocation > 1 && location == null) {
            showToast("Location not available! Please check settings.", Toast.LENGTH_SHORT);
            return;
        }

        b.save(); // This will trigger onLoadFinished() to be called again!

        // Sync runs only for a list that already has a spreadsheet, or when all lists are synced,
        // and is delayed one minute.
        if (barcodeList.gspreadsheetId != null || syncAllLists)
            syncList(false, 60000);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Debug.debug(logTag, "onActivityCreated() " + this);
        super.onActivityCreated(savedInstanceState);

        ListView lv = getListView();
        lv.setItemsCanFocus(false);
        // Modal multiple choice lets a long press start the ContextActionCallback action mode for
        // copy and delete.
        lv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lv.setMultiChoiceModeListener(new ContextActionCallback());

        // Runs here rather than in onCreate because fixLocationSettings needs the host activity.
        updateStoreLocation();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.debug(logTag, "onActivityResult() requestCode " + requestCode +", resultCode " + resultCode);
        switch (requestCode) {
            // Any RESULT_OK with extras retries with spreadsheet creation, even when no account
            // name came back. Request code 1 from the settings screen falls through to default.
            case 1000: // account picker
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        Debug.debug(logTag, "account picked " + accountName);
                        syncService.saveAccountName(getActivity(), accountName);
                    }
                    // User is authorized.
                    syncList(true, 0);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.e(logTag, "Account unspecified.");
                }
                break;

            case 1001: // sharing authorization
                if (resultCode == Activity.RESULT_OK) {
                    Debug.debug(logTag, "sharing authorized");
                    syncList(true, 0);
                } else {
                    Log.e(logTag, "sharing NOT authorized");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        Debug.debug(logTag, "onAttach(" + activity + ") " + this);
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Debug.debug(logTag, "onCreate() " + this);
        super.onCreate(savedInstanceState);

        // The scanner callback is registered on the application, and onDestroy clears it again.
        app = (BarlimanApplication)getActivity().getApplication();
        app.setScannerCallback(scannerCallback);

        // Get the barcode list from the list_id argument (provided by the containing activity).
        Bundle arguments = getArguments();
        // The list is loaded before initLoader because onCreateLoader reads its id for the query
        // argument.
        if (arguments != null && arguments.containsKey("list_id"))
            barcodeList = BarcodeList.load(BarcodeList.class, arguments.getLong("list_id"));

        // Opens the scanner whose id matches the scanner_id argument, but only if the scan manager
        // is already connected.
        if (arguments != null && arguments.containsKey("scanner_id") && app.isScanManagerConnected()) {
            long scannerId = arguments.getLong("scanner_id");
            List<ScannerInfo> scanners = app.getScanManager().getAvailableScanners();
            for (ScannerInfo scanner : scanners)
                if (scanner.getId() == scannerId)
                    app.openScanner(scanner, getActivity());
        }

        // Get preferences.
        prefs = app.getPreferences();
        try {
            // On a parse failure storeLocation keeps its field default of 0, so no location is
            // stored until the preference changes.
            storeLocation = Integer.parseInt(prefs.getString("store_location", "1"));
        } catch (Exception e) {
            Log.e(logTag, "Could not get store_location setting");
        }
        prefs.registerOnSharedPreferenceChangeListener(this);

        // cursor adapter
        adapter = new BarcodeCursorAdapter(getActivity(), R.layout.barcode_list_item, /* cursor */ null, /* flags */ 0);
        setListAdapter(adapter);

        // The loader id is unique to this instance.
        getLoaderManager().initLoader(loaderId, null, this);

        syncService = new SyncService();
        syncToSheets = prefs.getBoolean("sync_to_sheets", false);
        syncAllLists = prefs.getBoolean("sync_all_lists", false);
        duplicateHandling = prefs.getString("duplicate_handling", "keep");
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle arguments) {
        Debug.debug(logTag, "onCreateLoader in " + this);
        // Selects the items whose list column equals this list's id, or -1 when no list was
        // loaded, oldest first.
        return new CursorLoader(
                getActivity(),
                ContentProvider.createUri(BarcodeItem.class, null),
                projection,
                "(list = ?)",
                new String[] { String.valueOf(barcodeList != null ? barcodeList.getId() : -1) },
                "timestamp"
        );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        inflater.inflate(R.menu.items, menu);

        MenuItem item = menu.findItem(R.id.share);
        // The provider is captured here and filled at once, because updateShareIntent does nothing
        // while it is null.
        shareProvider = (ShareActionProvider)item.getActionProvider();
        updateShareIntent();

        // The settings menu is added only if the host has not already inflated it, avoiding a
        // duplicate item.
        if (menu.findItem(R.id.action_settings) == null)
            inflater.inflate(R.menu.settings, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        Debug.debug(logTag, "onDestroy() " + this);

        super.onDestroy();

        // These undo what onCreate set up: the preference listener, the loader, location updates
        // and the scanner callback, so scans stop reaching this fragment.
        app.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        getLoaderManager().destroyLoader(loaderId);

        app.stopLocationUpdates();
        app.setScannerCallback(null);
    }

    @Override
    public void onDestroyView() {
        Debug.debug(logTag, "onDestroyView() " + this);
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        Debug.debug(logTag, "onDetach() " + this);
        super.onDetach();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // Keeps the tapped row checked so it stays highlighted.
        listView.setItemChecked(position, true); // highlight item
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        onCursorLoaded(loader, (Cursor)cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        Debug.debug(logTag, "onLoaderReset in " + this);
        // Drops the adapter's reference to the cursor the loader is about to release.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem option) {
        boolean rc = false;
        switch (option.getItemId()) {
            case R.id.share:
                updateShareIntent();
                // The intent is rebuilt first, and returning false lets ShareActionProvider carry
                // out the share.
                rc = false; // Let the default action take place.
                break;

            case R.id.sync_list:
                // A manual sync with no delay. It still prompts if the list has no spreadsheet
                // yet.
                syncList(false, 0);
                rc = true; // Handled.
                break;
            case R.id.open_sheets_doc:
                if (barcodeList != null && syncToSheets) {
                    // The address is built from the list's spreadsheet and sheet ids. If no app
                    // can open it, a dialog offers the address from R.string.url_sheets_store.
                    Uri u = Uri.parse("https://docs.google.com/spreadsheets/d/" + barcodeList.gspreadsheetId + "#gid=" + barcodeList.gsheetId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, u);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException anf) {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.install_sheets_app)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_sheets_store)));
                                            startActivity(intent);
                                        }
                                })
                                .setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {}})
                                .show();
                    } catch (Exception e) {
                        Log.e(logTag, "Exception: ", e);
                    }
                }
                rc = true;
                break;

            case R.id.action_settings:
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                // onActivityResult has no case for request code 1, so the result is ignored.
                startActivityForResult(i, 1); // request code 1
                return true;

            default:
                rc = super.onOptionsItemSelected(option);
        }
        return rc;
    }

    @Override
    public void onPause() {
        Debug.debug(logTag, "onPause() " + this);
        paused = true;
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Sync only in Pro version.
        MenuItem item = menu.findItem(R.id.sync_list);
        if (item != null) {
            // The manual sync item shows only with sync enabled and syncToSheets on, and not in
            // sync-all mode, where syncs run without the button.
            if (isSyncEnabled() && syncToSheets && !syncAllLists)
                item.setVisible(true);
            else
                item.setVisible(false);
        }

        item = menu.findItem(R.id.open_sheets_doc);
        if (item != null) {
            // The open-sheet item needs a non-empty spreadsheet id on the loaded list.
            if (isSyncEnabled() && barcodeList != null && barcodeList.gspreadsheetId != null && !barcodeList.gspreadsheetId.isEmpty())
                item.setVisible(true);
            else
                item.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        Debug.debug(logTag, "onResume() " + this);
        paused = false;
        // Clears the application's pending-scan flag on each resume.
        app.scanPending = false;
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Debug.debug(logTag, "onSaveInstanceState() " + this);
        super.onSaveInstanceState(outState);
        if (activatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt("activated_position", activatedPosition);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        Debug.debug(logTag, "onSharedPreferenceChanged(" + key + ") in " + this);
        // Changes that arrive while detached are dropped. Values read on demand, such as the
        // display preferences, are still picked up later.
        if (getActivity() == null) {
            Log.e(logTag, "onSharedPreferenceChanged(" + key + "): getActivity() is null!");
            return; // Ignore the change if the Fragment is not attached to an Activity.
        }
        if ("scanner_id".equals(key)) {
            Debug.debug(logTag, key + " preference has changed in " + this);
            try {
                // A matching scanner is opened. A bad value or scan manager failure is caught and
                // logged.
                long id = Long.parseLong(sharedPrefs.getString("scanner_id", "-1"));
                List<ScannerInfo> scannerList = app.getScanManager().getAvailableScanners();
                for (ScannerInfo si : scannerList)
                    if (id == si.getId())
                        app.openScanner(si, getActivity());
            } catch (Exception e) {
                Log.e(logTag, "Exception retrieving scanner_id:", e);
            }
        }

        // Only the cached fields are refreshed here. display_symbology and display_location are
        // read live by the adapter.
        if ("sync_to_sheets".equals(key))
            syncToSheets = sharedPrefs.getBoolean("sync_to_sheets", false);
        if ("sync_all_lists".equals(key))
            syncAllLists = sharedPrefs.getBoolean("sync_all_lists", false);
        if ("duplicate_handling".equals(key))
            duplicateHandling = sharedPrefs.getString("duplicate_handling", "keep");
        if ("store_location".equals(key))
            updateStoreLocation();

        // This changes the action bar icon.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        Debug.debug(logTag, "onStart() " + this);
        updateShareIntent();
        // Restarting the loader makes each start re-query the items.
        getLoaderManager().restartLoader(loaderId, null, this);

        // The receiver is registered only when sync is enabled, and onStop unregisters it under
        // the same condition.
        if (isSyncEnabled()) {
            IntentFilter filter = new IntentFilter("SyncService.request-acct-picker");
            filter.addAction("SyncService.request-sharing-auth");
            filter.addAction("SyncService.sync");
            filter.addAction("SyncService.sync-complete");
            filter.addAction("SyncService.sync-exception");
            filter.addAction("SyncService.sync-remote-exception");
            syncReceiver = new SyncResponseReceiver();
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncReceiver, filter);
        }

        super.onStart();
    }

    @Override
    public void onStop() {
        Debug.debug(logTag, "onStop() " + this);
        if (isSyncEnabled())
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        super.onStop();
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        Debug.debug(logTag, "onViewCreated() " + this);
        super.onViewCreated(view, savedInstanceState);

        // Restores the activated row saved by onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.containsKey("activated_position"))
            setActivatedPosition(savedInstanceState.getInt("activated_position"));

        // Message is different for Pro version, depending on the NFC state.
        String emptyMsg = getResources().getString(R.string.scan_list_detail_empty_text);
        // With sync enabled on a device that has NFC, the empty text depends on whether the
        // adapter is enabled. Otherwise the default text is kept.
        if (isSyncEnabled()) {
            if (getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) { // Has NFC.
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
                if (nfcAdapter != null && nfcAdapter.isEnabled())
                    emptyMsg = getResources().getString(R.string.scan_list_detail_empty_text_nfc_on);
                else
                    emptyMsg = getResources().getString(R.string.scan_list_detail_empty_text_nfc_off);
            }
        }
        setEmptyText(emptyMsg);
        setHasOptionsMenu(true);
    }

    // Handles incoming scans.
    ScanManager.ScannerCallback scannerCallback = new ScanManager.ScannerCallback() {
        @Override
        public void onScanStatus(ScanStatus scanStatus) {
            Debug.debug(logTag, "onScanStatus() in " + BarcodeListFragment.this);
            if (scanStatus.getStatus() == 1) {
                if (paused) {
                    if (!app.scanPending) {
                        Log.i(logTag, "Ignoring scan while paused");
                        return;
                    }
                }
                addBarcode(scanStatus.getBarcode(), scanStatus.getSymbology().getDescription());
            } else {
                app.scanPending = false;
            }
        }
    };

    /**
     * Handles the copy and delete actions for rows checked in the modal action mode.
     */
    private class ContextActionCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
            Debug.debug(logTag, "onActionItemClicked in " + this);
            boolean rc = false;
            if (item.getItemId() == R.id.copy) {
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                if (checked == null || barcodeList == null) { // should never get here
                    mode.finish();
                    rc = true;
                } else {
                    int size = checked.size();
                    String s = "";
                    // Joins the values of the checked rows, each followed by a newline, so rows A
                    // and B become "A\nB\n".
                    for (int i = 0; i < size; i++) {
                        if (checked.valueAt(i)) {
                            int pos = checked.keyAt(i);
                            // Looks up the item by the adapter's row id for that position.
                            BarcodeItem b = barcodeList.findItem(adapter.getItemId(pos));
                            s += b.value + "\n";
                        }
                    }
                    ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
                    Debug.debug(logTag, "Copying content to clipboard");
                    ClipData clip = ClipData.newPlainText("barcodes", s);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(getActivity(), R.string.copied, Toast.LENGTH_LONG).show();
                    mode.finish();
                    rc = true;
                }
            } else if (item.getItemId() == R.id.delete_barcode) {
                final List<Integer> selected = new ArrayList<Integer>();
                SparseBooleanArray checked = getListView().getCheckedItemPositions();
                if (checked == null) { // should never get here
                    mode.finish();
                    rc = true;
                } else {
                    int size = checked.size();
                    // The checked positions are gathered into a final list before the dialog, so
                    // the deletion uses the selection as it was when the action was tapped.
                    for (int i = size - 1; i >= 0; i--) {
                        if (checked.valueAt(i))
                            selected.add(checked.keyAt(i));
                    }
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.delete_barcodes_confirm)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    for (Integer pos : selected) {
                                        Cursor c = (Cursor)getListView().getItemAtPosition(pos);
                                        // Column 0 is _id, because it comes first in projection.
                                        int id = c.getInt(0);
                                        BarcodeItem.delete(BarcodeItem.class, id);
                                    }
                                    if (barcodeList.gspreadsheetId != null || syncAllLists)
                                        syncList(false, 60000);
                                    updateShareIntent();
                                    // The action mode ends only on OK. Cancel leaves the selection
                                    // active.
                                    mode.finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) { }
                            })
                            .show();
                    rc = true;
                }
            }

            return rc;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.items_context, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Refreshes the options menu after the contextual bar closes.
            getActivity().invalidateOptionsMenu();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the contextual menu inflated in onCreateActionMode never
            // changes.
            return false;
        }
    }

    /**
     * Registered in onStart for the SyncService broadcasts. The sync icon is looked up only when
     * the options menu exists.
     */
    private class SyncResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AnimationDrawable icon = null;
            if (optionsMenu != null)
                icon = (AnimationDrawable)optionsMenu.findItem(R.id.sync_list).getIcon();
            switch (intent.getAction()) {
                case "SyncService.sync-complete":
                    long listId = intent.getLongExtra("SyncService.listId", -1);
                    if (icon != null)
                        icon.stop();
                    Debug.debug(logTag, "SyncResponseReceiver: sync complete (listId " + listId + ")");
                    break;

                case "SyncService.request-acct-picker":
                    // Starts the account-picker intent carried in the broadcast with its carried
                    // request code, default -1. The result reaches onActivityResult, which handles
                    // code 1000.
                    startActivityForResult(
                            (Intent)intent.getParcelableExtra("SyncService.intent"),
                            intent.getIntExtra("SyncService.requestCode", -1));
                    Log.e(logTag, "SyncResponseReceiver: request account picker");
                    break;

                // This action is only logged.
                case "SyncService.request-sharing-auth":
                    Log.e(logTag, "SyncResponseReceiver: request sharing auth");
                    break;

                case "SyncService.sync-exception":
                    Log.e(logTag, "SyncResponseReceiver: sync exception");
                    if (icon != null)
                        icon.stop();
                    break;

                case "SyncService.sync-remote-exception":
                    Log.e(logTag, "SyncResponseReceiver: sync remote exception");
                    if (icon != null)
                        icon.stop();
                    break;

                // "SyncService.sync" is in the filter but has no case, so it ends here.
                default:
                    break;
            }
        }
    }
}
