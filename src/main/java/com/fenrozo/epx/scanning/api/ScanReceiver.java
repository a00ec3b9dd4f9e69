package com.fenrozo.epx.scanning.api;

/** A receiver of scan results, enabled or disabled as a setting of the RECEIVERS group. */
public interface ScanReceiver extends Setting {
    public int getReceiverFlags();

    public int getReceiverType();
}
