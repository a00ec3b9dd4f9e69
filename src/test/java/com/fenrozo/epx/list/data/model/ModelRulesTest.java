/*
 * Checks the queries and range checks that lists and items rely on, against a real
 * Robolectric-backed store. Each test saves its own lists and items, then reads them back through
 * the static finders, the per-list queries or freshly loaded copies, so every assertion shows what
 * was actually stored and not just fields set on an object. The `item` helper gives each saved
 * item a list, a fixed format and the current time. The location and altitude checks need no
 * storage.
 */
package com.fenrozo.epx.list.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The queries and checks that lists and items rest on, over the ORM stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {
    /**
     * Callers save the list first, so the item points at a list row that already has an id.
     */
    private static BarcodeItem item(BarcodeList list, String value) {
        BarcodeItem item = new BarcodeItem(value, "QR Code");
        item.list = list;
        item.timestamp = new Date();
        item.save();
        return item;
    }

    @Test
    public void listQueriesStayWithinTheirList() {
        BarcodeList alpha = new BarcodeList("Alpha");
        alpha.save();
        BarcodeList beta = new BarcodeList("Beta");
        beta.save();
        // a1 and b1 share the value "111" in different lists, so any value lookup that leaked
        // across lists would find the wrong row.
        BarcodeItem a1 = item(alpha, "111");
        item(alpha, "222");
        BarcodeItem b1 = item(beta, "111");

        assertEquals(2, BarcodeList.countAll());
        assertEquals("Alpha", BarcodeList.getAll().get(0).name);
        assertTrue(BarcodeList.existsByName("Beta"));
        // The name match is case-sensitive: "beta" does not find "Beta".
        assertFalse(BarcodeList.existsByName("beta"));
        assertEquals(2, alpha.countItems());
        assertEquals(2, alpha.getItems().size());
        assertEquals(a1.getId(), alpha.findItemByValue("111").getId());
        // findItem only searches its own list, so b1's id gives null from alpha even though the
        // row exists; findById below searches every list.
        assertNull(alpha.findItem(b1.getId()));
        assertEquals(b1.getId(), BarcodeItem.findById(b1.getId()).getId());
        assertEquals("Beta", BarcodeItem.findById(b1.getId()).list.name);
        assertFalse(beta.containsValue("222"));
        assertNull(beta.findItemByValue("222"));
    }

    @Test
    public void syncMarksAreStoredAndCleared() {
        BarcodeList list = new BarcodeList("Alpha");
        list.save();
        list.markForSync();
        // The flag is read from a fresh load, which shows markForSync wrote it to the store.
        assertTrue(BarcodeList.load(BarcodeList.class, list.getId()).needsSync);

        // The time is taken before markSynced runs, so a stored syncTime at or after it shows the
        // mark set the time when it ran.
        long before = System.currentTimeMillis();
        BarcodeList loaded = BarcodeList.load(BarcodeList.class, list.getId());
        loaded.markSynced();
        BarcodeList synced = BarcodeList.load(BarcodeList.class, list.getId());
        assertFalse(synced.needsSync);
        assertTrue(synced.syncTime.getTime() >= before);
        assertFalse(synced.fDelete);
    }

    @Test
    public void locationAndAltitudeMustBeInRange() {
        // A new item has no location or altitude set, and both checks reject that case.
        BarcodeItem item = new BarcodeItem("1");
        assertFalse(item.hasValidLocation());
        // The bounds are inclusive: 90 and -180 pass, while 90.5 and 180.5 fail.
        item.latitude = 90f;
        item.longitude = -180f;
        assertTrue(item.hasValidLocation());
        item.latitude = 90.5f;
        assertFalse(item.hasValidLocation());
        item.latitude = 0f;
        item.longitude = 180.5f;
        assertFalse(item.hasValidLocation());

        assertFalse(item.hasValidAltitude());
        // The lower altitude limit lies between -7000000, which is rejected, and -6999999, which
        // is accepted.
        item.altitude = -7000000f;
        assertFalse(item.hasValidAltitude());
        item.altitude = -6999999f;
        assertTrue(item.hasValidAltitude());
    }
}
