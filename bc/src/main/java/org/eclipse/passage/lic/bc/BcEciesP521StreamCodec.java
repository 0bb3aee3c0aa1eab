/*
 * Exposes an ECIES stream codec on the secp521r1 curve with SHA-512. Each call hands key
 * generation, encryption or decryption to a new BcEc built from the fixed settings held here. The
 * constructor adds the Bouncy Castle provider to the global security list under "BC" only if that
 * name is free, because BcEc resolves the provider by that name. Every public method first checks
 * its arguments for null, with messages naming the method and the argument.
 */
package org.eclipse.passage.lic.bc;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Objects;
import java.util.function.Supplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.passage.lic.api.LicensedProduct;
import org.eclipse.passage.lic.api.LicensingException;
import org.eclipse.passage.lic.api.io.DigestExpectation;
import org.eclipse.passage.lic.api.io.EncryptionAlgorithm;
import org.eclipse.passage.lic.api.io.EncryptionKeySize;
import org.eclipse.passage.lic.api.io.StreamCodec;

public final class BcEciesP521StreamCodec implements StreamCodec {

	/**
	 * The curve name drives the key generation parameters and also appears in toString.
	 */
	private final String secp521r1 = "secp521r1";
	private final String transformation = "ECIESwithSHA512";
	private final Supplier<LicensedProduct> product;
	private final EncryptionAlgorithm algorithm;
	/**
	 * Only exposed through keySize(); BcEc never receives it, and the secp521r1 curve decides the
	 * real key length.
	 */
	private final EncryptionKeySize keySize;
	private final Provider provider;
	private final AlgorithmParameterSpec params;

	public BcEciesP521StreamCodec(Supplier<LicensedProduct> product) {
		this.product = product;
		this.algorithm = new EncryptionAlgorithm.Of("EC");
		this.keySize = new EncryptionKeySize.Of(512);
		this.provider = new BouncyCastleProvider();
		this.params = new ECGenParameterSpec(secp521r1);
		// If some provider already uses the name "BC", nothing is added, but this instance still
		// passes its own provider object to key generation and the ciphers.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(provider);
		}
	}

	@Override
	public LicensedProduct id() {
		// Asks the supplier each time, so the result reflects the product it currently returns.
		return product.get();
	}

	public EncryptionAlgorithm algorithm() {
		return algorithm;
	}

	public EncryptionKeySize keySize() {
		return keySize;
	}

	public void createKeyPair(OutputStream publicKey, OutputStream privateKey, String username, String password)
			throws LicensingException {
		Objects.requireNonNull(publicKey, "BcEciesStreamCodec::createKeyPair::publicKey");
		Objects.requireNonNull(privateKey, "BcEciesStreamCodec::createKeyPair::privateKey");
		Objects.requireNonNull(username, "BcEciesStreamCodec::createKeyPair::username");
		Objects.requireNonNull(password, "BcEciesStreamCodec::createKeyPair::password");
		// A fresh BcEc is built per call, so no state is shared between operations; it closes both
		// key streams when done.
		new BcEc(product, algorithm, params, transformation, provider).generateKeys(publicKey, privateKey);
	}

	public void encode(InputStream input, OutputStream output, InputStream key, String username, String password)
			throws LicensingException {
		Objects.requireNonNull(input, "BcEciesStreamCodec::encode::input");
		Objects.requireNonNull(output, "BcEciesStreamCodec::encode::output");
		Objects.requireNonNull(key, "BcEciesStreamCodec::encode::key");
		Objects.requireNonNull(username, "BcEciesStreamCodec::encode::username");
		Objects.requireNonNull(password, "BcEciesStreamCodec::encode::password");
		new BcEc(product, algorithm, params, transformation, provider).encode(input, output, key);
	}

	public void decode(InputStream input, OutputStream output, InputStream key, DigestExpectation digest)
			throws LicensingException {
		Objects.requireNonNull(input, "BcEciesStreamCodec::decode::input");
		Objects.requireNonNull(output, "BcEciesStreamCodec::decode::output");
		Objects.requireNonNull(key, "BcEciesStreamCodec::decode::key");
		Objects.requireNonNull(digest, "BcEciesStreamCodec::decode::digest");
		new BcEc(product, algorithm, params, transformation, provider).decode(input, output, key);
	}

	@Override
	public String toString() {
		// Produces "BC;", the algorithm name, the curve name and the transformation, separated by
		// semicolons.
		return "BC;" + algorithm.name() + ";" + secp521r1 + ";" + transformation;
	}

}
