package com.fenrozo.epx.list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app under Robolectric with the stand-ins from stubs/ and prints what the
 * screen shows after each step. Not part of the plain test run; the README's start command runs
 * it. Inputs, as system properties: list (the name typed into the first-run new-list dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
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
    }

    private static void show(String step, Activity activity) {
        System.out.println("== " + step);
        System.out.print(AppHost.describe(activity));
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
