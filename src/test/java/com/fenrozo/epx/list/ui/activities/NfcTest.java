/*
 * Robolectric tests that hand NDEF-discovered intents to list screens on a device reporting NFC,
 * with Pro unlocked, and check which value and symbology each tag adds and to which list.
 * tagIntent builds the intent from a mock tag with the NfcA and Ndef technologies and, when text
 * is given, one NDEF text record. The tests deliver it with newIntent, as the system does for the
 * foreground activity.
 */
package com.fenrozo.epx.list.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import com.fenrozo.epx.list.AppHost;
import com.fenrozo.epx.list.data.model.BarcodeItem;
import com.fenrozo.epx.list.data.model.BarcodeList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** NFC tags (Pro) add their values to the open list. */
@RunWith(RobolectricTestRunner.class)
public class NfcTest {
    /** TagTechnology's codes for NfcA and Ndef. */
    private static final int NFC_A = 1, NDEF = 6;

    @Before
    public void setUp() {
        // Makes the package manager report the NFC feature.
        shadowOf(AppHost.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ProTest.becomePro();
    }

    @After
    public void tearDown() throws Exception {
        new ProTest().tearDown();
    }

    /** What the system hands the foreground activity when a tag comes near. */
    static Intent tagIntent(byte[] id, String text) {
        // Passes one empty extras bundle for each of the two technologies, matching the technology
        // array.
        Tag tag = Tag.createMockTag(id, new int[]{NFC_A, NDEF}, new Bundle[]{new Bundle(), new Bundle()}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
        // A null text leaves the intent without NDEF messages, so the tag id is all that can be
        // read.
        if (text != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("en", text))});
        }
        return intent;
    }

    @Test
    public void aTagAddsItsIdToTheOpenList() throws Exception {
        BarcodeList shelf = ListsTest.list("Shelf");
        ListsTest.openList(shelf);
        ActivityController<?> detail = AppHost.lastStarted();

        detail.newIntent(tagIntent(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2}, "Pallet 7"));
        AppHost.idle();
        BarcodeItem item = shelf.getItems().get(0);
        // By default the tag id becomes the value: the bytes 0x04, 0xA1, 0xB2 read as the
        // uppercase hex pairs "04A1B2". The technology names, joined by ", ", become the
        // symbology.
        assertEquals("04A1B2", item.value);
        assertEquals("NfcA, Ndef", item.symbology);
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheTagGoesToTheListBesideTheLists() throws Exception {
        BarcodeList shelf = ListsTest.list("Shelf");
        // On a large screen the lists screen itself receives the tag and adds it to the list shown
        // beside it, and the title then counts one item.
        ActivityController<?> lists = AppHost.launch();

        lists.newIntent(tagIntent(new byte[]{0x11, 0x22}, null));
        AppHost.idle();
        assertEquals("1122", shelf.getItems().get(0).value);
        assertEquals("Shelf (1)", lists.get().getTitle().toString());
    }

    @Test
    public void theValueSourceChosenMeanwhileCountsForTheNextTag() throws Exception {
        BarcodeList shelf = ListsTest.list("Shelf");
        ListsTest.openList(shelf);
        ActivityController<?> detail = AppHost.lastStarted();

        // The value source is switched to ndef_text after the screen is already open, and the next
        // tag still follows it. The first tag adds its text; the second, with an empty id and no
        // text, adds nothing.
        LocationTest.prefs().edit().putString("nfc_value_source", "ndef_text").commit();
        detail.newIntent(tagIntent(new byte[]{0x04}, "Pallet 7"));
        detail.newIntent(tagIntent(new byte[0], null));
        AppHost.idle();
        assertEquals(1, shelf.countItems());
        assertEquals("Pallet 7", shelf.getItems().get(0).value);
    }
}
