package de.solnebex.appear2media;

/**
 * Outcome of an asynchronous task, passed to its listener.
 */
public enum ResponseCode {
	/**
	 * The AR screen treats only ERROR as a failed download.
	 */
	NOT_STARTED, OK, ERROR, CANCELLED, ERROR_NO_INTERNET
}
