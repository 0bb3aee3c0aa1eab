package org.eclipse.passage.lic.api;

/**
 * Tells that a licensing operation, such as creating keys, encoding or
 * decoding, has failed.
 */
public final class LicensingException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicensingException(String message) {
		super(message);
	}

	public LicensingException(Throwable cause) {
		super(cause);
	}

	public LicensingException(String message, Throwable cause) {
		super(message, cause);
	}

}
