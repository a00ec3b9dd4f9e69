/*
 * Stores one scanned barcode as an ActiveAndroid row in the BarcodeItems table, with its text,
 * symbology, count, time and optional position. It links to its owning BarcodeList through an
 * indexed list column whose deletes and updates cascade.
 */
package com.fenrozo.epx.list.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.util.Date;

@Table(name = "BarcodeItems", id = "_id")
public class BarcodeItem extends Model{
    @Column(name = "value") public String value;
    /**
     * Every new instance starts at 1, stored in the num column.
     */
    @Column(name = "num") public Integer count = 1;
    @Column(name = "symbology") public String symbology;
    @Column(name = "timestamp") public Date timestamp;
    @Column(name = "latitude") public Float latitude;
    @Column(name = "longitude") public Float longitude;
    @Column(name = "altitude") public Float altitude;
    @Column(name = "list", index = true, onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public BarcodeList list;

    public BarcodeItem() {
        super();
    }

    public BarcodeItem(String barcodeText) {
        this();
        this.value = barcodeText;
    }

    public BarcodeItem(String barcodeText, String symbologyName) {
        this(barcodeText);
        this.symbology = symbologyName;
    }

    /**
     * True only when both coordinates are present and within range; for example latitude 91 or
     * longitude -180.5 fails.
     */
    public boolean hasValidLocation() {
        return latitude != null && longitude != null && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    public boolean hasValidAltitude() {
        // Null, or any value at or below -7000000, is rejected.
        return altitude != null && altitude > -7000000f;
    }

    /**
     * executeSingle gives the row with this _id, or null when none matches.
     */
    public static BarcodeItem findById(Long id) {
        return new Select().from(BarcodeItem.class).where("_id = ?", id).executeSingle();
    }
}
