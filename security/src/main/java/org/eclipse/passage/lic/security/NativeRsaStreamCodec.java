/*
 * Implements StreamCodec with fixed RSA settings: 2048-bit keys and OAEP padding using SHA-256 for
 * both the digest and MGF1. Each operation checks its arguments for null, then builds a new
 * NativeRsa from these fixed fields and the product supplier, with no explicit provider. No other
 * state is kept between calls.
 */
package org.eclipse.passage.lic.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Objects;
import java.util.function.Supplier;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.eclipse.passage.lic.api.LicensedProduct;
import org.eclipse.passage.lic.api.LicensingException;
import org.eclipse.passage.lic.api.io.DigestExpectation;
import org.eclipse.passage.lic.api.io.EncryptionAlgorithm;
import org.eclipse.passage.lic.api.io.EncryptionKeySize;
import org.eclipse.passage.lic.api.io.StreamCodec;

/**
 * {@link NativeRsaStreamCodec} is property stream codec based on
 * {@link NativeRsa} implementation.
 */
public final class NativeRsaStreamCodec implements StreamCodec {

	/**
	 * Not null-checked here. A null supplier fails in the NativeRsa constructor on the first key,
	 * encode or decode call.
	 */
	private final Supplier<LicensedProduct> product;

	private final EncryptionAlgorithm algorithm = new EncryptionAlgorithm.RSA();
	/**
	 * Sets the size of generated keys. For imported keys, chunk sizes come from each key's own
	 * modulus.
	 */
	private final EncryptionKeySize keySize = new EncryptionKeySize.Of(2048);
	/**
	 * The padding named here must match the OAEP digest settings in params, or cipher init fails.
	 */
	private final String transformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"; //$NON-NLS-1$
	private final AlgorithmParameterSpec params = new OAEPParameterSpec("SHA-256", "MGF1", //$NON-NLS-1$ //$NON-NLS-2$
			new MGF1ParameterSpec("SHA-256"), //$NON-NLS-1$
			PSource.PSpecified.DEFAULT);

	/**
	 * Creates new instance of {@link NativeRsaStreamCodec}.
	 * 
	 * @param product {@link LicensedProduct}
	 */
	public NativeRsaStreamCodec(Supplier<LicensedProduct> product) {
		this.product = product;
	}

	@Override
	public LicensedProduct id() {
		// Calls the supplier each time, so the result can change between calls.
		return this.product.get();
	}

	public EncryptionAlgorithm algorithm() {
		return algorithm;
	}

	public EncryptionKeySize keySize() {
		return keySize;
	}

	public void createKeyPair(OutputStream publicKey, OutputStream privateKey, String username, String password)
			throws LicensingException {
		Objects.requireNonNull(publicKey, "NativeRsaStreamCodec::createKeyPair::publicKey"); //$NON-NLS-1$
		Objects.requireNonNull(privateKey, "NativeRsaStreamCodec::createKeyPair::privateKey"); //$NON-NLS-1$
		Objects.requireNonNull(username, "NativeRsaStreamCodec::createKeyPair::username"); //$NON-NLS-1$
		Objects.requireNonNull(password, "NativeRsaStreamCodec::createKeyPair::password"); //$NON-NLS-1$

		// No provider is given, so the JDK's default provider lookup is used.
		new NativeRsa(product, algorithm, keySize, transformation, params).generateKeys(publicKey, privateKey);
	}

	public void encode(InputStream input, OutputStream output, InputStream key, String username, String password)
			throws LicensingException {
		Objects.requireNonNull(input, "NativeRsaStreamCodec::encode::input"); //$NON-NLS-1$
		Objects.requireNonNull(output, "NativeRsaStreamCodec::encode::output"); //$NON-NLS-1$
		Objects.requireNonNull(key, "NativeRsaStreamCodec::encode::key"); //$NON-NLS-1$
		Objects.requireNonNull(username, "NativeRsaStreamCodec::encode::username"); //$NON-NLS-1$
		Objects.requireNonNull(password, "NativeRsaStreamCodec::encode::password"); //$NON-NLS-1$
		// The key stream must hold a Base64 X.509 public key, such as one written by
		// createKeyPair.
		new NativeRsa(product, algorithm, keySize, transformation, params).encode(input, output, key);
	}

	public void decode(InputStream input, OutputStream output, InputStream key, DigestExpectation digest)
			throws LicensingException {
		Objects.requireNonNull(input, "NativeRsaStreamCodec::decode::input"); //$NON-NLS-1$
		Objects.requireNonNull(output, "NativeRsaStreamCodec::decode::output"); //$NON-NLS-1$
		Objects.requireNonNull(key, "NativeRsaStreamCodec::decode::key"); //$NON-NLS-1$
		Objects.requireNonNull(digest, "NativeRsaStreamCodec::decode::digest"); //$NON-NLS-1$
		// The key stream must hold a Base64 PKCS#8 private key. Whether its digest is checked is
		// decided by the digest argument.
		new NativeRsa(product, algorithm, keySize, transformation, params).decode(input, output, key, digest);
	}

	@Override
	public String toString() {
		// Joins a fixed prefix, the algorithm name, the key size (2048) and the transformation,
		// separated by semicolons.
		return "NATIVE;" + algorithm.name() + ";" + keySize.size() + ";" + transformation; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}
