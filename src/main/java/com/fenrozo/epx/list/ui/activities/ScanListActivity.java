/*
 * Shows the saved scan lists and, depending on the layout, either hosts the selected list's
 * barcodes in a side detail pane or opens ScanListDetailActivity for it. twoPane is decided once
 * from the layout on a fresh start and then carried through saved state. onItemSelected,
 * onActivityResult and onNewIntent all work on that mode and on the shared selectedItem. Pro
 * status gates NFC capture, store location updates and sync. The stopped flag, set in
 * onSaveInstanceState and cleared in onResume, blocks fragment work while state is saved, and a
 * Pro status broadcast recreates the activity so that the Pro-gated setup runs again.
 */
package com.fenrozo.epx.list.ui.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.fenrozo.epx.list.NfcTagHelper;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.edition.ProUpgradeUtility;
import com.fenrozo.epx.list.services.SyncService;
import com.fenrozo.epx.scanning.internal.Debug;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity representing a list of ScanList items. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link BarcodeListFragment} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p>
 * The activity must implement {@link ScanListFragment.Callbacks} to indicate
 * when items are selected.
 */
public class ScanListActivity extends Activity implements
        ScanListFragment.Callbacks, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The detail fragment most recently committed by onItemSelected in two-pane mode; it is reset
     * to null before each replacement, so it stays null when the pane is cleared.
     */
    BarcodeListFragment scanListDetailFragment;
    ScanListFragment listFragment;
    /**
     * True when the layout has a detail container; restored from the "mTwoPane" key after
     * recreation instead of being re-detected.
     */
    boolean twoPane;
    /**
     * Id of the selected list, or -1 when none has been chosen; onActivityResult re-applies it
     * through onItemSelected.
     */
    private long selectedItem = -1;
    /**
     * Set only when Pro is enabled, the activity is in two-pane mode and the device has an
     * adapter; while it is null, onPause and onResume skip foreground dispatch.
     */
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] nfcIntentFilters;
    private BarlimanApplication application;

    /**
     * The mode handed to NfcTagHelper.readValue; it is read in onCreate and kept current by
     * onSharedPreferenceChanged, with "tag_id" as the default.
     */
    private String nfcValueSource;
    /**
     * Assigned only on the NFC setup path, so a non-null value also means this activity is
     * registered as a preference listener and must unregister in onDestroy.
     */
    private SharedPreferences preferences;
    private SyncService syncService;
    /**
     * Set after state is saved so that onItemSelected does not commit fragment transactions, which
     * the framework rejects once state has been saved; cleared again in onResume.
     */
    private boolean stopped;

    /**
     * Non-null only between onStart and onStop, and only when the receiver was registered.
     */
    private SyncResponseReceiver syncReceiver;
    /**
     * Registered for the lifetime of the activity, from onCreate to onDestroy.
     */
    private BroadcastReceiver proStatusReceiver;

    private void applyStoreLocation() {
        try {
            // The setting is stored as a string, so it is parsed here; a value that does not parse
            // lands in the catch and stops location updates.
            int locationPriority = Integer.parseInt(
                    application.getPreferences().getString("store_location", "1"));
            // Setting values: 1 = off, 2 = balanced power accuracy, 3 = high accuracy
            if (isProEnabled() && locationPriority >= 2) {
                // For example, "3" with Pro sets high accuracy and then requests updates, while
                // "1" or no Pro stops updates. A value of 4 or more with Pro requests updates
                // without changing the priority the application already holds.
                if (locationPriority == 2) {
                    application.setLocationPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                } else if (locationPriority == 3) {
                    application.setLocationPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                }
                application.requestLocationUpdate();
            } else {
                application.stopLocationUpdates();
            }
        } catch (Exception e) {
            Log.e("ScanListActivity", "Could not get store_location setting!");
            application.stopLocationUpdates();
        }
    }

    private boolean isProEnabled() {
        return ProUpgradeUtility.isPro();
    }

    private void requestSync() {
        // Sync starts only when Pro is enabled and an account name has been saved; the deadline
        // passed is the current time.
        if (isProEnabled() && syncService.getSavedAccountName(this) != null) {
            startService(new Intent(this, SyncService.class).setAction("SyncService.sync").
                    putExtra("SyncService.deadline", System.currentTimeMillis()));
        }
    }

    /**
     * Click handler that asks the list fragment to add a scan list.
     */
    public void addList(View view) {
        // The list fragment is looked up in onCreate; the null check covers a click that arrives
        // before it is assigned.
        if (listFragment != null)
            listFragment.addList();
    }

    @Override
    public long getSelectedItem() {
        return selectedItem;
    }

    /**
     * Returns whether the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    @Override
    public boolean isTwoPane() {
        return twoPane;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.debug("ScanListActivity", "onActivityResult() requestCode " + requestCode +
                ", resultCode " + resultCode);
        // Request code 1000 carries an account pick, whose name is saved for SyncService, and 1001
        // reports sharing authorization. Other codes, such as 1 from the settings screen, skip the
        // switch and only re-run the selection.
        switch(requestCode) {
            case 1000: {
                if (resultCode == RESULT_OK && data != null
                        && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        Debug.debug("ScanListActivity", "account picked " + accountName);
                        syncService.saveAccountName(this, accountName);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    Log.e("ScanListActivity", "Account unspecified.");
                }
                break;
            }

            case 1001: {
                if (resultCode == RESULT_OK) {
                    Debug.debug("ScanListActivity", "sharing authorized");
                } else {
                    Log.e("ScanListActivity", "sharing NOT authorized");
                }
                break;
            }
        }
        // Re-applies the stored selection so that the detail pane is rebuilt after returning from
        // another activity. If stopped is still set from onSaveInstanceState, the call is ignored.
        onItemSelected(getSelectedItem());
    }

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        // The screen stays on for as long as this window is attached.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onAttachedToWindow();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        Debug.debug("ScanListActivity", "onConfigurationChanged()");
        super.onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The default debug level is set before the first Debug call in this activity.
        Debug.setDefaultDebugLevel();
        Debug.debug("ScanListActivity", "onCreate()");

        super.onCreate(savedInstanceState);

        stopped = false;
        application = (BarlimanApplication) getApplication();

        // After recreation, the saved mode wins over layout detection, which runs only when there
        // is no saved state.
        if (savedInstanceState != null) {
            twoPane = savedInstanceState.getBoolean("mTwoPane");
            Debug.debug("ScanListActivity", "Saved value of mTwoPane is " + twoPane);
        }

        // Passing false applies the XML defaults only if they have not been applied before, so
        // values the user already set are kept.
        PreferenceManager.setDefaultValues(this, R.xml.pref_general, false);
        setContentView(R.layout.activity_scanlist_list);
        Debug.debug("ScanListActivity", "onCreate() view created");

        if (savedInstanceState == null) {
            // The detail container view is present only in the
            // large-screen layouts. If this view is present, then the
            // activity should be in two-pane mode.
            if (findViewById(R.id.scanlist_detail_container) != null) {
                twoPane = true;
            } else {
                twoPane = false;
            }
        }
        Debug.debug("ScanListActivity", "mTwoPane is " + twoPane);

        FragmentManager fragmentManager = getFragmentManager();
        listFragment = (ScanListFragment) fragmentManager
                .findFragmentById(R.id.scanlist_list);
        // The list fragment is told the mode after it is looked up; findFragmentById must find the
        // fragment declared in the layout set just above.
        listFragment.setActivateOnItemClick(twoPane);

        IntentFilter prosc = new IntentFilter("pro_status_changed");
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // recreate() runs onCreate again, so the Pro-gated NFC, location and sync setup is redone
        // for the new status.
        lbm.registerReceiver(
                proStatusReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        Log.d("ScanListActivity", "Pro status changed; restarting");
                        recreate();
                    }
                }, prosc);

        // Runs after application is assigned, because applyStoreLocation reads preferences through
        // it.
        applyStoreLocation();

        syncService = new SyncService();

        // NFC capture in this activity is limited to two-pane mode; in single-pane mode
        // ScanListDetailActivity sets up its own capture.
        if (isProEnabled() && twoPane) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                nfcIntentFilters = new IntentFilter[]{
                        new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                        new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                        new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                };
                // SINGLE_TOP makes a scanned tag go to onNewIntent of this instance instead of
                // starting a new one.
                nfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                this.preferences = application.getPreferences();
                // If reading the setting fails, nfcValueSource stays null and is passed to
                // readValue in that state.
                try {
                    nfcValueSource = this.preferences.getString("nfc_value_source", "tag_id");
                } catch (Exception e) {
                    Log.e("ScanListActivity", "Could not get nfc_value_source setting");
                }
                // Registered only after preferences is assigned, which keeps the null check in
                // onDestroy consistent with registration.
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
        }

        SharedPreferences appData = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored value of 0 means no version was ever recorded, so no notes are shown. For
        // example, 40 appends the notes for 46 and 44 but not 36. A value of 50 meets none of the
        // three conditions, leaves the builder empty, and neither shows a dialog nor updates
        // "last_version".
        long lastVersion = appData.getLong("last_version", 0);
        if (lastVersion > 0 && 58 > lastVersion) {
            StringBuilder releaseNotes = new StringBuilder();
            if (lastVersion < 46) {
                releaseNotes.append(getString(R.string.release_notes_46))
                        .append("\n\n");
            }
            if (lastVersion < 44) {
                releaseNotes.append(getString(R.string.release_notes_44))
                        .append("\n\n");
            }
            if (lastVersion < 36) {
                releaseNotes.append(getString(R.string.release_notes_36))
                        .append("\n\n");
            }
            if (releaseNotes.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder
                        .setTitle(R.string.release_notes_title)
                        .setMessage(releaseNotes.toString())
                        .setPositiveButton(R.string.dismiss, null)
                        .setNeutralButton(R.string.rate_this_app, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the store page for this package; if no app handles the
                                // market URI, a toast is shown instead.
                                Uri uri = Uri.parse("market://details?id=" + getPackageName());
                                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(goToMarket);
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(ScanListActivity.this, R.string.cant_start_play_store,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                builder.show();
                // The new version is stored only after the dialog is shown, so each set of notes
                // appears once.
                SharedPreferences.Editor editor = appData.edit();
                editor.putLong("last_version", 58L);
                editor.apply();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.lists, menu);
        // The fragment's actions are added only when the detail pane is on this screen.
        if (twoPane)
            inflater.inflate(R.menu.lists_fragment, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        Debug.debug("ScanListActivity", "onDestroy()");
        // Matches the registration in onCreate; the preference listener is removed only if it was
        // added.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(proStatusReceiver);
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    /**
     * Callback method from {@link ScanListFragment.Callbacks}
     * indicating that the item with the given ID was selected.
     */
    @Override
    public void onItemSelected(long id) {
        Debug.debug("ScanListActivity", "onItemSelected(" + id + ")");
        Debug.debug("ScanListActivity", "onItemSelected(" + id + "): mTwoPane " + twoPane);
        // Selections that arrive after onSaveInstanceState are dropped instead of committing a
        // transaction the framework would reject.
        if (stopped) {
            Log.i("ScanListActivity", "Ignoring selection because we are stopping or stopped");
        } else {
            if (twoPane) {
                // In two-pane mode, show the detail view in this activity by
                // adding or replacing the detail fragment using a
                // fragment transaction.
                FragmentManager fragmentManager = getFragmentManager();
                Fragment existingFragment = fragmentManager.findFragmentById(R.id.scanlist_detail_container);
                if (existingFragment != null) {
                    fragmentManager.beginTransaction()
                            .remove(existingFragment)
                            .commit();
                    // Running the removal right away ensures the old detail fragment is gone
                    // before the title is reset and a new fragment is added.
                    fragmentManager.executePendingTransactions();
                }
                scanListDetailFragment = null;
                setTitle(getString(R.string.app_name));

                // A negative id, such as the initial -1, only clears the pane and resets the
                // title.
                if (id >= 0) {
                    Bundle arguments = new Bundle();
                    arguments.putLong("list_id", id);
                    long scannerId = application.getSavedScannerId();
                    // -1 stands for no saved scanner, so the argument is left out.
                    if (scannerId != -1)
                        arguments.putLong("scanner_id", scannerId);

                    BarcodeListFragment fragment = new BarcodeListFragment();
                    scanListDetailFragment = fragment;
                    fragment.setArguments(arguments);
                    getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.scanlist_detail_container, fragment)
                            .commit();
                    // For example, a list named "Groceries" holding 3 items gives the title
                    // "Groceries (3)"; if the list cannot be loaded, the app name is shown.
                    BarcodeList list = BarcodeList.load(BarcodeList.class, id);
                    if (list != null) {
                        setTitle(list.name + " (" + list.countItems() + ")");
                    } else {
                        setTitle(getString(R.string.app_name));
                    }
                }
            } else if (id >= 0) {
                // In single-pane mode, simply start the detail activity
                // for the selected item ID.
                Intent detailIntent = new Intent(this, ScanListDetailActivity.class);
                detailIntent.putExtra("list_id", id);
                startActivity(detailIntent);
            }
            // Recorded in both modes, including negative ids, so that onActivityResult can replay
            // it.
            selectedItem = id;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Tags reach this method only through the foreground dispatch set up in two-pane mode.
        // Each technology name is mapped through TECH_NAMES and kept raw when no mapping exists,
        // then the names are joined with ", " as the barcode's description.
        if (isProEnabled()) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            if (tagFromIntent != null) {
                String value = NfcTagHelper.readValue(intent, nfcValueSource);
                if (value == null) {
                    Log.e("ScanListActivity", "No value or id!");
                } else {
                    // Build our human-readable list of technologies for barcode list.
                    List<String> technologies = new ArrayList<>();
                    for (String t : tagFromIntent.getTechList()) {
                        if (NfcTagHelper.TECH_NAMES.containsKey(t))
                            technologies.add(NfcTagHelper.TECH_NAMES.get(t));
                        else
                            technologies.add(t);
                    }

                    BarcodeListFragment detail = (BarcodeListFragment)
                            getFragmentManager().findFragmentById(R.id.scanlist_detail_container);
                    // When no list is open in the detail pane, the scanned value is dropped.
                    if (detail != null) {
                        detail.addBarcode(value, TextUtils.join(", ", technologies));
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                // Request code 1 matches no case in onActivityResult, so returning from settings
                // only re-runs the selection.
                startActivityForResult(settingsIntent, 1);
                result = true;
                break;
            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onPause() {
        Debug.debug("ScanListActivity", "onPause()");
        super.onPause();
        // Foreground dispatch must be turned off before the activity leaves the foreground;
        // onResume turns it back on.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onResume() {
        Debug.debug("ScanListActivity", "onResume()");
        super.onResume();
        // Clears the flag set in onSaveInstanceState so that selections are handled again.
        stopped = false;
        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilters, null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Debug.debug("ScanListActivity", "onSaveInstanceState(): mScanListDetailFragment " + scanListDetailFragment);
        // The mode is saved so that onCreate can restore it; stopped is set after super has saved
        // the fragment state.
        outState.putBoolean("mTwoPane", twoPane);
        super.onSaveInstanceState(outState);
        stopped = true;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the NFC source key is tracked, and it uses the same "tag_id" default as onCreate.
        if ("nfc_value_source".equals(key)) {
            nfcValueSource = sharedPreferences.getString("nfc_value_source", "tag_id");
        }
    }

    @Override
    protected void onStart() {
        Debug.debug("ScanListActivity", "onStart()");
        // The receiver exists only for Pro in single-pane mode. onStop unregisters whichever one
        // was registered, even if Pro has ended since.
        if (isProEnabled() && !twoPane) {
            // The filter lists every action that SyncResponseReceiver handles, plus
            // "SyncService.sync", which it ignores.
            IntentFilter localBroadcastFilter = new IntentFilter("SyncService.request-acct-picker");
            localBroadcastFilter.addAction("SyncService.request-sharing-auth");
            localBroadcastFilter.addAction("SyncService.sync");
            localBroadcastFilter.addAction("SyncService.sync-complete");
            localBroadcastFilter.addAction("SyncService.sync-exception");
            localBroadcastFilter.addAction("SyncService.sync-remote-exception");
            // Don't call this here for master/detail screen!

            syncReceiver = new SyncResponseReceiver();
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.registerReceiver(syncReceiver, localBroadcastFilter);
            // The sync request is sent after the receiver is registered, so an account-picker
            // request from the service is not missed.
            requestSync();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        Debug.debug("ScanListActivity", "onStop()");
        if (isProEnabled()) {
            // Asks the service to flush whenever Pro is enabled, whatever the pane mode.
            startService(new Intent(this, SyncService.class).setAction("SyncService.flush"));
        }
        if (syncReceiver != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
            lbm.unregisterReceiver(syncReceiver);
            // Cleared so that a later onStop does not unregister twice, and so that onStart
            // creates a fresh receiver.
            syncReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Debug.debug("ScanListActivity", "onWindowFocusChanged(" + hasFocus + ")");
        super.onWindowFocusChanged(hasFocus);
    }

    public void scanButtonClicked(View view) {
        // The scan action is delegated to the application, with this activity passed as the
        // context.
        application.scanButtonClicked(this);
    }

    /**
     * Only the account-picker action causes any work here; the other actions are logged, and an
     * action with no case is ignored.
     */
    private class SyncResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch(intent.getAction()) {
                case "SyncService.sync-complete": {
                    Debug.debug("ScanListActivity", "SyncResponseReceiver: sync complete (listId " +
                            intent.getLongExtra("SyncService.listId", -1) + ")");
                    break;
                }
                case "SyncService.request-sharing-auth": {
                    Debug.debug("ScanListActivity", "SyncResponseReceiver: request sharing auth");
                    break;
                }
                case "SyncService.request-acct-picker": {
                    // Starts the intent supplied by the service with the service's request code;
                    // its result returns through onActivityResult, where code 1000 saves the
                    // picked account.
                    startActivityForResult((Intent) intent.getParcelableExtra("SyncService.intent"),
                            intent.getIntExtra("SyncService.requestCode", -1));
                    Debug.debug("ScanListActivity", "SyncResponseReceiver: request account picker");
                    break;
                }
                case "SyncService.sync-remote-exception": {
                    Log.e("ScanListActivity", "SyncResponseReceiver: sync remote exception");
                    break;
                }
                case "SyncService.sync-exception": {
                    Log.e("ScanListActivity", "SyncResponseReceiver: sync exception");
                    break;
                }
            }
        }
    }
}
