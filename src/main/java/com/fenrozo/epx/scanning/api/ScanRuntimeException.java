package com.fenrozo.epx.scanning.api;

/**
 * Unchecked exception for the EPX Scan API.
 *
 * @see ScanException
 */
public class ScanRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Set only by the ScanError constructor and null otherwise.
	 */
	private ScanError scanError;

	public ScanRuntimeException() {
	}

	public ScanRuntimeException(String detailMessage) {
		super(detailMessage);
	}

	public ScanRuntimeException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * @param scanError A scan error.
	 */
	public ScanRuntimeException(ScanError scanError) {
		// The error's description becomes the message, so a null error throws NullPointerException
		// here.
		super(scanError.getDescription());
		this.scanError = scanError;
	}

	public ScanRuntimeException(String detailMessage, Throwable throwable) {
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
