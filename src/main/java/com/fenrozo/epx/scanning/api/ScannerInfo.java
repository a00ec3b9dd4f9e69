package com.fenrozo.epx.scanning.api;

/**
 * Describes a scanner that the scan service offers. Bit 0 of the flags marks a camera scanner,
 * bit 1 a USB one.
 */
public interface ScannerInfo {
    public int getFlags();

    public long getId();

    public String getManufacturerName();

    public String getModelNumber();

    public String getName();

    public int getProductId();

    public String getProductName();

    public String getSerialNumber();

    public int getVendorId();
}
