package org.eclipse.passage.lic.api.io;

import org.eclipse.passage.lic.api.LicensedProduct;

/**
 * Creates key pairs, encodes streams with the public key and decodes them with
 * the private key, for one {@link LicensedProduct}.
 */
public interface StreamCodec {

	/**
	 * @return the {@link LicensedProduct} the codec works for
	 */
	LicensedProduct id();

}
