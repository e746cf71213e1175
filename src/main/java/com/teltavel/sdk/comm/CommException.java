package com.teltavel.sdk.comm;

/**
 * Checked exception of the communication modules. It carries a CommIF.Error code and, for
 * failures reported by the gateway, the external error: the gateway's Error-Code value or the
 * HTTP status.
 */
public class CommException extends Exception {

	static final long serialVersionUID = 4262871949380752963L;

	/**
	 * Read directly by the classes of this package (CommUtils, TCPBatch).
	 */
	CommIF.Error error = CommIF.Error.NO_ERROR;

	/**
	 * 0 unless the gateway or the HTTP layer reported a code.
	 */
	private int externalError = 0;

	public CommException(CommIF.Error error, String message) {
		super(message);
		this.error = error;
	}

	public CommException(CommIF.Error error, String message, Throwable cause) {
		super(message, cause);
		this.error = error;
	}

	/**
	 * @return the error code
	 */
	public CommIF.Error getError() {
		return error;
	}

	/**
	 * @param externalError the gateway Error-Code value or the HTTP status
	 */
	public void setExternalError(int externalError) {
		this.externalError = externalError;
	}

	/**
	 * @return the gateway Error-Code value or the HTTP status, 0 when none was set
	 */
	public int getExternalError() {
		return externalError;
	}
}
