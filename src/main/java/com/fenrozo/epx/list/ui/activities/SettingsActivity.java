/*
 * Shows the app's settings as one preference list. It disables or hides Pro-only options, keeps
 * list summaries matched to stored values, fills the scanner choice from the scan manager, and
 * drives SyncService through intents for sheet sync. onCreate hooks the scanner callback and
 * preference listener and records the Pro state. onPostCreate inflates the preferences and gates
 * them by Pro. onStart snapshots the sync settings and registers the broadcast receiver. onStop
 * compares that snapshot and either disables sync or resyncs every list. Ping and sync replies
 * come back through ResultReceivers, and account and authorization screens come back through
 * onActivityResult with request codes 1000 and 1001. Any change in Pro state recreates the
 * activity so gating runs again.
 */
package com.fenrozo.epx.list.ui.activities;

import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.fenrozo.epx.list.ProUpgradeCallback;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.edition.ProUpgradeUtility;
import com.fenrozo.epx.list.data.model.BarcodeList;
import com.fenrozo.epx.list.services.SyncService;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.internal.Debug;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents the application settings as a
 * single list.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
      ProUpgradeCallback {

   /**
    * Keys shared by the preference XML and the stored settings. findPreference looks preferences
    * up by these strings and the result is cast and used directly, so each key must match one in
    * the inflated resources.
    */
   public static final String KEY_PREF_DISPLAY_LOCATION = "display_location";
   public static final String KEY_PREF_DUPLICATE_HANDLING = "duplicate_handling";
   public static final String KEY_PREF_NFC_VALUE_SOURCE = "nfc_value_source";
   public static final String KEY_PREF_SCANNER_ID = "scanner_id";
   public static final String KEY_PREF_SHARE_FORMAT = "share_format";
   public static final String KEY_PREF_SHARE_LIST_TIMESTAMP = "share_timestamp";
   public static final String KEY_PREF_SHARE_LOCATION = "share_location";
   public static final String KEY_PREF_SHARE_SYMBOLOGY = "share_symbology";
   public static final String KEY_PREF_STORE_LOCATION = "store_location";
   public static final String KEY_PREF_SYNC_TO_SHEETS = "sync_to_sheets";
   public static final String KEY_PREF_SYNC_ALL_LISTS = "sync_all_lists";
   public static final String KEY_PREF_SYNC_FILE_METHOD = "sync_file_method";
   /**
    * These two preferences come from separate resources that addPreferences adds only when an
    * upgrade or debug mode is available, so onPostCreate null-checks their lookups.
    */
   public static final String KEY_PREF_UPGRADE_PRO = "upgrade_preference_button";
   public static final String KEY_PREF_CONSUME_PURCHASE = "consume_preference_button";
   /**
    * The location settings preference stays on screen only in Pro mode, where clicking it opens
    * the system location settings; otherwise addPreferences removes it.
    */
   public static final String KEY_PREF_LOCATION_SENSOR_HFOM = "location_settings";

   private static final String TAG = SettingsActivity.class.getSimpleName();

   /**
    * A preference value change listener that updates the preview's summary
    * to reflect the new value, per the Android Design guidelines.
    */
   private static Preference.OnPreferenceChangeListener summaryChangeListener = new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object value) {
         // When called from bindSummaryToValue, the value is always the String read from
         // preferences, with "" when nothing is stored.
         String stringValue = value.toString();

         if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;
            // findIndexOfValue returns -1 when the value is not among the entry values, for
            // example "" before the scanner list is filled, so the summary is cleared to null
            // rather than showing a raw value.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                  index >= 0
                        ? listPreference.getEntries()[index]
                        : null);

         } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
         }
         // Returning true accepts the change, so the preference goes on to persist the new value.
         return true;
      }
   };

   /**
    * Application object set in onCreate; it supplies the scan manager, saved scanner id, location
    * priority and the preferences this activity listens to.
    */
   private BarlimanApplication app;
   /**
    * Sync settings captured in onStart, only in Pro mode, for onStop to compare.
    * syncFileMethodAtStart stays null until a Pro onStart runs, and onStop treats null as "nothing
    * captured".
    */
   private boolean syncToSheetsAtStart;
   private boolean syncAllListsAtStart;
   private String syncFileMethodAtStart;
   /**
    * Pro state seen in onCreate. onResume and the consume button compare it with the current state
    * and recreate the activity when they differ.
    */
   private boolean wasProMode;
   /**
    * Set by addPreferences; updateScannerList replaces its entries whenever scanners are reported
    * or the scanner key changes.
    */
   private ListPreference scannerListPref;
   /**
    * Created with new in onCreate and used only for its saved-account helpers; all sync work is
    * requested through startService intents instead.
    */
   private SyncService syncService;
   /**
    * Non-null only when Pro was enabled in onCreate; onStart registers it and onStop unregisters
    * it.
    */
   private SyncResponseReceiver responseReceiver;
   /**
    * Obtained from the application in onCreate. The change listener is registered on this
    * instance, while onPostCreate and onStop read the default shared preferences.
    */
   private SharedPreferences sharedPreferences;

   /**
    * Binds a preference's summary to its value. More specifically, when the
    * preference's value is changed, its summary (line of text below the
    * preference title) is updated to reflect the value. The summary is also
    * immediately updated upon calling this method. The exact display format is
    * dependent on the type of preference.
    * @see #summaryChangeListener
    */
   private static void bindSummaryToValue(Preference preference) {
      // Set the listener to watch for value changes.
      preference.setOnPreferenceChangeListener(summaryChangeListener);

      // Trigger the listener immediately with the preference's
      // current value.
      summaryChangeListener.onPreferenceChange(preference,
            PreferenceManager
                  .getDefaultSharedPreferences(preference.getContext())
                  .getString(preference.getKey(), ""));
   }

   /**
    * Helper method to determine if the device has an extra-large screen. For
    * example, 10" tablets are extra-large.
    */
   private static boolean isXLargeScreen(Context context) {
      // Masking screenLayout gives the size class, and the size constants rise from small to
      // xlarge, so this is true only for xlarge screens.
      return (context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK)
            >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
   }

   // Settings are always shown as a single list.
   private static boolean isSinglePaneMode(Context context) {
      // Because this is constant true, onIsMultiPane always returns false, onBuildHeaders adds no
      // headers, and addPreferences always inflates the list.
      return true;
   }

   /**
    * Set up the {@link android.app.ActionBar}, if the API is available.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   private void setupActionBar() {
      // getActionBar exists only from Honeycomb on; the up arrow it enables is handled by
      // onOptionsItemSelected, which finishes the activity.
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
         getActionBar().setDisplayHomeAsUpEnabled(true);
      }
   }

   private boolean isProEnabled() {
      // Pro state is read fresh on every call, so it can change while the activity lives, after a
      // purchase or consume.
      return ProUpgradeUtility.isPro();
   }

   /**
    * Must run before any findPreference call. It adds the upgrade button resource first, then the
    * consume button, then the general settings, so that order is the order on screen.
    */
   private void addPreferences() {
      if (SettingsActivity.isSinglePaneMode(this)) {

         if (ProUpgradeUtility.isUpgradeAvailable()) {
            this.addPreferencesFromResource(R.xml.pref_general_upgrade);
         }
         if (ProUpgradeUtility.isDebugEnabled()) {
            this.addPreferencesFromResource(R.xml.pref_general_consume);
         }
         this.addPreferencesFromResource(R.xml.pref_general);

         // In Pro mode the location preference gets a click handler that opens the system location
         // source settings; otherwise it is removed from the screen.
         Preference locPref = findPreference(KEY_PREF_LOCATION_SENSOR_HFOM);
         if (this.isProEnabled() && (locPref != null)) {
            locPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
               @Override
               public boolean onPreferenceClick(Preference preference) {
                  // Load GPS settings.
                  Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                  startActivity(intent);
                  return true;
               }
            });
         } else {
            getPreferenceScreen().removePreference(locPref);
         }
         // Bind the summaries of list preferences to their values. When
         // their values change, their summaries are updated to reflect
         // the new value, per the Android Design guidelines.
         bindSummaryToValue(this.findPreference(KEY_PREF_SCANNER_ID));
         // Each bindSummaryToValue call also fires the listener once with the stored string, so
         // these summaries are correct on first display, not only after a change.
         bindSummaryToValue(this.findPreference(KEY_PREF_SHARE_FORMAT));
         if (this.isProEnabled()) {
            // Store location is bound only in Pro; otherwise onPostCreate disables it and shows
            // the Pro-feature notice as its summary.
            bindSummaryToValue(this.findPreference(KEY_PREF_STORE_LOCATION));
         }

         bindSummaryToValue(this.findPreference(KEY_PREF_SYNC_FILE_METHOD));
         bindSummaryToValue(this.findPreference(KEY_PREF_DUPLICATE_HANDLING));

         bindSummaryToValue(this.findPreference(KEY_PREF_NFC_VALUE_SOURCE));

         // Kept in a field so updateScannerList can replace its entries later from scanner
         // callbacks.
         this.scannerListPref = (ListPreference) findPreference(KEY_PREF_SCANNER_ID);

      }
   }

   /**
    * Rebuilds the scanner choice as parallel arrays of names and ids. It is posted to the UI
    * thread because scanner callbacks, onResume and preference changes all call it.
    */
   private void updateScannerList() {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            // Does nothing until addPreferences has set the preference and the scan manager is
            // connected.
            if ((scannerListPref != null) && app.isScanManagerConnected()) {
               // The arrays are sized from one size() call and then filled by iterating a second
               // getAvailableScanners() call.
               int count = app.getScanManager().getAvailableScanners().size();
               String[] entries = new String[count];
               String[] values = new String[count];

               // scannerPos stays -1 when no available scanner has the saved id.
               long savedId = app.getSavedScannerId();
               int i = 0;
               int scannerPos = -1;
               for (ScannerInfo scanner : app.getScanManager().getAvailableScanners()) {
                  entries[i] = scanner.getName();
                  values[i] = Long.toString(scanner.getId());
                  if (savedId == scanner.getId()) {
                     scannerPos = i;
                  }
                  i++;
               }

               scannerListPref.setEntries(entries);
               scannerListPref.setEntryValues(values);
               Debug.debug(TAG, "mScannerListPref.getValue() " + scannerListPref.getValue());
               Debug.debug(TAG, "scanner_id " + savedId);
               Debug.debug(TAG, "scannerPos " + scannerPos);
               // With no scanners the entries become empty and the summary is left as it was.
               // Example: three scanners where the saved id matches the second gives scannerPos 1,
               // so index 1 is selected unless the stored value is "", in which case index 0 is
               // selected.
               if (count > 0) {
                  if (scannerListPref.getValue().equals("")) {
                     Debug.debug(TAG, "set index to 0");
                     // setValueIndex stores the chosen id, which can fire
                     // onSharedPreferenceChanged for the scanner key and call this method again.
                     scannerListPref.setValueIndex(0);
                  } else if (scannerPos >= 0) {
                     Debug.debug(TAG, "set index to " + scannerPos);
                     scannerListPref.setValueIndex(scannerPos);
                  }
                  Debug.debug(TAG, "set summary to " + scannerListPref.getEntry());
                  scannerListPref.setSummary(scannerListPref.getEntry());
               }
               // An open choice dialog still shows the old entries, so it is dismissed; reopening
               // it shows the new list.
               Dialog dialog = scannerListPref.getDialog();
               if (dialog != null) {
                  dialog.dismiss();
               }
            }
         }
      });

   }

   @Override
   public void onProPurchased() {
      // Recreating reruns onCreate and onPostCreate, so Pro gating and wasProMode reflect the
      // purchase.
      recreate();
   }

   @Override
   public void onProConsumed() {
      // Same as a purchase: the Pro state changed, so the screen is rebuilt with the new gating.
      recreate();
   }

   /**
    * Called on every onStart and whenever store_location changes, regardless of Pro mode.
    */
   void applyStoreLocation() {
      try {
         // store_location is parsed as an int, defaulting to "1". A value of 1 or less maps to no
         // power, 2 to balanced, and 3 to high accuracy. A larger value leaves the priority as it
         // was but still calls fixLocationSettings. A non-numeric value throws, is logged, and
         // neither call is made.
         int location = Integer.parseInt(sharedPreferences.getString(KEY_PREF_STORE_LOCATION, "1"));
         if (location <= 1) {
            app.setLocationPriority(
                  LocationRequest.PRIORITY_NO_POWER);
         } else if (location == 2) {
            app.setLocationPriority(
                  LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
         } else if (location == 3) {
            app.setLocationPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
         }
         app.fixLocationSettings(this);
      } catch (Exception e) {
         // The same message is logged when setLocationPriority or fixLocationSettings throws,
         // because this catch covers the whole block.
         Log.e(TAG, "Could not get store_location setting!");
      }

   }

   /**
    * Receives replies to the "SyncService.ping" action. It is built with a null handler, so
    * results arrive on whatever thread sends them; UI changes therefore go through runOnUiThread
    * or showToast.
    */
   ResultReceiver pingResultReceiver = new ResultReceiver(null) {
      @Override
      protected void onReceiveResult(int resultCode, final Bundle resultData) {
         Debug.debug(TAG, "resultCode " + resultCode + ", resultData " + resultData);
         // On success the switch's on-summary is replaced with one naming the saved account, and a
         // toast confirms the ping.
         if (resultCode == 0) {
            runOnUiThread(new Runnable() {
               @Override
               public void run() {
                  ((SwitchPreference) SettingsActivity.this.findPreference(KEY_PREF_SYNC_TO_SHEETS)).setSummaryOn(
                        getString(R.string.pref_sync_sheets_on_summary_acct,
                              syncService.getSavedAccountName(SettingsActivity.this)));
               }
            });

            showToast(getString(R.string.ping_successful,
                  syncService.getSavedAccountName(SettingsActivity.this)), Toast.LENGTH_LONG);
         } else if (resultCode == -3) {
            // ping failed
            showToast(getString(R.string.ping_failed,
                  syncService.getSavedAccountName(SettingsActivity.this)), Toast.LENGTH_LONG);

         } else if (resultCode == -1) {
            // Only UserRecoverableAuthIOException leads to action: the intent carried in the
            // bundle is started with request code 1001, whose result onActivityResult handles.
            // Other exception names are only logged.
            String exceptionName = resultData.getString("SyncService.exception");
            Log.e(TAG, "ping exception " + exceptionName);
            if (exceptionName != null) {
               if (exceptionName.equals("UserRecoverableAuthIOException")) {
                  Intent intent = (Intent) resultData.getParcelable("SyncService.intent");
                  startActivityForResult(intent, 1001);
               }
            }
         } else if (resultCode == -2) {
            // For result -2 the exception text is shown to the user as well as logged.
            Debug.debug(TAG, "Remote exception: " + resultData.getString("SyncService.exception"));
            showToast("Remote exception: " + resultData.getString("SyncService.exception"), Toast.LENGTH_LONG);
         }
      }
   };

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      Debug.debug(TAG, "onActivityResult() requestCode " + requestCode + ", resultCode " + resultCode);
      // Request code 1000 is the account picker and 1001 the sharing authorization prompt; both
      // are launched from the sync result receivers and broadcasts in this class.
      switch (requestCode) {
         case 1000: // account picker
            // A picked account is saved and shown in the switch summary, then a ping checks it.
            // The ping is sent whenever the result is OK with extras, even if no account name came
            // back.
            if ((resultCode == RESULT_OK) && (data != null) && (data.getExtras() != null)) {
               String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
               if (accountName != null) {
                  Debug.debug(TAG, "account picked " + accountName);
                  syncService.saveAccountName(SettingsActivity.this, accountName);
                  ((SwitchPreference) findPreference(KEY_PREF_SYNC_TO_SHEETS)).setSummaryOn(
                        getString(R.string.pref_sync_sheets_on_summary_acct, accountName));
               }
               startService(new Intent(SettingsActivity.this, SyncService.class)
                     .setAction("SyncService.ping")
                     .putExtra("SyncService.receiver", pingResultReceiver));
            } else if (resultCode == RESULT_CANCELED) {
               // Cancelling the picker forgets the account, turns the sync switch off, and
               // unchecks and disables the dependent options. Result codes other than OK or
               // CANCELED change nothing.
               Log.e(TAG, "Account unspecified.");
               syncService.clearAccountName(SettingsActivity.this);
               ((SwitchPreference) findPreference(KEY_PREF_SYNC_TO_SHEETS)).setChecked(false);
               CheckBoxPreference syncAll = (CheckBoxPreference) findPreference(KEY_PREF_SYNC_ALL_LISTS);
               syncAll.setChecked(false);
               syncAll.setEnabled(false);
               ((ListPreference) findPreference(KEY_PREF_SYNC_FILE_METHOD)).setEnabled(false);
            }
            break;
         case 1001: // sharing authorization prompt
            // When authorization is granted the ping is retried; its reply arrives in
            // pingResultReceiver.
            if (resultCode == RESULT_OK) {
               Log.e(TAG, "sharing authorized");
               startService(new Intent(this, SyncService.class).setAction("SyncService.ping")
                     .putExtra("SyncService.receiver", pingResultReceiver));
            } else {
               // A refusal turns sync off like a cancelled picker and also sends
               // "SyncService.disable".
               Log.e(TAG, "sharing NOT authorized");
               ((SwitchPreference) findPreference(KEY_PREF_SYNC_TO_SHEETS)).setChecked(false);
               CheckBoxPreference syncAll = (CheckBoxPreference) findPreference(KEY_PREF_SYNC_ALL_LISTS);
               syncAll.setChecked(false);
               syncAll.setEnabled(false);
               ((ListPreference) findPreference(KEY_PREF_SYNC_FILE_METHOD)).setEnabled(false);
               syncService.clearAccountName(this);
               startService(new Intent(this, SyncService.class)
                     .setAction("SyncService.disable"));
            }
            break;
         default:
            // Other request codes go to ProUpgradeUtility first; the superclass receives them only
            // when it reports them unhandled.
            if (!ProUpgradeUtility.handleActivityResult(this, requestCode, resultCode, data)) {
               super.onActivityResult(requestCode, resultCode, data);
            }
            break;
      }
   }

   @Override
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public void onBuildHeaders(List<Header> target) {
      // Never true, so no headers are ever loaded.
      if (!isSinglePaneMode(this)) {
         loadHeadersFromResource(R.xml.pref_headers, target);
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      Debug.debug(TAG, "onCreate()");
      super.onCreate(savedInstanceState);

      setupActionBar();

      app = (BarlimanApplication) getApplication();
      // The callback refreshes the scanner choice when scanners are reported; onDestroy clears it
      // so the application stops calling into this activity.
      app.setApiCallback(new ScanManager.ApiCallback() {
         @Override
         public void onScannersAvailable(List<ScannerInfo> scanners) {
            Debug.debug(TAG, "onScannersAvailable(" + scanners + ")");
            updateScannerList();
         }
      });

      syncService = new SyncService();
      sharedPreferences = app.getPreferences();
      // Registered here and unregistered only in onDestroy, so changes made while the activity is
      // stopped still reach onSharedPreferenceChanged.
      sharedPreferences.registerOnSharedPreferenceChangeListener(this);
      // Recorded before any gating, so a later mismatch means the Pro state changed while this
      // instance was alive.
      this.wasProMode = isProEnabled();

      if (isProEnabled()) {
         // Created only in Pro, matching the Pro-only register call in onStart; onStop
         // unregisters it whenever it exists.
         responseReceiver = new SyncResponseReceiver();
      }
   }

   @Override
   public void onDestroy() {
      Debug.debug(TAG, "onDestroy()");
      // Undoes both registrations made in onCreate.
      app.setApiCallback(null);
      sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
      super.onDestroy();
   }

   @Override
   public boolean onIsMultiPane() {
      // Always false because single-pane mode is fixed on.
      return isXLargeScreen(this) && !isSinglePaneMode(this);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean rv = false;
      switch (item.getItemId()) {
         // The home button enabled in setupActionBar closes settings. Other items go to the
         // superclass, whose return value is passed back.
         case android.R.id.home:
            finish();
            rv = true;
            break;
         default:
            rv = super.onOptionsItemSelected(item);
            break;
      }
      return rv;
   }

   @Override
   public void onPause() {
      // Only logs; no state is saved on pause.
      Debug.debug(TAG, "onPause()");
      super.onPause();
   }

   @Override
   protected void onPostCreate(Bundle savedInstanceState) {
      super.onPostCreate(savedInstanceState);

      // Preferences are inflated here, so every findPreference in this method depends on this call
      // coming first.
      addPreferences();
      // Without Pro, every Pro-only option is disabled and its summary replaced with the
      // Pro-feature notice.
      if (!isProEnabled()) {
         CheckBoxPreference shareLocationPref = (CheckBoxPreference) findPreference(KEY_PREF_SHARE_LOCATION);
         shareLocationPref.setEnabled(false);
         shareLocationPref.setSummary(R.string.feature_in_pro);

         CheckBoxPreference displayLocationPref = (CheckBoxPreference) findPreference(KEY_PREF_DISPLAY_LOCATION);
         displayLocationPref.setEnabled(false);
         displayLocationPref.setSummary(R.string.feature_in_pro);

         ListPreference storeLocationPref = (ListPreference) findPreference(KEY_PREF_STORE_LOCATION);
         storeLocationPref.setEnabled(false);
         storeLocationPref.setSummary(R.string.feature_in_pro);

         SwitchPreference syncToSheetsPref = (SwitchPreference) findPreference(KEY_PREF_SYNC_TO_SHEETS);
         syncToSheetsPref.setEnabled(false);
         syncToSheetsPref.setSummary(R.string.feature_in_pro);
         // A switch shows its off-summary when unchecked instead of the plain summary, so the
         // notice is set there too.
         syncToSheetsPref.setSummaryOff(R.string.feature_in_pro);

         CheckBoxPreference syncAllListsPref = (CheckBoxPreference) findPreference(KEY_PREF_SYNC_ALL_LISTS);
         syncAllListsPref.setEnabled(false);
         syncAllListsPref.setSummary(R.string.feature_in_pro);

         ListPreference syncFileMethodPref = (ListPreference) findPreference(KEY_PREF_SYNC_FILE_METHOD);
         syncFileMethodPref.setEnabled(false);
         syncFileMethodPref.setSummary(R.string.feature_in_pro);

         ListPreference nfcSourcePref = (ListPreference) findPreference(KEY_PREF_NFC_VALUE_SOURCE);
         nfcSourcePref.setEnabled(false);
         nfcSourcePref.setSummary(R.string.feature_in_pro);
      } else {
         // In Pro mode the dependent sync options follow the stored switch state: enabled with the
         // stored sync-all value when sync is on, otherwise unchecked and disabled.
         SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

         SwitchPreference syncToSheetsPref = (SwitchPreference) findPreference(KEY_PREF_SYNC_TO_SHEETS);
         if (sharedPrefs.getBoolean(KEY_PREF_SYNC_TO_SHEETS, false)) {
            CheckBoxPreference syncAllListsPref = (CheckBoxPreference) findPreference(KEY_PREF_SYNC_ALL_LISTS);
            syncAllListsPref.setEnabled(true);
            syncAllListsPref.setChecked(sharedPrefs.getBoolean(KEY_PREF_SYNC_ALL_LISTS, false));
            ((ListPreference) findPreference(KEY_PREF_SYNC_FILE_METHOD)).setEnabled(true);

            // The on-summary names the saved account when one exists; otherwise the generic text
            // is used.
            if (syncService.getSavedAccountName(SettingsActivity.this) != null) {
               syncToSheetsPref.setSummaryOn(getString(R.string.pref_sync_sheets_on_summary_acct,
                     syncService.getSavedAccountName(SettingsActivity.this)));
            } else {
               syncToSheetsPref.setSummaryOn(R.string.pref_sync_sheets_on_summary);
            }
         } else {
            CheckBoxPreference syncAllListsPref = (CheckBoxPreference) findPreference(KEY_PREF_SYNC_ALL_LISTS);
            syncAllListsPref.setChecked(false);
            syncAllListsPref.setEnabled(false);
            ((ListPreference) findPreference(KEY_PREF_SYNC_FILE_METHOD)).setEnabled(false);
            syncToSheetsPref.setSummaryOff(R.string.pref_sync_sheets_off_summary);
         }
      }

      // register the buy pro button
      Preference buyPro = findPreference(KEY_PREF_UPGRADE_PRO);

      // Present only when the upgrade resource was added in addPreferences.
      if (buyPro != null) {
         buyPro.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // Kept in a field so the buy handler can read which item is checked in this same
            // dialog's list.
            private AlertDialog upgradeDialog;

            @Override
            public boolean onPreferenceClick(Preference clicked) {
               upgradeDialog = new AlertDialog.Builder(SettingsActivity.this)
                     .setTitle(R.string.upgrade_barliman_title)
                     .setSingleChoiceItems(R.array.list_pro_upgrade_titles, 0, null)
                     .setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                           ListView lw = upgradeDialog.getListView();
                           // The checked position starts at 0 from setSingleChoiceItems and
                           // indexes the values array, so the titles and values arrays must be in
                           // the same order. Example: picking the second title buys the second
                           // SKU.
                           int skuIndex = lw.getCheckedItemPosition();
                           String sku = getResources().getStringArray(R.array.list_pro_upgrade_values)[skuIndex];
                           ProUpgradeUtility.startPurchase(SettingsActivity.this, sku);
                        }
                     })
                     .setNegativeButton(R.string.cancel, null)
                     .show();

               return true;
            }
         });
      }
      // register the consume button
      Preference consumePurchase = findPreference(KEY_PREF_CONSUME_PURCHASE);
      // Present only when debug mode added the consume resource.
      if (consumePurchase != null) {
         consumePurchase.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
               ProUpgradeUtility.consumePurchases(SettingsActivity.this);
               // After consuming, the activity is rebuilt only when the Pro state now differs from
               // the one recorded in onCreate.
               if (wasProMode != isProEnabled()) {
                  Debug.debug(TAG, "onPreferenceClick(): Pro mode changed from " + wasProMode + " to "
                        + isProEnabled());
                  recreate();
               }
               return true;
            }
         });
      }

      // Calling the listener by hand sets the share sub-options' enabled state from the stored
      // share format once the preferences exist.
      onSharedPreferenceChanged(sharedPreferences, KEY_PREF_SHARE_FORMAT);
      onSharedPreferenceChanged(sharedPreferences, KEY_PREF_SYNC_FILE_METHOD);
   }

   @Override
   public void onResume() {
      Debug.debug(TAG, "onResume()");
      super.onResume();

      // A Pro change since onCreate, for example a purchase finished on another screen, rebuilds
      // the activity. Otherwise the scanner choice is refreshed, since scanners may have changed
      // while paused.
      if (wasProMode != isProEnabled()) {
         Debug.debug(TAG, "onResume(): Pro mode changed from " + wasProMode + " to " + isProEnabled());
         recreate();
      } else {
         updateScannerList();
      }

   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences preferences, String prefName) {
      Debug.debug(TAG, "onSharedPreferenceChanged(" + prefName + ")");
      // Each key is checked by its own if, so exactly one branch matches a known key and unknown
      // keys do nothing.
      if (KEY_PREF_SCANNER_ID.equals(prefName)) {
         updateScannerList();
      }
      if (KEY_PREF_SHARE_FORMAT.equals(prefName)) {
         CheckBoxPreference shareTimestampPref = (CheckBoxPreference) findPreference(KEY_PREF_SHARE_LIST_TIMESTAMP);
         CheckBoxPreference shareSymbologyPref = (CheckBoxPreference) findPreference(KEY_PREF_SHARE_SYMBOLOGY);
         CheckBoxPreference shareLocationPref = (CheckBoxPreference) findPreference(KEY_PREF_SHARE_LOCATION);
         // The share format defaults to "csv". With csv, timestamp, symbology and location are
         // disabled; any other format enables the first two, and location only in Pro mode.
         if (preferences.getString(KEY_PREF_SHARE_FORMAT, "csv").equals("csv")) {
            shareTimestampPref.setEnabled(false);
            shareSymbologyPref.setEnabled(false);
            shareLocationPref.setEnabled(false);
         } else {
            shareSymbologyPref.setEnabled(true);
            shareTimestampPref.setEnabled(true);
            shareLocationPref.setEnabled(isProEnabled());
         }
      }
      if (KEY_PREF_STORE_LOCATION.equals(prefName)) {
         applyStoreLocation();
      }
      // Only Pro mode reacts to the sync switch.
      if (isProEnabled() && KEY_PREF_SYNC_TO_SHEETS.equals(prefName)) {
         // Turning sync on shows the generic summary, enables the dependent options and pings the
         // service. A successful ping reply then swaps in the account name.
         if (preferences.getBoolean(KEY_PREF_SYNC_TO_SHEETS, false)) {
            ((SwitchPreference) findPreference(KEY_PREF_SYNC_TO_SHEETS))
                  .setSummaryOn(R.string.pref_sync_sheets_on_summary);
            ((CheckBoxPreference) findPreference(KEY_PREF_SYNC_ALL_LISTS)).setEnabled(true);
            ((ListPreference) findPreference(KEY_PREF_SYNC_FILE_METHOD)).setEnabled(true);
            startService(new Intent(this, SyncService.class)
                  .setAction("SyncService.ping")
                  .putExtra("SyncService.receiver", pingResultReceiver));
         } else {
            // Turning sync off forgets the account, unchecks and disables the dependent options,
            // and sends "SyncService.shutdown".
            syncService.clearAccountName(this);
            CheckBoxPreference syncAllListsPref = (CheckBoxPreference) findPreference(KEY_PREF_SYNC_ALL_LISTS);
            syncAllListsPref.setChecked(false);
            syncAllListsPref.setEnabled(false);
            ((ListPreference) findPreference(KEY_PREF_SYNC_FILE_METHOD)).setEnabled(false);
            startService(new Intent(this, SyncService.class).setAction("SyncService.shutdown"));
         }
      }
   }

   @Override
   protected void onStart() {
      Debug.debug(TAG, "onStart()");
      // Only Pro mode records the sync state and listens for service broadcasts. onStop compares
      // only a recorded state and unregisters the receiver even if Pro has ended since.
      if (isProEnabled()) {
         // remember state before user opens settings
         syncToSheetsAtStart = sharedPreferences.getBoolean(KEY_PREF_SYNC_TO_SHEETS, false);
         syncAllListsAtStart = sharedPreferences.getBoolean(KEY_PREF_SYNC_ALL_LISTS, false);
         // The "single_file" default matches the one onStop uses, so an unset method compares as
         // unchanged.
         syncFileMethodAtStart = sharedPreferences.getString(KEY_PREF_SYNC_FILE_METHOD, "single_file");
         // Only these three actions reach SyncResponseReceiver through this registration.
         IntentFilter filter = new IntentFilter("SyncService.request-acct-picker");
         filter.addAction("SyncService.request-sharing-auth");
         filter.addAction("SyncService.pong");
         LocalBroadcastManager.getInstance(this)
               .registerReceiver(responseReceiver, filter);
      }
      super.onStart();
      // Applied on every start, after the superclass, so location priority follows the stored
      // setting each time settings are shown.
      applyStoreLocation();
   }

   @Override
   protected void onStop() {
      Debug.debug(TAG, "onStop()");

      // The receiver is unregistered whenever it exists, matching the comment in onStart.
      if (responseReceiver != null) {
         LocalBroadcastManager.getInstance(this)
               .unregisterReceiver(responseReceiver);
      }

      // This local shadows the field and reads the default shared preferences.
      SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
      // The values captured in onStart are compared here, so work happens only when they were
      // captured and sync settings changed during this visit. Switching sync off disables the
      // service and forgets the account; any other change resyncs every list.
      if (syncFileMethodAtStart != null &&
            ((sharedPreferences.getBoolean(KEY_PREF_SYNC_TO_SHEETS, false) != syncToSheetsAtStart) ||
            (sharedPreferences.getBoolean(KEY_PREF_SYNC_ALL_LISTS, false) != syncAllListsAtStart) ||
            !sharedPreferences.getString(KEY_PREF_SYNC_FILE_METHOD, "single_file").equals(syncFileMethodAtStart))) {
         // Only turning sync from on to off disables the service and forgets the account. Example:
         // sync was on with one file method and the user picks another, so the else branch clears
         // every list's sheet ids and the stored "google_sheet_id", then syncs all lists. Turning
         // sync on with the method unchanged just syncs every list.
         if (syncToSheetsAtStart && !sharedPreferences.getBoolean(KEY_PREF_SYNC_TO_SHEETS, false)) {
            syncService.clearAccountName(this);
            startService(new Intent(this, SyncService.class).setAction("SyncService.disable"));
         } else {
            if (!sharedPreferences.getString(KEY_PREF_SYNC_FILE_METHOD, "single_file")
                  .equals(syncFileMethodAtStart)) {
               // Each list's sheet identifiers are cleared and saved before the sync loop, which
               // fetches the lists again, so the next sync starts without the old identifiers.
               for (BarcodeList list : BarcodeList.getAll()) {
                  list.gspreadsheetId = null;
                  list.gsheetId = null;
                  list.save();
               }
               SharedPreferences.Editor editor = sharedPreferences.edit();
               editor.remove("google_sheet_id");
               editor.apply();
            }
            Log.e(TAG, "sync all lists");
            for (BarcodeList list : BarcodeList.getAll()) {
               syncList(list);
            }
         }
      }

      super.onStop();
   }

   /**
    * Outside Pro mode this only logs. Otherwise it marks the list for sync and sends
    * "SyncService.sync" with the list id, the current time as deadline, and a receiver for the
    * result.
    */
   private void syncList(BarcodeList list) {
      if (!isProEnabled()) {
         Log.e(TAG, "Sync is only enabled in the Pro version");
      } else {
         // Synchronizing this list to Google Sheets.
         Debug.debug(TAG, "syncList listId '" + list.getId());
         list.markForSync();
         // Result codes follow the ping receiver: 0 logs success, -1 either starts the
         // recoverable-auth intent with request code 1001 or toasts the exception name, and -2
         // toasts the exception text when present.
         ResultReceiver syncResultReceiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
               Debug.debug(TAG, "syncList resultCode " + resultCode + ", resultData " + resultData
                     + ", response " + resultData.getString("response"));
               if (resultCode == 0) {
                  Debug.debug(TAG, "Synced OK");
               } else if (resultCode == -1) {
                  String exceptionName = resultData.getString("SyncService.exception");
                  if (exceptionName != null) {
                     if (exceptionName.equals("UserRecoverableAuthIOException")) {
                        Intent intent = (Intent) resultData.getParcelable("SyncService.intent");
                        // This reuses request code 1001, so a granted authorization sends a ping
                        // rather than retrying this list's sync.
                        startActivityForResult(intent, 1001);
                     } else {
                        showToast(getString(R.string.exception,
                              resultData.getString("SyncService.exception")),
                              Toast.LENGTH_LONG);
                     }
                  } else {
                     showToast(getString(R.string.exception,
                           resultData.getString("SyncService.exception")),
                           Toast.LENGTH_LONG);
                  }
               } else if (resultCode == -2) {
                  Log.e(TAG, "Remote exception: " + resultData.getString("SyncService.exception"));

                  String data = resultData.getString("SyncService.exception");
                  if (data != null) {
                     showToast(data, Toast.LENGTH_LONG);
                  }
               }
            }
         };

         startService(new Intent(this, SyncService.class)
               .setAction("SyncService.sync")
               .putExtra("SyncService.listId", list.getId())
               .putExtra("SyncService.deadline",
                     System.currentTimeMillis())
               .putExtra("SyncService.receiver", syncResultReceiver));
      }
   }

   /**
    * Posts the toast to the UI thread because callers include ResultReceiver callbacks on other
    * threads. It uses the application context, so the toast does not depend on this activity being
    * alive.
    */
   private void showToast(final String messageText, final int duration) {
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Toast.makeText(app, messageText, duration).show();
         }
      });
   }

   /**
    * Registered with LocalBroadcastManager in onStart in Pro mode only. The account-picker request
    * starts the carried intent with the carried request code, defaulting to -1, and
    * onActivityResult handles code 1000. All other actions are only logged.
    */
   private class SyncResponseReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         switch (intent.getAction()) {
            case "SyncService.request-acct-picker": {
               startActivityForResult((Intent) intent.getParcelableExtra("SyncService.intent"),
                     intent.getIntExtra("SyncService.requestCode", -1));
               Debug.debug(TAG, "SyncResponseReceiver: request account picker");
               break;
            }
            case "SyncService.request-sharing-auth": {
               Debug.debug(TAG, "SyncResponseReceiver: request sharing auth");
               break;
            }
            case "SyncService.sync-complete": {
               long listId = intent.getLongExtra("SyncService.listId", -1);
               Debug.debug(TAG, "SyncResponseReceiver: sync complete (listId " + listId + ")");
               break;
            }
            case "SyncService.sync-exception": {
               Log.e(TAG, "SyncResponseReceiver: sync exception");
               break;
            }
            case "SyncService.sync-remote-exception": {
               Log.e(TAG, "SyncResponseReceiver: sync remote exception");
               break;
            }
            default: {
               break;
            }
         }
      }
   }

   /**
    * This fragment shows general preferences only.
    */
   @TargetApi(Build.VERSION_CODES.HONEYCOMB)
   public static class GeneralPreferenceFragment extends PreferenceFragment {
      /**
       * Adds the same three resources in the same order as addPreferences, but without summary
       * binding, the location click handler or Pro gating.
       */
      @Override
      public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         if (ProUpgradeUtility.isUpgradeAvailable()) {
            this.addPreferencesFromResource(R.xml.pref_general_upgrade);
         }
         if (ProUpgradeUtility.isDebugEnabled()) {
            this.addPreferencesFromResource(R.xml.pref_general_consume);
         }
         this.addPreferencesFromResource(R.xml.pref_general);
      }
   }

}
