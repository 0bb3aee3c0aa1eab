package org.eclipse.passage.lic.api;

/**
 * The product that the codecs work for; the library's caller implements it.
 */
public interface LicensedProduct {

	/**
	 * @return identifier of the product
	 */
	String identifier();

	/**
	 * @return version of the product
	 */
	String version();

}
