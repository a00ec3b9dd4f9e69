package com.fenrozo.epx.list.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.fenrozo.epx.list.R;
import com.fenrozo.epx.scanning.api.Constants;
import com.fenrozo.epx.scanning.api.ScanError;
import com.fenrozo.epx.scanning.api.ScanManager;
import com.fenrozo.epx.scanning.api.ScannerInfo;
import com.fenrozo.epx.scanning.internal.Debug;

import java.util.List;

/**
 * Functionality for scanner detection extracted here for use by all relevent
 * Activitys
 */
public class GenericScannerDetector extends ScanManager.ApiCallback {
    private Dialog dialog = null;

    private Activity activity = null;

    private BarlimanApplication application;

    private List<ScannerInfo> scanners = null;

    /**
     * Requires the activity's Application to be a BarlimanApplication, or this cast fails.
     */
    public GenericScannerDetector(Activity context) {
        Debug.debug("GenericScannerDetectorActivity", "GenericScannerDetector(" + context.getLocalClassName() + ")");
        this.activity = context;
        application = (BarlimanApplication) context.getApplication();
    }

    /**
     * Use the given ScannerInfo object
     *
     * @param info
     */
    private void useScanner(ScannerInfo info) {
        // Saving the id and then remembering the list makes this list the baseline for the size
        // comparisons in the next onScannersAvailable.
        application.saveScannerId(info.getId());
        application.rememberScannerList();
    }

    /**
     * Returns true if the list of scanners contains the given {@code id}
     */
    private boolean containsScannerId(List<ScannerInfo> scanners, long id) {
        boolean returnValue = false;
        for (ScannerInfo scanner : scanners) {
            if (id == scanner.getId()) {
                returnValue = true;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Offers to open the store page for the scan service. If no activity handles that link, the
     * web link is opened instead. Cancel only closes the dialog.
     */
    private void showNoScannerDialog() {
        new AlertDialog.Builder(activity).setTitle(R.string.error_no_scan_service).setMessage(R.string.error_no_service_long).setPositiveButton(R.string.install_scan_service, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_epxbcore_store))));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.url_epxbcore_store_web))));
                }
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        }).show();
    }

    /**
     * Returns true when a dialog was present and has been dismissed. The field keeps its
     * reference.
     */
    public boolean closeDialog() {
        Debug.debug("GenericScannerDetectorActivity", "close() mDialogShowing is " + dialog);
        if (dialog != null) {
            Debug.debug("GenericScannerDetectorActivity", "dismissing dialog");
            dialog.dismiss();
            return true;
        }

        return false;
    }

    // ////////////////////////////////////////////////////////////////////////
    // API CALLBACK
    // //////////////////////////////////////////////////////////////////////////

    /**
     * @see com.fenrozo.epx.scanning.api.ScanManager.ApiCallback#onError(com.fenrozo.epx.scanning.api.ScanError)
     */
    @Override
    public void onError(ScanError error) {
        Log.e("GenericScannerDetectorActivity", "onError(" + error + ")");
        // Other errors are only logged.
        if (error == Constants.ScanErrors.ERROR_NO_SERVICE) {
            // The user really needs to know about this. Let them choose
            // whether they want to attempt to install the scanner.
            showNoScannerDialog();
        }
    }

    /**
     * @see com.fenrozo.epx.scanning.api.ScanManager.ApiCallback#onScannersAvailable(java.util.List)
     */
    @Override
    public void onScannersAvailable(final List<ScannerInfo> scanners) {
        Debug.debug("GenericScannerDetectorActivity", "onScannersAvailable(" + scanners + ")");
        // Without a scan manager nothing is recorded, not even the scanner list.
        if (application.getScanManager() == null) {
            Log.e("GenericScannerDetectorActivity", "onScannersAvailable(): mScanManager is null!");
            return;
        }

        this.scanners = scanners;

        long selectedId = application.getSavedScannerId();

        Debug.debug("GenericScannerDetectorActivity", "onScannersAvailable(): mLastScannerList " + application.lastScannerList + ")");

        // Cases go by size: none, exactly one, more than last remembered, fewer than last
        // remembered. Two or more scanners with the same count as before do nothing.
        if (scanners.size() == 0) {
            // Let the user know that there are no connected scanners, but
            // don't display a dialog
            activity.runOnUiThread(new ToastRunner("No scanners connected"));
        } else if (scanners.size() == 1) {
            // Choose the best scanner.
            // We will either choose the last connected one, or the first one.
            if (containsScannerId(scanners, selectedId)) {
                // A one-element list holds its only id at index 0. Finding the saved id means it
                // is still the current scanner, so no toast is shown.
                useScanner(scanners.get(0));
            } else {
                activity.runOnUiThread(new ToastRunner("Using scanner: " + scanners.get(0).getName()));
                useScanner(scanners.get(0));
            }
        } else if (scanners.size() > application.lastScannerList.size()) {
            // Scanner(s) added
            // We get here by one or more scanners have been added, so tell the
            // user which one to use.
            // Dismiss the dialog if it is currently showing.
            if (dialog != null) {
                // Only one choice dialog at a time, so the old one is dropped before a new one is
                // posted.
                dialog.dismiss();
                dialog = null;
            }

            // Posted through runOnUiThread so the dialog is built on the UI thread.
            activity.runOnUiThread(new ScannerChoiceRunner(scanners, selectedId));
        } else if (scanners.size() < application.lastScannerList.size()) {
            // If scanners were removed but the saved one remains, it is kept without asking and
            // the remembered list is not updated.
            if (containsScannerId(scanners, selectedId))
                return;

            // Scanner(s) removed, and we don't still have our original scanner.
            // Dismiss the dialog if it is currently showing.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }

            activity.runOnUiThread(new ScannerChoiceRunner(scanners, selectedId));
        }
    }

    /**
     * Runnable used to display the toast on the UI thread.
     *
     */
    class ToastRunner implements Runnable {

        String message;

        /**
         * Create a runner to display the given {@code message}.
         *
         * @param message the message.
         */
        public ToastRunner(String message) {
            Debug.debug("GenericScannerDetectorActivity", "ToastShowRunner(" + message + ")");
            this.message = message;
        }

        @Override
        public void run() {
            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runnable used to display the scanner choice dialog on the UI thread.
     * There may only be one of these at a time.
     *
     */
    class ScannerChoiceRunner implements Runnable {

        List<ScannerInfo> scanners;
        long selectedId;

        /**
         * Create a runner to display a dialog with all available {@code scanners} on it.
         */
        public ScannerChoiceRunner(List<ScannerInfo> scanners, long selectedId) {
            this.scanners = scanners;
            this.selectedId = selectedId;
        }

        @Override
        public void run() {
            // Store the list of scanner names and IDs in order
            String[] names = new String[scanners.size()];
            final long[] ids = new long[scanners.size()];

            // -1 tells setSingleChoiceItems to preselect nothing.
            int scannerSelected = -1;
            boolean selectAnyScanner = false;
            {
                int count = 0;
                for (ScannerInfo info : scanners) {
                    names[count] = info.getName();
                    ids[count] = info.getId();

                    // Determine the index of the selected scanner (or -1 if not found)
                    scannerSelected = ids[count] == selectedId ? count : scannerSelected;

                    count++;
                }

                // The dialog can be cancelled only when the saved scanner is among those offered.
                // Otherwise the user has to pick one.
                if (scannerSelected != -1) {
                    selectAnyScanner = true;
                }
            }

            // Just paint a dialog with the scanners available
            Debug.debug("GenericScannerDetectorActivity", "showing dialog");
            // Positions in names and ids line up, so which maps back to an id, and the ScannerInfo
            // is looked up by that id.
            dialog = new AlertDialog.Builder(activity).setSingleChoiceItems(names, scannerSelected, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    for (ScannerInfo info : scanners) {
                        if (info.getId() == ids[which]) {
                            useScanner(info);

                            dialog.dismiss();
                            GenericScannerDetector.this.dialog = null;
                            break;
                        }
                    }
                }
            }).setTitle(R.string.select_scanner).setCancelable(selectAnyScanner).show();

            // When the dialog is cancelled, forget it and remember the new
            // scanner list.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                // Cancelling keeps the saved scanner but still records the new list, so the same
                // change does not prompt again.
                public void onCancel(DialogInterface dialog) {
                    Debug.debug("GenericScannerDetectorActivity", "dialog cancelled");

                    GenericScannerDetector.this.dialog = null;

                    application.rememberScannerList();
                }
            });
        }
    }
}
