package com.fenrozo.epx.scanning.api;

import android.graphics.Bitmap;

/**
 * The result of a scan. getStatus() gives 1 for a scanned barcode, 2 for a failed scan, 3 for a
 * stopped scan, 4 for a preview image and 5 for a scanned image.
 */
public interface ScanStatus {
    public String getBarcode();

    public Bitmap getImage();

    public String getPrefix();

    public ScannerInfo getScannerInfo();

    public int getStatus();

    public String getSuffix();

    public Symbology getSymbology();

    public String getSymbologyName();
}
