/*
 * Static final singletons for the scanning API's public setting groups, settings, value types,
 * scan errors and symbologies, which clients pass by reference to the scan service calls. Each
 * constructor takes a hex id, a name spelled like its field, and a readable text. Settings refer
 * to Types, and Java initializes each nested class on its first use, so the order of the nested
 * classes in this file does not matter.
 */
package com.fenrozo.epx.scanning.api;

import com.fenrozo.epx.scanning.internal.ScanErrorImpl;
import com.fenrozo.epx.scanning.internal.SettingGroupImpl;
import com.fenrozo.epx.scanning.internal.SettingImpl;
import com.fenrozo.epx.scanning.internal.SymbologyImpl;

import java.util.List;

/**
 * The predefined objects of the scanning API. Each registers under its id in CustomizableImpl,
 * so ids are unique across all of them: groups 0x1xx, settings 0x2xx, types 0x3xx, errors 0x4xx,
 * symbologies 0x5xx (0x6xx is internal).
 */
public class Constants {
    /**
     * Ids run without gaps from 0x101 to 0x105, so a new group takes the next free id in this
     * range.
     */
    public static class SettingGroups {
        public static final SettingGroup SCANNER = new SettingGroupImpl(0x101L, "SCANNER", "Scanner");
        public static final SettingGroup BEEP_SUCCESS = new SettingGroupImpl(0x102L, "BEEP_SUCCESS", "Beep on success");
        public static final SettingGroup BEEP_FAIL = new SettingGroupImpl(0x103L, "BEEP_FAIL", "Beep on failure");
        public static final SettingGroup KBD_WEDGE = new SettingGroupImpl(0x104L, "KBD_WEDGE", "Keyboard wedge");
        public static final SettingGroup RECEIVERS = new SettingGroupImpl(0x105L, "RECEIVERS", "Scan receivers");
    }

    /**
     * Each setting's Type gives the class its values must have. For example, SCAN_TIMEOUT is
     * INTEGER, so its value is an Integer, and DEFAULT_SCANNER is LONG, the same width as
     * ScannerInfo.getId().
     */
    public static class Settings {
        public static final Setting ENABLE = new SettingImpl(0x201L, "ENABLE", "Enabled", Types.BOOLEAN);
        public static final Setting URI = new SettingImpl(0x202L, "URI", "Sound", Types.STRING);
        public static final Setting PREFIX = new SettingImpl(0x203L, "PREFIX", "Prefix", Types.STRING);
        public static final Setting SUFFIX = new SettingImpl(0x204L, "SUFFIX", "Suffix", Types.STRING);
        public static final Setting SCAN_TIMEOUT = new SettingImpl(0x205L, "SCAN_TIMEOUT", "Scan timeout in milliseconds", Types.INTEGER);
        public static final Setting START_SCAN = new SettingImpl(0x206L, "START_SCAN", "Scanning", Types.BOOLEAN);
        public static final Setting DEFAULT_SCANNER = new SettingImpl(0x207L, "DEFAULT_SCANNER", "Default scanner", Types.LONG);
    }

    /**
     * The class passed in is what myClass() returns. INTEGER and RANGE both give Integer.class, so
     * the class alone cannot tell them apart; compare the Type objects or ids instead. LIST gives
     * the raw List, so elements are not checked, and CHOICE gives Object, so any value matches.
     */
    public static class Types {
        public static final Setting.Type BOOLEAN = new SettingImpl.TypeImpl(0x301L, "BOOLEAN", Boolean.class, "Boolean");
        public static final Setting.Type STRING = new SettingImpl.TypeImpl(0x302L, "STRING", String.class, "Text");
        public static final Setting.Type INTEGER = new SettingImpl.TypeImpl(0x303L, "INTEGER", Integer.class, "Integer");
        public static final Setting.Type LONG = new SettingImpl.TypeImpl(0x304L, "LONG", Long.class, "Long integer");
        public static final Setting.Type LIST = new SettingImpl.TypeImpl(0x305L, "LIST", List.class, "List");
        public static final Setting.Type RANGE = new SettingImpl.TypeImpl(0x306L, "RANGE", Integer.class, "Integer in a range");
        public static final Setting.Type CHOICE = new SettingImpl.TypeImpl(0x307L, "CHOICE", Object.class, "One of several values");
    }

    /**
     * The third argument is a full sentence, fit to show as the error message.
     */
    public static class ScanErrors {
        public static final ScanError ERROR_GENERIC = new ScanErrorImpl(0x401L, "ERROR_GENERIC", "The scan service reported an error");
        public static final ScanError ERROR_NOT_CONNECTED = new ScanErrorImpl(0x402L, "ERROR_NOT_CONNECTED", "Not connected to the scan service");
        public static final ScanError ERROR_NO_SCANNER = new ScanErrorImpl(0x403L, "ERROR_NO_SCANNER", "The scanner is not available");
        public static final ScanError ERROR_NO_SERVICE = new ScanErrorImpl(0x404L, "ERROR_NO_SERVICE", "The scan service is not installed");
        public static final ScanError ERROR_CONNECT_FAILED = new ScanErrorImpl(0x405L, "ERROR_CONNECT_FAILED", "Could not connect to the scan service");
    }

    /**
     * The field names have a SYMBOLOGY_ prefix but the registered names do not. For example,
     * SYMBOLOGY_EAN_13 has the name "EAN_13", so lookups by name must use the short form.
     */
    public static class Symbologies {
        public static final Symbology SYMBOLOGY_AU_POST = new SymbologyImpl(0x501L, "AU_POST", "Australia Post");
        public static final Symbology SYMBOLOGY_CODE_128 = new SymbologyImpl(0x502L, "CODE_128", "Code 128");
        public static final Symbology SYMBOLOGY_EAN_13 = new SymbologyImpl(0x503L, "EAN_13", "EAN-13");
        public static final Symbology SYMBOLOGY_QR_CODE = new SymbologyImpl(0x504L, "QR_CODE", "QR Code");
        public static final Symbology SYMBOLOGY_UPC_A = new SymbologyImpl(0x505L, "UPC_A", "UPC-A");
    }
}
