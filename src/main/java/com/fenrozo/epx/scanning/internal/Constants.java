package com.fenrozo.epx.scanning.internal;

import com.fenrozo.epx.scanning.api.Setting;
import com.fenrozo.epx.scanning.api.SettingGroup;

/**
 * Objects the scan service and its clients use between themselves. Scanner id 0 with the
 * SCAN_SERVICE group addresses the service itself.
 */
public class Constants {
    public static final SettingGroup SCAN_SERVICE = new SettingGroupImpl(0x601L, "SCAN_SERVICE", "Scan service");
    /** The list of ScannerInfo objects the service offers. */
    public static final Setting SCANNERS = new SettingImpl(0x602L, "SCANNERS", "Available scanners", com.fenrozo.epx.scanning.api.Constants.Types.LIST);
    /** All settings of a scanner, as a list of SettingParcel objects. */
    public static final Setting ALL_SETTINGS = new SettingImpl(0x603L, "ALL_SETTINGS", "All settings", com.fenrozo.epx.scanning.api.Constants.Types.LIST);
    /** The result of a set() call that worked; other results are ScanError ids. */
    public static final Status SUCCESS = new StatusImpl(0x604L, "SUCCESS", "Success", "Success");
}
