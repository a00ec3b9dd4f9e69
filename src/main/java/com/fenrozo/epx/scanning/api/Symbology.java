package com.fenrozo.epx.scanning.api;

/** A barcode symbology; its settings form a group of their own. */
public interface Symbology extends SettingGroup {
}
