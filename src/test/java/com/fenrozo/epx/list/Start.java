package com.fenrozo.epx.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.fenrozo.epx.scanning.api.Symbology;
import com.fenrozo.epx.scanning.internal.ScannerInfoImpl;
import com.fenrozo.epx.scanning.internal.Utilities;
import com.fenrozo.epx.scanning.scanservice.ScanService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric with the stand-ins from stubs/ and prints what the
 * screen shows after each step. Not part of the plain test run; the README's start command runs
 * it. Inputs, as system properties: list (the name typed into the first-run new-list dialog),
 * barcodes (comma-separated, each value[:SYMBOLOGY], handed to the scan service stand-in and
 * scanned with the scan button one by one).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ScanService scanService = AppHost.installScanService(new ScannerInfoImpl("Built-in camera", 1L, 1));
        // Sheets sync (Pro) talks to the Apps Script stand-in
        System.out.println("== Apps Script stand-in at " + AppHost.startScriptServer().rootUrl());
        Activity activity = AppHost.launch().get();
        show("launched", activity);

        AlertDialog dialog = AppHost.dialog();
        String list = System.getProperty("list", "");
        if (dialog != null && !list.isEmpty()) {
            AppHost.findEditText(dialog).setText(list);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
            show("typed list name \"" + list + "\" and pressed OK", activity);
        }
        // on a phone the new list opens in its own screen
        if (Shadows.shadowOf(activity).peekNextStartedActivity() != null) {
            activity = AppHost.followStartedActivity(activity).get();
            show("opened the list", activity);
        }

        View scanButton = activity.findViewById(R.id.scan_button);
        for (String barcode : System.getProperty("barcodes", "").split(",")) {
            if (barcode.isEmpty()) continue;
            if (scanButton == null) {
                System.out.println("== no list is open, so this screen has no Scan button: " + barcode + " not scanned");
                continue;
            }
            String[] parts = barcode.split(":");
            scanService.feed(parts[0], symbology(parts.length > 1 ? parts[1] : "CODE_128"));
            scanButton.performClick();
            AppHost.idle();
            show("scanned " + parts[0], activity);
        }
    }

    private static Symbology symbology(String name) {
        for (Symbology symbology : Utilities.getAllSymbologies()) {
            if (symbology.getName().equals(name)) return symbology;
        }
        throw new IllegalArgumentException("No symbology " + name);
    }

    private int toasts;

    private void show(String step, Activity activity) {
        System.out.println("== " + step);
        System.out.print(AppHost.describe(activity));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
