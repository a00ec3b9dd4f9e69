/*
 * On a first launch with an empty store, the lists screen opens the new-list dialog. Typing a name
 * and pressing OK saves exactly one list under that name and shows it in the screen.
 */
package com.fenrozo.epx.list.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    @Test
    public void firstRunDialogCreatesTheList() throws Exception {
        Activity activity = AppHost.launch().get();

        AlertDialog dialog = AppHost.dialog();
        // The title shows that the dialog on screen is the new-list prompt and not some other
        // dialog.
        assertEquals(activity.getString(R.string.new_list_name), shadowOf(dialog).getTitle().toString());
        EditText name = AppHost.findEditText(dialog);
        name.setText("Groceries");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the work the OK click posted, so the list is saved and the screen redrawn
        // before the checks.
        AppHost.idle();

        assertEquals(1, BarcodeList.countAll());
        assertTrue(BarcodeList.existsByName("Groceries"));
        // describe indents each list name by two spaces. The whole description is the failure
        // message, so a mismatch shows what the screen held.
        assertTrue(AppHost.describe(activity), AppHost.describe(activity).contains("  Groceries"));
    }
}
