/*
 * Holds the app-wide scanning and screen-orientation state that every activity shares, driven
 * mostly by the activity lifecycle callbacks registered in onCreate. The first activity created
 * connects a ScanManager, whose ApiCallback (apiListener) records scanner lists and passes them on
 * to the resumed activity's GenericScannerDetector and to an optional outside apiCallback.
 * scanButtonClicked walks through service, scanner, location and connection checks, then either
 * starts a scan or shows a dialog that leads to showScannerChooser and openScanner. When the last
 * activity is destroyed, a delay thread waits two seconds and calls resetState only if the count
 * is still zero. Orientation is locked or restored for every live activity according to the
 * "disable_rotation" preference.
 */
package com.fenrozo.epx.list.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.activeandroid.app.Application;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.edition.ProUpgradeUtility;
import com.fenrozo.epx.scanning.api.ScanError;
import com.fenrozo.epx.scanning.api.ScanException;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.internal.Debug;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.location.LocationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Maintains the scan manager instance, the open scanner and the
 * per-activity orientation state.
 */
public class BarlimanApplication extends Application {
   private static final String TAG = BarlimanApplication.class.getSimpleName();
   /**
    * Kept so that a scanner opened later by openScanner gets the same callback; setScannerCallback
    * also applies it right away to a scanner that is already open.
    */
   private ScanManager.ScannerCallback scannerCallback;
   private SharedPreferences preferences;
   private LocationService locationTracker;
   /**
    * Set from bit 0 of the opened scanner's flags; when true, a successful startScan in
    * scanButtonClicked also sets scanPending.
    */
   public boolean autoScanEnabled;

   /**
    * Set after a scan is started on an auto-scan scanner and cleared each time openScanner
    * succeeds; this class only writes it, and other code reads it.
    */
   public boolean scanPending;

   @Override
   protected void attachBaseContext(Context base) {
      super.attachBaseContext(base);

      // MultiDex must be installed here, right after super.attachBaseContext, so that classes in
      // secondary dex files can be loaded before onCreate runs.
      MultiDex.install(this);
   }
   /**
    * Gets the ScanManager instance, connecting to the scan service first if
    * there is none yet.
    *
    * @return The ScanManager instance, or null if connecting failed.
    */
   public ScanManager getScanManager() {
      // If connecting throws, connectScanManager leaves the field unchanged, so callers can still
      // get null back here.
      if (scanManager != null) {
         return scanManager;
      }
      Log.e(TAG, "mScanManager is null! numActivities is "+activityCount+". Calling connect()");
      connectScanManager();
      return scanManager;
   }

   private ScanManager scanManager;

   private String getActivityKey(Activity activity) {
      return activity.getLocalClassName();
   }

   /**
    * Maps an activity's local class name to the orientation it requested when first created; only
    * the first instance of each class is recorded, and resetState does not clear it, so later
    * instances restore that first value.
    */
   private HashMap<String,Integer> orientationByActivity = new HashMap<>();
   /**
    * Live activities between created and destroyed; reapplyOrientations walks this set when the
    * rotation preference changes.
    */
   private HashSet<Activity> activeActivities = new HashSet<>();

   /**
    * Display rotation captured by the first applyOrientation call with rotation disabled, shared
    * by all activities so they lock the same way; -1 means nothing is locked yet.
    */
   private int lockedOrientation = -1;

   /**
    * Incremented on each activity creation and decremented on each destruction; it decides when to
    * connect (count at most 1) and when to schedule shutdown (count at most 0).
    */
   private int activityCount = 0;

   /**
    * Its created and destroyed callbacks count the activities under its lock, which the shutdown
    * delay thread also takes.
    */
   private ActivityLifecycleCallbacks lifecycleCallbacks;

   /**
    * True while a scanner choice should be offered to the user.
    */
   private boolean scannerChoiceInProgress = false;

   /**
    * Remembers the current scanner list as the last one seen.
    */
   public void rememberScannerList() {
      // lastScannerList is only replaced here and in resetState, so onScannersAvailable keeps
      // treating a list as new until this method is called.
      Debug.debug(TAG,"mCurrentScannerList "+scannerList);
      if (scannerList != null) {
         lastScannerList = scannerList;
         Debug.debug(TAG,"mLastScannerList = "+lastScannerList);
      }
   }

   /**
    * Builds a space-separated id string used as a cheap equality key for lists; for ids 3 and 7
    * the loop gives "3 7 " and trim returns "3 7". Order matters, so the same scanners in another
    * order give a different key.
    */
   private static String joinScannerIds(List<ScannerInfo>scanners) {
      String result = "";
      for (ScannerInfo s : scanners) {
         result += s.getId()+" ";
      }
      return result.trim();
   }

   /**
    * Baseline list that onScannersAvailable compares against; it starts empty, so any non-empty
    * first report counts as new.
    */
   List<ScannerInfo> lastScannerList = new ArrayList<>();

   /**
    * Rebuilt by setCurrentActivity for each resumed activity and set to null on pause, so scanner
    * lists only reach the activity in the foreground.
    */
   private GenericScannerDetector scannerDetector = null;

   /**
    * Toasts are posted through runOnUiThread because callers such as openScanner's error path or
    * scanButtonClicked may run off the UI thread.
    */
   void showToast(Activity activity,final int messageResId,final int duration) {
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Toast.makeText(activity,messageResId,duration).show();
         }
      });
   }
   void showToast(Activity activity,final String message,final int duration) {
      activity.runOnUiThread(new Runnable() {
         @Override
         public void run() {
            Toast.makeText(activity,message,duration).show();
         }
      });
   }

   /**
    * The scan service counts as available only when the platform resolves the service intent to a
    * component.
    */
   private boolean isScanServiceAvailable(Activity activity) {
      Intent intent = Utilities.getScanServiceIntent();
      if (Utilities.resolveService(activity, intent) == null) {
         return false;
      } else {
         return true;
      }
   }

   /**
    * Stores the callback before touching the scanner, so it is applied now if a scanner is open
    * and by openScanner otherwise.
    */
   public void setScannerCallback(ScanManager.ScannerCallback sc) {
      scannerCallback = sc;
      if (scanner != null) {
         Debug.debug(TAG, "Setting scanner callback to " + sc);
         scanner.setCallback(sc);
      }
   }
   /**
    * The one open scanner; openScanner closes it before opening a different one, and resetState
    * drops the reference.
    */
   ScanManager.Scanner scanner;
   ScanManager.EasyScanner easyScanner;

   /**
    * Most recent list reported by the scan service, replaced on every onScannersAvailable call
    * even when that list is ignored as unchanged.
    */
   List<ScannerInfo> scannerList = new ArrayList<ScannerInfo>();

   /**
    * Synchronized so that two opens cannot both close and reopen the shared scanner field at once.
    * It does nothing when the manager is not connected.
    */
   public synchronized void openScanner(ScannerInfo scannerInfo,Activity activity) {
      Debug.debug(TAG,"openScanner("+scannerInfo+""+this);
      if (!isScanManagerConnected()) {
         Log.e(TAG,"openScanner(): app.scanManager() is null!");
         return;
      }
      try {
         if (scanner != null) {
            // Reopening the same scanner keeps the open instance and only refreshes the callback
            // and auto-scan state below.
            if (Utilities.eq(scanner.getScannerInfo(), scannerInfo)) {
               Debug.debug(TAG,scannerInfo+" is already open");
            } else {
               Debug.debug(TAG,"Closing previous scanner "+scanner);
               scanner.close();
               scanner = null;
            }
         }
         if (scanner == null) {
            Debug.debug(TAG,"Opening scanner "+scannerInfo);
            // A new EasyScanner wrapper is made for each newly opened scanner; scanButtonClicked
            // uses it to check readiness and start scans.
            scanner = getScanManager().openScanner(scannerInfo);
            easyScanner = new ScanManager.EasyScanner(scanner);
            Debug.debug(TAG,"Created "+easyScanner+" from "+scanner);
         }

         if (scannerCallback != null) {
            Debug.debug(TAG,"Setting scanner callback to "+scannerCallback);
            scanner.setCallback(scannerCallback);
         }

         // Bit 0 of the scanner flags marks auto-scan support.
         autoScanEnabled = (scannerInfo.getFlags() & 1) != 0;
         scanPending = false;

      } catch (ScanException se) {
         // This can happen if the scanner fails to open.
         Log.e(TAG,"Could not connect to "+scannerInfo.getName()+": ",se);
         showToast(activity,"Could not connect to "+scannerInfo.getName()+": "+se,Toast.LENGTH_SHORT);
      }
   }

   /**
    * Marks that the list may now be shown; if a choice is already waiting and an activity is in
    * front, the stored list is handed to its detector at once.
    */
   public void setScanListReady(boolean r) {
      Debug.debug(TAG,"ScanListReady "+r);
      scanListReady = r;
      if (shouldShowScannerChoice() && scannerDetector != null) {
         scannerDetector.onScannersAvailable(scannerList);
      }
   }

   private boolean scanListReady;

   /**
    * Both conditions must hold: a new list must have arrived (scannerChoiceInProgress) and the
    * caller must have declared the list ready.
    */
   boolean shouldShowScannerChoice() {
      Debug.debug(TAG,"shouldShowScannerChoice "+(scannerChoiceInProgress && scanListReady));
      return scannerChoiceInProgress && scanListReady;
   }

   public boolean isScanManagerConnected() {
      // Both checks are needed because the manager object exists from construction but only counts
      // as usable once it reports a connection.
      return (scanManager != null && scanManager.isConnected());
   }

   public SharedPreferences getPreferences() {
      return preferences;
   }

   /**
    * Only pro builds create or start a tracker; in other builds the calls do nothing and
    * getLastLocation keeps returning null unless a tracker already exists.
    */
   public void startLocationUpdates() {
      Debug.debug(TAG,"startLocationUpdates()");
      if (ProUpgradeUtility.isPro() && locationTracker == null) {
         locationTracker = new LocationService(getApplicationContext());
      }
      if (ProUpgradeUtility.isPro() && locationTracker != null) {
         locationTracker.updateLocation(null);
         locationTracker.setInterval(10000L);
         locationTracker.setMinDisplacement(10);
         locationTracker.startLocationUpdates(null);
      }
   }

   /**
    * Asks for a single update without setting the interval and displacement that
    * startLocationUpdates applies.
    */
   public void requestLocationUpdate() {
      Debug.debug(TAG,"doOneLocationUpdate()");
      if (ProUpgradeUtility.isPro() && locationTracker == null) {
         locationTracker = new LocationService(getApplicationContext());
      }
      if (ProUpgradeUtility.isPro() && locationTracker != null) {
         locationTracker.updateLocation(null);
      }
   }

   public Location getLastLocation() {
      Debug.debug(TAG,"getLastLocation()");
      if (locationTracker != null) {
         return locationTracker.getLastLocation();
      }
      return null;
   }
   /**
    * Closing and dropping the tracker means the next pro-gated call builds a new LocationService.
    */
   public void stopLocationUpdates() {
      Debug.debug(TAG,"stopLocationUpdates()");
      if (locationTracker != null) {
         locationTracker.close();
         locationTracker = null;
      }
   }
   public void setLocationPriority(int p) {
      Debug.debug(TAG,"setLocationPriority("+p+")");
      if (ProUpgradeUtility.isPro() && locationTracker == null) {
         locationTracker = new LocationService(getApplicationContext());
      }
      if (ProUpgradeUtility.isPro() && locationTracker != null) {
         locationTracker.setPriority(p);
      }
   }
   public void fixLocationSettings(Activity activity) {
      Debug.debug(TAG,"fixLocationSettings("+activity+")");
      if (ProUpgradeUtility.isPro() && locationTracker == null) {
         locationTracker = new LocationService(getApplicationContext());
      }
      if (ProUpgradeUtility.isPro() && locationTracker != null) {
         locationTracker.resolveSettings(activity);
      }
   }

   /**
    * Registers apiListener at construction so no scanner list or error from the service is missed.
    * On failure only a toast is shown, which is why getScanManager may still return null.
    */
   private void connectScanManager() {
      Debug.debug(TAG,"connect");
      try {
         scanManager = new ScanManager(this);
         scanManager.setCallback(apiListener);
      } catch (Exception ex) {
         Log.e(TAG, "Failed to initialize EPX-B");
         Toast.makeText(this, getString(R.string.settings_init_failed),
               Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Any exception from disconnect is swallowed, and in that case the field keeps the old manager
    * because the assignment to null is skipped.
    */
   private void disconnectScanManager() {
      Debug.debug(TAG,"disconnect()");

      try {
         if (scanManager != null) {
            Debug.debug(TAG,"disconnecting from scanner service");
            scanManager.disconnect();
            scanManager = null;
         }
      } catch (Exception e) {
         // do nothing
      }
   }

   /**
    * Routes service events first to the foreground detector and then to the optional outside
    * apiCallback, so both the app's own chooser and another listener see them.
    */
   private ScanManager.ApiCallback apiListener = new ScanManager.ApiCallback() {

      @Override
      public void onConnected(boolean isConnected) {
         Debug.debug(TAG,"onConnected("+isConnected+")");
         if (apiCallback != null) {
            apiCallback.onConnected(isConnected);
         }
      }

      @Override
      public void onError(ScanError error) {
         Debug.debug(TAG,"onError("+error+")");
         if (scannerDetector != null) {
            scannerDetector.onError(error);
         }
         if (apiCallback != null) {
            apiCallback.onError(error);
         }
      }

      @Override
      public void onScannersAvailable(final List<ScannerInfo> scanners) {
         // Stored before the comparison so setScanListReady and setCurrentActivity always hand out
         // the latest list, even one that was ignored here.
         scannerList = scanners;
         Debug.debug(TAG, "onScannersAvailable(" + scanners+") mDetector "+scannerDetector);
         String s1 = joinScannerIds(scanners);
         String s2 = joinScannerIds(lastScannerList);
         Debug.debug(TAG,"onScannersAvailable(): last scanner list ["+s2+"]");
         Debug.debug(TAG,"onScannersAvailable(): new scanner list ["+s1+"]");
         // For example, a last list of ids "3 7" and a new list of "3 7" is ignored, while "3"
         // against "3 7" sets scannerChoiceInProgress and notifies the listeners.
         if (s1.equals(s2)) {
            // Same list as last time; ignore it.
            Debug.debug(TAG,"onScannersAvailable(): same scanner list as last time, ignoring");
         } else {

            scannerChoiceInProgress = true;

            // The detector is only shown the list once setScanListReady(true) has also been
            // called; otherwise setScanListReady will deliver it later.
            if (shouldShowScannerChoice()) {
               if (scannerDetector != null) {
                  scannerDetector.onScannersAvailable(scanners);
               }
            }
            if (apiCallback != null) {
               apiCallback.onScannersAvailable(scanners);
            }
         }
      }

   };

   public void setApiCallback(ScanManager.ApiCallback apiCallback) {
      this.apiCallback = apiCallback;
   }

   /**
    * Optional outside listener; it receives onConnected, onError and only the scanner lists that
    * differ from lastScannerList.
    */
   ScanManager.ApiCallback apiCallback;

   void reapplyOrientations() {
      for (Activity a : activeActivities) {
         applyOrientation(a);
      }
   }

   /**
    * The id is stored as a string, matching how getSavedScannerId reads it back and how a
    * string-valued preference screen would store it.
    */
   public void saveScannerId(long scannerId) {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putString("scanner_id", String.valueOf(scannerId));
      editor.apply();
   }

   /**
    * Returns -1 both when nothing is saved (the default "-1") and when the stored text does not
    * parse as a long.
    */
   public long getSavedScannerId() {
      try {
         String scanner_id = preferences.getString("scanner_id","-1");
         return Long.parseLong(scanner_id);
      } catch (Exception ex) {
         Log.e(TAG,"Exception retrieving scanner_id:",ex);
         return -1L;
      }
   }

   // Clears all scanner and activity state.
   void resetState() {
      activityCount = 0;
      disconnectScanManager();
      scanner = null;
      easyScanner = null;
      lastScannerList = new ArrayList<ScannerInfo>();
      scannerList = new ArrayList<ScannerInfo>();
      activeActivities.clear();
      lockedOrientation = -1;
      scanListReady = false;
   }

   /**
    * Checks run in order: scan service installed, a ready scanner (scanning only if the location
    * check passes), a connected manager, then dialogs that depend on how many scanners the service
    * currently reports.
    */
   public void scanButtonClicked(final Activity activity) {
      // First ensure we can handle this.

      if (!isScanServiceAvailable(activity)) {
         showScanServiceMissingDialog(activity);
      } else if (easyScanner != null && easyScanner.isScannerReady()) {
         // showMissingLocationDialog returns true when it shows its dialog, and in that case the
         // scan is skipped.
         if (!showMissingLocationDialog(activity)) {
            // Location OK; start the scan.
            try {
               easyScanner.startScan();
               if (autoScanEnabled) {
                  // Only auto-scan scanners mark a pending scan; the flag is cleared on the next
                  // openScanner.
                  scanPending = true;
               }
            } catch (Exception e) {
               Log.e(TAG, "exception: " + e);
               showToast(activity, getString(R.string.exception, e.getMessage()), Toast.LENGTH_LONG);
            }
         }
      } else if (!isScanManagerConnected()) {
         showToast(activity, R.string.not_connected, Toast.LENGTH_SHORT);
         Log.e(TAG, "app.scanManager() is null!");
      } else {
         // If there are no available scanners then show an alert, otherwise
         // show a dialog so that the user can choose one.
         List<ScannerInfo> ret = getScanManager().getAvailableScanners();
         // With no scanners the user may still open the chooser, or install a driver, where the
         // store link is tried first and the web link is the fallback.
         if (ret.size() == 0) {
            new AlertDialog.Builder(activity).setTitle(R.string.no_scanners_avail)
                  .setMessage(R.string.no_scanners_avail_long)
                  .setPositiveButton(R.string.select_scanner,
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                              showScannerChooser(activity);
                           }
                        }).setNeutralButton(R.string.install_driver, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     try {
                        activity.startActivity(
                              new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_epxb_driver_store)))
                        );
                     } catch (ActivityNotFoundException me) {
                        // Fall back to the web store link.
                        activity.startActivity(
                              new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_epxb_driver_store_web)))
                        );
                     }
                  }
               }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
               }).show();
         } else {
            // Scanners exist but none is open and ready, so the user is offered the chooser to
            // pick one.
            new AlertDialog.Builder(activity).setTitle(R.string.selected_scanner_not_avail)
                  .setMessage(R.string.selected_scanner_not_avail_long)
                  .setPositiveButton(R.string.select_scanner,
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                              showScannerChooser(activity);
                           }
                        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                  }
               }).show();
         }
      }

   }
   /**
    * Lists the currently available scanners in a single-choice dialog; each tap opens that scanner
    * right away and saves its id, so the last tap wins. The dialog cannot be cancelled and closes
    * only through Continue.
    */
   private void showScannerChooser(Activity activity) {
      Debug.debug(TAG, "selectScannerAtScanTime in "+this);
      if (!isScanManagerConnected()) {
         Log.e(TAG,"selectScannerAtScanTime(): app.scanManager() is null!");
         return;
      } else {
         // The two arrays are filled in the same order, so the index the dialog passes to onClick
         // selects the matching ScannerInfo in devices.
         CharSequence[] devname_str = new CharSequence[getScanManager().getAvailableScanners().size()];
         final ScannerInfo[] devices = new ScannerInfo[getScanManager().getAvailableScanners().size()];
         int i = 0;
         for (ScannerInfo info : getScanManager().getAvailableScanners()) {
            devices[i] = info;
            devname_str[i] = devices[i].getName();
            ++i;
         }

         new AlertDialog.Builder(activity).
               setTitle(R.string.select_scanner).
               setSingleChoiceItems(devname_str, -1, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                     openScanner(devices[which],activity);
                     saveScannerId(devices[which].getId());
                  }
               }).setCancelable(false).setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
               dialogInterface.dismiss();
            }
         }).show();
      }
   }

   /**
    * Blocks the scan only for pro builds whose "store_location" setting is 2 or higher while no
    * location fix exists; with the default "1" it returns false. A setting that does not parse is
    * logged and also returns false, so the scan goes ahead.
    */
   private boolean showMissingLocationDialog(final Activity activity) {
      try {
         String selectedStoreLocation = getPreferences().getString("store_location", "1");
         int storeLocation = Integer.parseInt(selectedStoreLocation);
         Location loc = getLastLocation();
         if (isProVersion() && storeLocation >= 2 && loc == null) {
            new AlertDialog.Builder(activity).setTitle(R.string.error_no_location_title)
                  .setMessage(R.string.error_no_location_message)
                  .setPositiveButton(R.string.change_settings, new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                        Intent intent = new Intent(activity, SettingsActivity.class);
                        activity.startActivity(intent);
                     }
                  }).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
               }
            }).show();
            return true;
         }
      } catch (Exception e) {
         Log.e(TAG,"Could not get store_location setting!");
      }
      return false;
   }

   /**
    * Same store-then-web fallback as the driver install button, pointing at the scan service
    * package.
    */
   private void showScanServiceMissingDialog(final Activity activity) {
      new AlertDialog.Builder(activity).setTitle(R.string.error_no_scan_service).setMessage(R.string.error_no_service_long).setPositiveButton(R.string.install_scan_service,
            new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  try {
                     activity.startActivity(
                           new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_epxbcore_store)))
                     );
                  } catch (ActivityNotFoundException me) {
                     // Fall back to the web store link.
                     activity.startActivity(
                           new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_epxbcore_store_web)))
                     );
                  }
               }
            }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int whichButton) {
         }
      }).show();
   }

   private boolean isProVersion() {
      return ProUpgradeUtility.isPro();
   }

   /**
    * Decodes the XOR-masked key passed to ProUpgradeUtility.
    */
   public String decodeKey() {
      char[] chars = {};

      String ret = "";
      for (int i=0;i<chars.length;++i) {
         char eor = (char)(chars[i]^0x16);
         ret += eor;
      }
      return ret;
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      Debug.debug(TAG, "newConfig: " + newConfig);
      Debug.debug(TAG, "new orientation: "+newConfig.orientation);
      super.onConfigurationChanged(newConfig);
   }

   /**
    * Called with null on pause and with the activity on resume. closeDialog's return value decides
    * whether the pending scanner choice carries over, and if it does and the list is ready, the
    * new activity's detector shows it again.
    */
   void setCurrentActivity(Activity activity) {
         Debug.debug(TAG, "setCurrentActivity "+activity);
         if (scannerDetector != null) {
            scannerChoiceInProgress = scannerDetector.closeDialog();
         }
         Debug.debug(TAG,"scannerChoiceInProgress "+scannerChoiceInProgress);
         if (activity != null) {
            scannerDetector = new GenericScannerDetector(activity);
         } else {
            scannerDetector = null;
         }
         if (shouldShowScannerChoice() && scannerDetector != null) {
            scannerDetector.onScannersAvailable(scannerList);
         }

   }

   /**
    * Turning "disable_rotation" on or off re-runs applyOrientation for every live activity; a
    * change to "scanner_id" is only logged.
    */
   SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                            String key) {
         if (key.equals("disable_rotation")) {
            Debug.debug(TAG, "rotation preference changed");
            reapplyOrientations();
         } else if (key.equals("scanner_id")) {
            Debug.debug(TAG, "scanner_id preference changed to "+getSavedScannerId());
         }
      }
   };


   @Override
   public void onCreate() {
      Debug.setDefaultDebugLevel();
      Debug.debug(TAG,"onCreate()");
      // Runs before super.onCreate and before any activity exists, so the counters and lists start
      // from a known empty state.
      resetState();


      super.onCreate();
      this
            .registerActivityLifecycleCallbacks(lifecycleCallbacks = new ActivityLifecycleCallbacks() {

         @Override
         public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Synchronized on the callback object together with onActivityDestroyed, so the count
            // changes in step with the check made by ShutdownDelayThread.
            activityCount++;
            Debug.debug(TAG,"onActivityCreated "+activity.getLocalClassName()+" numActivities "+activityCount);
            int thisOrientation = activity.getRequestedOrientation();

            String actKey = getActivityKey(activity);
            if (!orientationByActivity.containsKey(actKey)) {
               Debug.debug(TAG,"Setting orig orientation " + thisOrientation + " for " + getActivityKey(activity));
               // Recorded before applyOrientation runs, so the lookup in applyOrientation's
               // restore branch always finds a value for this activity's class.
               orientationByActivity.put(getActivityKey(activity), thisOrientation);
            }
            activeActivities.add(activity);
            applyOrientation(activity);
            // A screen recreated within the shutdown delay keeps the manager that is still connected.
            if (activityCount <= 1 && scanManager == null) {
               connectScanManager();
            }
         }

         @Override
         public synchronized void onActivityDestroyed(Activity activity) {
            activityCount--;
            Debug.debug(TAG,"onActivityDestroyed "+activity.getLocalClassName()+" numActivities "+activityCount);
            activeActivities.remove(activity);
            if (activityCount <= 0) {
               // Each drop to zero starts its own thread; the second check inside the thread lets
               // an activity created meanwhile cancel the reset.
               new ShutdownDelayThread().start();
            }
         }

         @Override
         public void onActivityPaused(Activity activity) {
            Debug.debug(TAG, "onActivityPaused " + activity.getLocalClassName());
            // Pausing drops the detector, so scanner lists that arrive while nothing is in front
            // are held until the next resume.
            setCurrentActivity(null);
         }

         @Override
         public void onActivityResumed(Activity activity) {
            Debug.debug(TAG, "onActivityResumed " + activity.getLocalClassName());
            setCurrentActivity(activity);
         }

         @Override
         public void onActivitySaveInstanceState(Activity activity,
                                                 Bundle outState) {
            Debug.debug(TAG, "onActivitySaveInstanceState " + activity.getLocalClassName());
         }

         @Override
         public void onActivityStarted(Activity activity) {
            Debug.debug(TAG, "onActivityStarted " + activity.getLocalClassName());
         }

         @Override
         public void onActivityStopped(Activity activity) {
            Debug.debug(TAG, "onActivityStopped " + activity.getLocalClassName());
         }
      });
      // Preferences are loaded after the lifecycle callbacks are registered; the listener is kept
      // in a field because SharedPreferences only holds it weakly.
      preferences = PreferenceManager.getDefaultSharedPreferences(this);
      preferences.registerOnSharedPreferenceChangeListener(preferenceListener);


      // Map the pro upgrade item values to their types.

      String[] itemValues = getResources().getStringArray(R.array.list_pro_upgrade_values);
      String[] itemNames = getResources().getStringArray(R.array.list_pro_upgrade_types);


      Map<String, String> itemMap = new HashMap<>();
      // Pairs the two resource arrays by index, for example value at index 1 maps to type at index
      // 1; itemNames must be at least as long as itemValues or the loop throws.
      for (int i = 0; i < itemValues.length; i++) {
         itemMap.put(itemValues[i], itemNames[i]);
      }
      ProUpgradeUtility.init(this, decodeKey(), itemMap);


   }

   @Override
   public void onTerminate() {
      // Releases the pro upgrade helper set up at the end of onCreate.
      ProUpgradeUtility.dispose();
      super.onTerminate();
   }

   /**
    * With rotation disabled, the first call locks the current display rotation for all activities
    * and maps it, for example ROTATION_90 to landscape or ROTATION_180 to reverse portrait. With
    * rotation enabled, each activity gets back the orientation recorded at its first creation, and
    * the shared lock is cleared so the next disable captures a fresh rotation.
    */
   void applyOrientation(Activity activity) {
      int newOrient = 0;
      boolean disableRotation = preferences.getBoolean("disable_rotation", false);
      if (disableRotation) {
         int displayOrient = activity.getWindowManager().getDefaultDisplay().getOrientation();
         if (lockedOrientation == -1) {
            Debug.debug(TAG,"Locking current display orientation");
            lockedOrientation = displayOrient;
         } else {
            Debug.debug(TAG,"Using locked orientation");
            displayOrient = lockedOrientation;
         }
         Debug.debug(TAG, "display orient "+displayOrient);

         if (displayOrient == Surface.ROTATION_0) {
            Debug.debug(TAG, "SCREEN_ORIENTATION_PORTRAIT");
            newOrient = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
         } else if (displayOrient == Surface.ROTATION_90) {
            Debug.debug(TAG, "SCREEN_ORIENTATION_LANDSCAPE");
            newOrient = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
         } else if (displayOrient == Surface.ROTATION_180) {
            newOrient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            Debug.debug(TAG, "SCREEN_ORIENTATION_REVERSE_PORTRAIT");
         } else if (displayOrient == Surface.ROTATION_270) {
            newOrient = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            Debug.debug(TAG, "SCREEN_ORIENTATION_REVERSE_LANDSCAPE");
         }
      } else {
         // Unboxes the stored value; every activity passed in here went through onActivityCreated,
         // which stores its key first.
         newOrient = orientationByActivity.get(getActivityKey(activity));
         Debug.debug(TAG,"Restoring original orientation "+newOrient+" for "+getActivityKey(activity));
         lockedOrientation = -1;
      }
      Debug.debug(TAG,"set act "+getActivityKey(activity)+" orient to "+newOrient);
      activity.setRequestedOrientation(newOrient);
   }

   /**
    * Started when the activity count drops to zero; it gives a recreated activity, for example
    * after a configuration change, two seconds to raise the count again before the manager is
    * disconnected.
    */
   class ShutdownDelayThread extends Thread {
      @Override
      public void run() {
         try {
            // An interrupt only shortens the wait; the count is still checked before resetting.
            sleep(2000);
         } catch (InterruptedException ex) {
            // Don't care
         }
         // Another activity may have been opened in the 2 seconds since
         // onActivityDestroyed() was called, so check the counter again
         // before shutting everything down.
         synchronized (lifecycleCallbacks) {
            if (activityCount <= 0) {
               resetState();
            }
         }
      }
   }

}
