package com.fenrozo.epx.scanning.api;

/**
 * Anything that the scan service identifies by a unique id: settings, setting groups,
 * symbologies, setting types and scan errors.
 */
public interface Customizable {
    public String getDescription();

    public long getId();

    public String getName();

    public String getShortDescription();
}
