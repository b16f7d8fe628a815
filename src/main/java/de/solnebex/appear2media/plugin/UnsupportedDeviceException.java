/*
 * Unchecked exception that always carries the fixed message "Unsupported Device."
 */
package de.solnebex.appear2media.plugin;

public class UnsupportedDeviceException extends RuntimeException {

	private static final long serialVersionUID = 3267798884029143025L;
	
	public UnsupportedDeviceException() {
		super("Unsupported Device.");
	}
}
