package com.fenrozo.epx.scanning.api;

/** A group of settings, such as the scanner's own settings or those of one symbology. */
public interface SettingGroup extends Customizable {
}
