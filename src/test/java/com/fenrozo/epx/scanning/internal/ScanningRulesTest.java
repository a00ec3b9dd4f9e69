package com.fenrozo.epx.scanning.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.os.Parcel;

import com.fenrozo.epx.scanning.api.Constants.SettingGroups;
import com.fenrozo.epx.scanning.api.Constants.Settings;
import com.fenrozo.epx.scanning.api.ScannerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules the scanning jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScanningRulesTest {
    @Test
    public void settingCacheKeepsDeletedEntriesOutOfTheLiveViews() {
        SettingCache cache = new SettingCache();
        SettingAndValue prefix = new SettingAndValue(SettingGroups.KBD_WEDGE, Settings.PREFIX, ">", 3);
        cache.put(prefix);
        cache.put(new SettingAndValue(SettingGroups.KBD_WEDGE, Settings.SUFFIX, "<", 3));

        cache.delete(SettingGroups.KBD_WEDGE, Settings.SUFFIX);
        assertTrue(cache.isDeleted(SettingGroups.KBD_WEDGE, Settings.SUFFIX));
        assertEquals(Collections.singleton(Settings.PREFIX), cache.getLiveChildren(SettingGroups.KBD_WEDGE));
        assertEquals(2, cache.getAllChildren(SettingGroups.KBD_WEDGE).size());
        assertEquals(Collections.singletonList(prefix), new ArrayList<>(cache.getLiveSettings()));
        assertEquals(7, cache.getIntValue(SettingGroups.KBD_WEDGE, Settings.PREFIX, 7));
        assertTrue(cache.isDeleted(SettingGroups.SCANNER, Settings.ENABLE));
    }

    @Test
    public void settingCacheChangesSinceAreInclusiveAndFollowRealChanges() {
        SettingCache cache = new SettingCache();
        SettingAndValue enable = new SettingAndValue(SettingGroups.SCANNER, Settings.ENABLE, true, 3);
        cache.put(enable);
        long stamp = enable.lastChange;

        assertEquals(1, cache.getChangesSince(stamp).size());
        assertEquals(0, cache.getChangesSince(stamp + 1).size());
        enable.lastChange = stamp - 10;
        enable.setValue(true);
        assertEquals("an equal value is no change", 0, cache.getChangesSince(stamp).size());
        enable.setValue(false);
        assertEquals(1, cache.getChangesSince(stamp).size());
    }

    @Test
    public void parcelableObjectCarriesScannersAndSettingsThroughAParcel() {
        ArrayList<Object> payload = new ArrayList<>();
        payload.add(new ScannerInfoImpl("USB scanner", 2L, 2));
        payload.add(new SettingParcel(SettingGroups.SCANNER, Settings.SCAN_TIMEOUT, 5000, 3));
        Parcel parcel = Parcel.obtain();
        new ParcelableObject(payload).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        List<?> copy = (List<?>) ParcelableObject.CREATOR.createFromParcel(parcel).getObject();
        assertEquals("USB scanner [USB]", copy.get(0).toString());
        assertEquals(2L, ((ScannerInfo) copy.get(0)).getId());
        SettingAndValue setting = new SettingAndValue((SettingParcel) copy.get(1));
        assertEquals(Settings.SCAN_TIMEOUT, setting.setting);
        assertEquals(5000, setting.getValue());
        try {
            new ParcelableObject(new ParcelableObject("x"));
            fail("nested ParcelableObject");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void encodedStringsDecodeToTheOriginal() {
        String original = "a\tb\nc\u0001d\u00e9";
        String encoded = Utilities.encodeString(original);
        assertEquals("a\\tb\\nc\\u0001d\u00e9", encoded);
        assertEquals(original, Utilities.decodeString(encoded));
        assertEquals("$ and \\", Utilities.decodeString("\\u0024 and \\u005C"));
    }

    @Test
    public void scanStatusFollowsTheIntentAction() {
        String[] actions = {"BARCODE_SCANNED", "SCAN_FAILED", "SCAN_STOPPED", "PREVIEW_IMAGE", "IMAGE_SCANNED"};
        for (int i = 0; i < actions.length; i++) {
            Intent intent = new Intent("com.fenrozo.epx.scanning.intent.action." + actions[i]);
            assertEquals(actions[i], i + 1, new ScanStatusImpl(intent).getStatus());
        }
        try {
            new ScanStatusImpl(new Intent("com.fenrozo.epx.scanning.intent.action.UNKNOWN"));
            fail("unknown action");
        } catch (RuntimeException expected) {
        }
        assertFalse(Utilities.eq(null, "x"));
    }
}
