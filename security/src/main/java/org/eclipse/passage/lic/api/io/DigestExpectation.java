package org.eclipse.passage.lic.api.io;

/**
 * The digest that a key is expected to have before it is used for decoding;
 * the caller of decode hands it in.
 */
public interface DigestExpectation {

	/**
	 * @return whether the key's digest is to be checked at all
	 */
	boolean expected();

	/**
	 * @return the expected digest, read only when {@link #expected()} is true
	 */
	byte[] value();

}
