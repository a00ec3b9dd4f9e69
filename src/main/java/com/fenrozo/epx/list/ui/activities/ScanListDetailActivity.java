package com.fenrozo.epx.list.ui.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fenrozo.epx.list.NfcTagHelper;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.edition.ProUpgradeUtility;
import com.fenrozo.epx.list.services.SyncService;

import java.util.ArrayList;
import java.util.List;

/**
 * An activity representing a single ScanList detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link ScanListActivity}.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link BarcodeListFragment}.
 */
public class ScanListDetailActivity extends Activity implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    BarlimanApplication application;
    private NfcAdapter nfcAdapter;
    private PendingIntent nfcPendingIntent;
    private IntentFilter[] nfcIntentFilters;
    private BarcodeListFragment barcodeListFragment;

    private String nfcValueSource;
    private SharedPreferences preferences;
    private SyncService syncService;

    private void requestSync() {
        if (isProEnabled() && syncService.getSavedAccountName(this) != null) {
            startService(new Intent(this, SyncService.class).setAction("SyncService.sync").
                    putExtra("SyncService.deadline", System.currentTimeMillis()));
        }
    }

    private boolean isProEnabled() {
        return ProUpgradeUtility.isPro();
    }

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onAttachedToWindow();
    }

    /**
     * A missing "list_id" extra gives 0, which is still used to build the fragment and load the
     * title.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (BarlimanApplication) getApplication();

        setContentView(R.layout.activity_barcode_list);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        long listId = getIntent().getLongExtra("list_id", 0);
        // barcodeListFragment is set only on a fresh start. After a restore it stays null until
        // onNewIntent looks it up.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putLong("list_id", listId);
            long scannerId = application.getSavedScannerId();
            // -1 means no saved scanner, so the argument is left out.
            if (scannerId != -1)
                arguments.putLong("scanner_id", scannerId);

            barcodeListFragment = new BarcodeListFragment();
            barcodeListFragment.setArguments(arguments);
            getFragmentManager().beginTransaction()
                    .add(R.id.barcode_list_container, barcodeListFragment)
                    .commit();
        }
        // Runs on every create, including restores. If the list is not found, the default title
        // remains.
        BarcodeList list = BarcodeList.load(BarcodeList.class, listId);
        if (list != null) {
            setTitle(list.name);
        }

        syncService = new SyncService();

        // Unlike the list screen, NFC here depends only on Pro, since this activity always shows a
        // single list.
        if (isProEnabled()) {
            nfcAdapter = NfcAdapter.getDefaultAdapter(this);
            if (nfcAdapter != null) {
                nfcIntentFilters = new IntentFilter[]{
                        new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED),
                        new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED),
                        new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED),
                };
                // SINGLE_TOP with this class sends tags to onNewIntent of the running instance
                // rather than starting a new one.
                nfcPendingIntent = PendingIntent.getActivity(this, 0,
                        new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                this.preferences = application.getPreferences();
                try {
                    // If reading this fails, nfcValueSource stays null and is handed to
                    // NfcTagHelper.readValue as null.
                    nfcValueSource = this.preferences.getString("nfc_value_source", "tag_id");
                } catch (Exception e) {
                    Log.e("ScanListDetailActivity", "Could not get nfc_value_source setting");
                }
                preferences.registerOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (isProEnabled()) {
            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Intents without a tag are ignored.
            if (tagFromIntent != null) {
                String value = NfcTagHelper.readValue(intent, nfcValueSource);
                if (value == null) {
                    Log.e("ScanListDetailActivity", "No value or id!");
                } else {
                    // Build our human-readable list of technologies for barcode list.
                    List<String> technologies = new ArrayList<>();
                    // Known technology names are replaced with readable ones, and unknown ones are
                    // kept as given.
                    for (String t : tagFromIntent.getTechList()) {
                        if (NfcTagHelper.TECH_NAMES.containsKey(t))
                            technologies.add(NfcTagHelper.TECH_NAMES.get(t));
                        else
                            technologies.add(t);
                    }

                    // After a restore the fragment was re-added by the framework, not by onCreate.
                    if (barcodeListFragment == null) {
                        barcodeListFragment = (BarcodeListFragment)
                                getFragmentManager().findFragmentById(R.id.barcode_list_container);
                    }
                    if (barcodeListFragment != null) {
                        barcodeListFragment.addBarcode(value, TextUtils.join(", ", technologies));
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpTo(this, new Intent(this, ScanListActivity.class));
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // nfcAdapter is non-null only with Pro and NFC hardware. Dispatch must stop before leaving
        // the foreground.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        // Cleared every time this activity comes to the foreground, before the framework's resume
        // handling.
        application.scanPending = false;
        super.onResume();
        if (nfcAdapter != null) {
            // Foreground dispatch may only be enabled while resumed.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFilters, null);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("nfc_value_source".equals(key)) {
            nfcValueSource = sharedPreferences.getString("nfc_value_source", "tag_id");
        }
    }

    @Override
    protected void onStart() {
        if (isProEnabled()) {
            // requestSync does nothing until an account name has been saved.
            requestSync();
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (isProEnabled()) {
            // A flush is requested on every stop while Pro is enabled.
            startService(new Intent(this, SyncService.class).setAction("SyncService.flush"));
        }
        super.onStop();
    }

    public void scanButtonClicked(View view) {
        application.scanButtonClicked(this);
    }
}
