/*
 * Checked exception carrying one of three numeric error codes (101 to 103) and the DataSource that
 * failed; ImageSource throws it for missing files, failed decodes and unknown URL schemes.
 */
package com.melsatra.insta360.arutils.exception;

import com.melsatra.insta360.arutils.source.DataSource;

public class SourceException extends Exception {
	public final static int ERROR_NOT_FOUND_SOURCE = 101;
	public final static int ERROR_DECODE_FAILED = 102;
	public final static int ERROR_UNKNOW_TYPE = 103;

	private DataSource source = null;
	private int error = -1;

	public SourceException(int error, DataSource source) {
		this.source = source;
		this.error = error;
	}

	public DataSource getSource() {
		return source;
	}

	public int getError() {
		return error;
	}
}
