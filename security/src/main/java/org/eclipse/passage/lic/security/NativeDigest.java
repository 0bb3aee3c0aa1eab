package org.eclipse.passage.lic.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.eclipse.passage.lic.api.LicensingException;

/**
 * {@link NativeDigest} is the JDK based SHA-256 digest of the given bytes.
 */
public final class NativeDigest {

	private final byte[] source;

	/**
	 * Creates new instance of {@link NativeDigest}.
	 * 
	 * @param source bytes to take the digest of
	 */
	public NativeDigest(byte[] source) {
		this.source = source;
	}

	/**
	 * @return the SHA-256 digest of the source bytes
	 * @throws LicensingException when the JDK has no SHA-256
	 */
	public byte[] get() throws LicensingException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(source); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new LicensingException(e);
		}
	}

}
