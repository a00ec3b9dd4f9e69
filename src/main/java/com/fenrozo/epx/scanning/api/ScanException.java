package com.fenrozo.epx.scanning.api;

/**
 * Checked exception for the EPX Scan API.
 *
 * @see ScanRuntimeException
 */
public class ScanException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the ScanError constructor and null otherwise.
	 */
	private ScanError scanError;

	public ScanException() {
	}

	public ScanException(String detailMessage) {
		super(detailMessage);
	}

	public ScanException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * @param scanError A scan error.
	 */
	public ScanException(ScanError scanError) {
		// The error's description becomes the message, so a null error throws NullPointerException
		// here.
		super(scanError.getDescription());
		this.scanError = scanError;
	}

	public ScanException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	/**
	 * Retrieve the scan error associated with this exception.
	 *
	 * @return A scan error, or null if there is no scan error
	 * associated with this exception.
	 */
	public ScanError getScanError() {
		return scanError;
	}
}
