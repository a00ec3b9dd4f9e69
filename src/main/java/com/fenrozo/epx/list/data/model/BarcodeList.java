/*
 * Stores a named barcode list in the BarcodeLists table and queries the BarcodeItem rows that
 * point at it through their list column. Sync state is kept in needsSync and syncTime. markForSync
 * sets the flag directly in the database, while markSynced clears it, stamps the time and saves
 * the whole object. Item queries filter on this list's _id, so they find rows only after the list
 * has been saved.
 */
package com.fenrozo.epx.list.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.Date;
import java.util.List;

@Table(name = "BarcodeLists", id = "_id")
public class BarcodeList extends Model {
    /**
     * The column is declared unique; existsByName lets callers test a name before saving.
     */
    @Column(name = "name", unique = true) public String name;
    @Column(name = "gsheetId") public Long gsheetId;
    @Column(name = "gspreadsheetId") public String gspreadsheetId;
    @Column(name = "needsSync", notNull = true) public boolean needsSync;
    /**
     * Starts at epoch zero until the first markSynced, so a list that has never synced has the
     * oldest possible time.
     */
    @Column(name = "syncTime") public Date syncTime = new Date(0);
    @Column(name = "fDelete", notNull = true) public Boolean fDelete = false;

    public BarcodeList() {
        super();
    }

    public BarcodeList(String name) {
        this();
        this.name = name;
    }

    public static List<BarcodeList> getAll() {
        return new Select().from(BarcodeList.class).orderBy("_id").execute();
    }

    public static boolean existsByName(String name) {
        return new Select().from(BarcodeList.class).where("name = ?", name).count() != 0;
    }

    public static int countAll() {
        return new Select().from(BarcodeList.class).count();
    }

    public BarcodeItem findItem(Long id) {
        return new Select().from(BarcodeItem.class).where("list = ? and _id = ?", getId(), id).executeSingle();
    }

    public boolean containsValue(String value) {
        return new Select().from(BarcodeItem.class).where("list = ? and value = ?", getId(), value).count() != 0;
    }

    /**
     * If several items share the value, executeSingle returns only one of them.
     */
    public BarcodeItem findItemByValue(String value) {
        return new Select().from(BarcodeItem.class).where("list = ? and value = ?", getId(), value).executeSingle();
    }

    public List<BarcodeItem> getItems() {
        return getMany(BarcodeItem.class, "list");
    }

    public int countItems() {
        return new Select().from(BarcodeItem.class).where("list = ?", getId()).count();
    }

    /**
     * Writes needsSync = 1 directly to the row and leaves this object's field unchanged, so the
     * in-memory needsSync stays as it was until the list is reloaded.
     */
    public void markForSync() {
        new Update(BarcodeList.class).set("needsSync = 1").where("_id = ?", getId()).execute();
    }

    /**
     * Unlike markForSync, this saves every column of this object, not just the flag.
     */
    public void markSynced() {
        needsSync = false;
        syncTime = new Date();
        save();
    }
}
