/*
 * Tests lists and their items through the real activities and fragments. Helpers save lists and
 * items straight to the store, launch the lists screen, check rows the way a long press does, and
 * press dialog OK buttons. The tests then assert on the store, the shown dialogs, started intents,
 * the clipboard, shared files and AppHost.describe output. The default phone layout opens a list
 * in ScanListDetailActivity, while the "large" qualifier shows the list beside the others. Share
 * output is read from the intent held by ShareActionProvider's chooser model. tearDown resets
 * AppHost after each test.
 */
package com.fenrozo.epx.list.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ActivityChooserModel;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ShareActionProvider;

import com.activeandroid.query.Select;
import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.R;
import com.fenrozo.epx.list.data.model.BarcodeItem;
import com.fenrozo.epx.list.data.model.BarcodeList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Lists and their items, through the activities and fragments as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    /**
     * Every item gets the EAN-13 format and a timestamp of 86400000 ms, one day after the epoch,
     * which the share test expects as "1970-01-02 00:00:00".
     */
    static BarcodeList list(String name, String... values) {
        BarcodeList list = new BarcodeList(name);
        list.save();
        for (String value : values) {
            BarcodeItem item = new BarcodeItem(value, "EAN-13");
            item.list = list;
            item.timestamp = new Date(86400000L);
            item.save();
        }
        return list;
    }

    static ListView listView(Activity activity) {
        // Returns the first ListView under the decor view, which is the lists list on the lists
        // screen and the items list on a detail screen.
        return AppHost.listViews(activity.getWindow().getDecorView()).get(0);
    }

    /** Checks rows the way a long press does; the list's action mode starts with the first. */
    static ActionMode check(ListView listView, int... positions) throws Exception {
        // In modal multiple-choice mode, the first checked row starts the action mode, and later
        // checks update its menu.
        for (int position : positions) {
            listView.setItemChecked(position, true);
        }
        // AbsListView keeps the running mode only in this private field, so reflection is the one
        // way to reach its menu.
        Field field = AbsListView.class.getDeclaredField("mChoiceActionMode");
        field.setAccessible(true);
        return (ActionMode) field.get(listView);
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the work posted by the click run, so dialogs and store changes are visible to
        // the next assertion.
        AppHost.idle();
    }

    static Activity openList(BarcodeList list) throws Exception {
        Activity lists = AppHost.launch().get();
        ListView listView = listView(lists);
        // Rows are matched by list id, not by position, because the test does not rely on the
        // screen's order.
        for (int i = 0; i < listView.getCount(); i++) {
            if (listView.getItemIdAtPosition(i) == list.getId()) {
                listView.performItemClick(listView.getChildAt(i), i, list.getId());
            }
        }
        AppHost.idle();
        return AppHost.followStartedActivity(lists).get();
    }

    @Test
    public void newListNeedsANameNoOtherListHas() throws Exception {
        list("Alpha");
        Activity lists = AppHost.launch().get();

        shadowOf(lists).clickMenuItem(R.id.add_list);
        AlertDialog dialog = AppHost.dialog();
        // The new-list name defaults to today's date as day, short month and year, all
        // upper-cased.
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date()).toUpperCase(),
                AppHost.findEditText(dialog).getText().toString());

        // A blank name opens an error dialog on top. AppHost.dialog now returns that error, while
        // `dialog` still refers to the open name prompt.
        AppHost.findEditText(dialog).setText("  ");
        ok(dialog);
        assertEquals(lists.getString(R.string.bad_list_name), shadowOf(AppHost.dialog()).getMessage().toString());
        assertTrue(dialog.isShowing());

        AppHost.findEditText(dialog).setText("Alpha");
        ok(dialog);
        assertEquals(lists.getString(R.string.rename_list_dup, "Alpha"), shadowOf(AppHost.dialog()).getMessage().toString());
        assertTrue(dialog.isShowing());

        // A unique name closes the prompt, saves the list and starts its detail screen with the
        // new id in "list_id".
        AppHost.findEditText(dialog).setText("Beta");
        ok(dialog);
        assertFalse(dialog.isShowing());
        BarcodeList beta = new Select().from(BarcodeList.class).where("name = ?", "Beta").executeSingle();
        Intent opened = shadowOf(lists).getNextStartedActivity();
        assertEquals(ScanListDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals((long) beta.getId(), opened.getLongExtra("list_id", -1));
    }

    @Test
    public void renameRejectsDuplicatesAndSavesNewNames() throws Exception {
        BarcodeList alpha = list("Alpha");
        list("Beta");
        Activity lists = AppHost.launch().get();
        ListView listView = listView(lists);
        // Alpha's row is located by id, so the test holds whichever of the two rows comes first.
        int alphaPosition = listView.getItemIdAtPosition(0) == alpha.getId() ? 0 : 1;

        // Rename is offered only while exactly one row is checked, and it hides once a second row
        // is checked.
        ActionMode mode = check(listView, alphaPosition);
        assertTrue(mode.getMenu().findItem(R.id.rename_list).isVisible());
        check(listView, 1 - alphaPosition);
        assertFalse(mode.getMenu().findItem(R.id.rename_list).isVisible());
        // After Alpha is unchecked, Beta is the only checked row, so rename acts on Beta.
        listView.setItemChecked(alphaPosition, false);
        mode.getMenu().performIdentifierAction(R.id.rename_list, 0);
        assertEquals("the row left checked", "Beta", AppHost.findEditText(AppHost.dialog()).getText().toString());
        // The choices are cleared and the mode is finished, so the next check starts a new action
        // mode.
        AppHost.dialog().dismiss();
        listView.clearChoices();
        mode.finish();
        AppHost.idle();

        mode = check(listView, alphaPosition);
        mode.getMenu().performIdentifierAction(R.id.rename_list, 0);
        AlertDialog rename = AppHost.dialog();
        assertEquals("Alpha", AppHost.findEditText(rename).getText().toString());
        // OK with the name unchanged saves nothing: no dialog follows and needsSync stays false.
        ok(rename);
        assertNull("same name: nothing to save", AppHost.dialog());
        assertFalse(BarcodeList.load(BarcodeList.class, alpha.getId()).needsSync);

        mode = check(listView, alphaPosition);
        mode.getMenu().performIdentifierAction(R.id.rename_list, 0);
        // Renaming to an existing name shows the duplicate message. OK on it reopens the rename
        // prompt with the rejected text, ready to edit.
        AppHost.findEditText(AppHost.dialog()).setText("Beta");
        ok(AppHost.dialog());
        AlertDialog duplicate = AppHost.dialog();
        assertEquals(lists.getString(R.string.rename_list_dup, "Beta"), shadowOf(duplicate).getMessage().toString());
        ok(duplicate);
        rename = AppHost.dialog();
        assertEquals("Beta", AppHost.findEditText(rename).getText().toString());
        AppHost.findEditText(rename).setText("Gamma");
        ok(rename);

        // The new name is stored on the same row, under Alpha's id.
        assertEquals("Gamma", BarcodeList.load(BarcodeList.class, alpha.getId()).name);
        assertTrue(AppHost.describe(lists).contains("  Gamma"));
    }

    @Test
    public void deletingCheckedListsTakesTheirItems() throws Exception {
        BarcodeList alpha = list("Alpha", "111", "222");
        list("Beta", "333");
        Activity lists = AppHost.launch().get();
        ListView listView = listView(lists);
        int alphaPosition = listView.getItemIdAtPosition(0) == alpha.getId() ? 0 : 1;

        // Deleting after confirmation removes the list together with its two items. Beta and its
        // one item remain, as the count of all items shows.
        check(listView, alphaPosition).getMenu().performIdentifierAction(R.id.delete_list, 0);
        AlertDialog confirm = AppHost.dialog();
        assertEquals(lists.getString(R.string.delete_list_confirm), shadowOf(confirm).getMessage().toString());
        ok(confirm);

        assertNull(BarcodeList.load(BarcodeList.class, alpha.getId()));
        assertEquals(0, new Select().from(BarcodeItem.class).where("list = ?", alpha.getId()).count());
        assertEquals(1, new Select().from(BarcodeItem.class).count());
        // describe prints the screen title in brackets, then each list indented by two spaces.
        assertEquals("[Barcode Lists]\n  Beta\n", AppHost.describe(lists));
    }

    @Test
    public void onAPhoneAListOpensInItsOwnScreen() throws Exception {
        list("Alpha");
        BarcodeList beta = list("Beta", "111");
        Activity detail = openList(beta);

        assertTrue(detail instanceof ScanListDetailActivity);
        // The detail title is the list name followed by its item count in parentheses.
        assertEquals("Beta (1)", detail.getTitle().toString());
        // scans go to the list's own screen; the lists screen has nowhere to put them
        assertNotNull(detail.findViewById(R.id.scan_button));
        // The lists screen on its own has no scan button, so scanning needs an open list.
        assertNull(AppHost.launch().get().findViewById(R.id.scan_button));
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheFirstListOpensBesideTheLists() throws Exception {
        list("Alpha", "111", "222");
        list("Beta", "333");
        ScanListActivity lists = (ScanListActivity) AppHost.launch().get();

        // On a large screen the detail fragment fills the side container and no activity is
        // started. The title shows Beta, the list this screen opens first.
        assertTrue(lists.isTwoPane());
        assertNotNull(lists.getFragmentManager().findFragmentById(R.id.scanlist_detail_container));
        assertEquals("Beta (1)", lists.getTitle().toString());
        assertNull(shadowOf(lists).getNextStartedActivity());
        assertNotNull(lists.findViewById(R.id.scan_button));
    }

    @Test
    public void itemRowsShowWhatThePreferencesAskAndTheCountCanBeEdited() throws Exception {
        BarcodeList shelf = list("Shelf", "4006381333931");
        Activity detail = openList(shelf);
        ListView items = listView(detail);
        // By default a row shows only the barcode value.
        assertEquals("4006381333931", AppHost.texts(items.getChildAt(0)));

        AppHost.app().getSharedPreferences(AppHost.app().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("display_symbology", true).putString("duplicate_handling", "count").commit();
        AppHost.idle();
        // The row is built again from the adapter so it reflects the new preferences: count, value
        // and symbology separated by " | ".
        View row = items.getAdapter().getView(0, null, items);
        assertEquals("1 | 4006381333931 | EAN-13", AppHost.texts(row));

        // Tapping the count opens a number picker that starts at the current count of 1. OK stores
        // the picked 5 on the item.
        row.findViewById(R.id.count).performClick();
        AlertDialog editor = AppHost.dialog();
        NumberPicker picker = AppHost.find(editor.getWindow().getDecorView(), NumberPicker.class);
        assertEquals(1, picker.getValue());
        picker.setValue(5);
        ok(editor);
        assertEquals(Integer.valueOf(5), shelf.getItems().get(0).count);
    }

    @Test
    public void checkedItemsAreCopiedOneALineOrDeleted() throws Exception {
        BarcodeList shelf = list("Shelf", "111", "222", "333");
        Activity detail = openList(shelf);
        ListView items = listView(detail);

        // Copy joins the checked values, rows 0 and 2, one per line, each ending in a newline, and
        // leaves out the unchecked 222.
        check(items, 0, 2).getMenu().performIdentifierAction(R.id.copy, 0);
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("111\n333\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        check(items, 1).getMenu().performIdentifierAction(R.id.delete_barcode, 0);
        AlertDialog confirm = AppHost.dialog();
        assertEquals(detail.getString(R.string.delete_barcodes_confirm), shadowOf(confirm).getTitle().toString());
        // Deleting after confirmation removes 222, and the title count drops from 3 to 2.
        ok(confirm);
        assertEquals(2, shelf.countItems());
        assertFalse(shelf.containsValue("222"));
        assertEquals("Shelf (2)", detail.getTitle().toString());
    }

    /** The intent the share menu item currently offers. */
    static Intent shareIntent(Activity activity) {
        // Reads the model stored under ShareActionProvider's default history file, which holds the
        // intent the share item last set.
        return ActivityChooserModel.get(activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME).getIntent();
    }

    @Test
    public void sharedAsCsvFileOrAsTabSeparatedText() throws Exception {
        BarcodeList shelf = list("Shelf", "111", "222");
        Activity detail = openList(shelf);

        // By default a list is shared as a CSV file under files/share named after the list,
        // offered through the file provider. The file has a header row and quoted fields,
        // including each item's count of 1.
        Intent csv = shareIntent(detail);
        assertEquals("text/csv", csv.getType());
        Uri stream = csv.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.fenrozo.epx.list.fileprovider/share/Shelf.csv", stream.toString());
        assertEquals("Barcode,Format,Timestamp,Count\n"
                        + "\"111\",\"EAN-13\",\"1970-01-02 00:00:00\",\"1\"\n"
                        + "\"222\",\"EAN-13\",\"1970-01-02 00:00:00\",\"1\"\n",
                new String(Files.readAllBytes(new File(detail.getFilesDir(), "share/Shelf.csv").toPath())));

        ((BarlimanApplication) AppHost.app()).getPreferences().edit().putString("share_format", "tab")
                .putBoolean("share_symbology", true).putBoolean("share_timestamp", true).commit();
        // invalidateOptionsMenu makes the menu rebuild the share intent with the new settings. Tab
        // format sends the rows as text with no header, with symbology and timestamp but no count,
        // and attaches no file.
        detail.invalidateOptionsMenu();
        AppHost.idle();
        Intent tab = shareIntent(detail);
        assertEquals("text/tab-separated-values", tab.getType());
        assertEquals("111\tEAN-13\t1970-01-02 00:00:00\n222\tEAN-13\t1970-01-02 00:00:00\n",
                tab.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(tab.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
