package com.fenrozo.epx.scanning.api;

/** An error reported by the scan service; its description is the message. */
public interface ScanError extends Customizable {
}
