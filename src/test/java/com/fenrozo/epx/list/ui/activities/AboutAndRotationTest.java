/*
 * Covers the About screen, the FAQ web view, the release notes dialog and the rotation lock. Each
 * test launches the lists screen through AppHost and follows each intent it starts, or only
 * inspects that intent through the shadow without opening anything. Release notes depend on the
 * stored "last_version" preference. The rotation lock follows the "disable_rotation" preference
 * across screens that are already open. tearDown resets AppHost after every test, so each test
 * starts from a fresh app.
 */
package com.fenrozo.epx.list.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.webkit.WebView;
import android.widget.TextView;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowToast;

/** The About screen, the FAQ web view, the release notes and the rotation lock. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndRotationTest {
    @After
    public void tearDown() throws Exception {
        AppHost.tearDown();
    }

    @Test
    public void aboutShowsTheVersionAndItsLinksOpen() throws Exception {
        // About is reached only through the lists screen's menu, the way a user gets there.
        Activity lists = AppHost.launch().get();
        shadowOf(lists).clickMenuItem(R.id.action_about);
        Activity about = AppHost.followStartedActivity(lists).get();
        assertEquals("version 1.9.12 free", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        // The community entry and the logo open the same address.
        about.findViewById(R.id.about_community).performClick();
        assertEquals("https://example.com/community", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_logo).performClick();
        assertEquals("https://example.com/community", shadowOf(about).getNextStartedActivity().getDataString());
        about.findViewById(R.id.about_contact).performClick();
        // The contact entry starts a chooser, and the mail intent is wrapped inside it as
        // EXTRA_INTENT rather than being started directly.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:support@example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        about.findViewById(R.id.about_faq).performClick();
        Activity faq = AppHost.followStartedActivity(about).get();
        // The FAQ opens in GenericWebView, which loads the address it is given. Its up-navigation
        // parent is About, not the lists screen.
        assertTrue(faq instanceof GenericWebView);
        assertEquals("FAQ", faq.getTitle().toString());
        assertEquals("https://example.com/faq", shadowOf((WebView) faq.findViewById(R.id.generic_webview)).getLastLoadedUrl());
        assertEquals(AboutActivity.class.getName(), faq.getParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void aWebViewWithoutAnAddressCloses() {
        // An intent with no address makes the web view finish during setup instead of showing an
        // empty page.
        Activity web = Robolectric.buildActivity(GenericWebView.class, new Intent(AppHost.app(), GenericWebView.class)).setup().get();
        assertTrue(web.isFinishing());
    }

    @Test
    public void releaseNotesShowOnceForAnOlderVersion() throws Exception {
        // A list is saved first, so the dialog checked below is the release notes and not the
        // first-run new-list dialog.
        ListsTest.list("Shelf");
        // With 40 stored, the notes for 46 and then 44 are shown, each followed by a blank line.
        // Showing them stores 58, so they do not appear again.
        LocationTest.prefs().edit().putLong("last_version", 40L).commit();
        Activity lists = AppHost.launch().get();
        AlertDialog notes = AppHost.dialog();
        assertEquals(lists.getString(R.string.release_notes_title), shadowOf(notes).getTitle().toString());
        assertEquals(lists.getString(R.string.release_notes_46) + "\n\n" + lists.getString(R.string.release_notes_44) + "\n\n",
                shadowOf(notes).getMessage().toString());
        assertEquals(58L, LocationTest.prefs().getLong("last_version", 0));

        // The neutral button opens the store page for the app's package.
        notes.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertEquals("market://details?id=com.fenrozo.epx.list", shadowOf(lists).getNextStartedActivity().getDataString());

        // checkActivities(true) makes starting an activity fail when nothing can handle the
        // intent, so the second click takes the failure path and shows a toast.
        shadowOf(AppHost.app()).checkActivities(true);
        // The first click closed the dialog, so it is shown again before clicking.
        notes.show();
        notes.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertEquals(lists.getString(R.string.cant_start_play_store), ShadowToast.getTextOfLatestToast());

        AppHost.launch();
        // The second launch shows no dialog, because the stored version has already been raised.
        assertNull("shown once", AppHost.dialog());
    }

    @Test
    public void disablingRotationLocksEveryOpenScreenUntilTurnedOff() throws Exception {
        Activity lists = AppHost.launch().get();
        // A fresh launch opens a dialog, which is dismissed so the menu click reaches the
        // activity.
        AppHost.dialog().dismiss();
        shadowOf(lists).clickMenuItem(R.id.action_about);
        Activity about = AppHost.followStartedActivity(lists).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, about.getRequestedOrientation());

        // A 90-degree rotation makes the lock choose landscape. Only the preference changes here,
        // and both open screens follow it without being relaunched.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        LocationTest.prefs().edit().putBoolean("disable_rotation", true).commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, lists.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, about.getRequestedOrientation());

        LocationTest.prefs().edit().putBoolean("disable_rotation", false).commit();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, lists.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, about.getRequestedOrientation());
        // Turning the lock off resets both screens to unspecified, and the lists screen stays
        // open, not finishing.
        assertFalse(lists.isFinishing());
    }
}
