/*
 * Exposes an RSA stream codec with 2048-bit keys and OAEP padding on SHA-256. It hands every
 * operation to a fresh NativeRsa built from this object's settings. A Bouncy Castle provider
 * instance is passed directly to NativeRsa and is not registered in the global security list here.
 * Each public method rejects null arguments first, with messages naming the method and the
 * argument, and decode also forwards the digest expectation.
 */
package org.eclipse.passage.lic.bc;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Provider;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Objects;
import java.util.function.Supplier;

import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.passage.lic.api.LicensedProduct;
import org.eclipse.passage.lic.api.LicensingException;
import org.eclipse.passage.lic.api.io.DigestExpectation;
import org.eclipse.passage.lic.api.io.EncryptionAlgorithm;
import org.eclipse.passage.lic.api.io.EncryptionKeySize;
import org.eclipse.passage.lic.api.io.StreamCodec;
import org.eclipse.passage.lic.security.NativeRsa;

public final class BcRsa2kStreamCodec implements StreamCodec {

	private final Supplier<LicensedProduct> product;
	private final EncryptionAlgorithm algorithm;
	private final EncryptionKeySize keySize;
	/**
	 * The transformation and params describe the same OAEP setup, SHA-256 as the digest and MGF1
	 * with SHA-256 as the mask function, so changing one without the other makes them disagree.
	 */
	private final String transformation;
	private final AlgorithmParameterSpec params;
	private final Provider provider;

	public BcRsa2kStreamCodec(Supplier<LicensedProduct> product) {
		this.product = product;
		this.algorithm = new EncryptionAlgorithm.RSA();
		// The 2048 size is passed to NativeRsa along with the other settings and is also printed
		// by toString.
		this.keySize = new EncryptionKeySize.Of(2048);
		this.transformation = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
		this.provider = new BouncyCastleProvider();
		// PSource.PSpecified.DEFAULT is the empty OAEP label, so data encrypted here decrypts only
		// under the same empty label and digest choices.
		this.params = new OAEPParameterSpec("SHA-256", "MGF1", new MGF1ParameterSpec("SHA-256"),
				PSource.PSpecified.DEFAULT);
	}

	@Override
	public LicensedProduct id() {
		// The supplier is asked on every call, not cached.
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
		Objects.requireNonNull(publicKey, "BcRsa2kStreamCodec::createKeyPair::publicKey");
		Objects.requireNonNull(privateKey, "BcRsa2kStreamCodec::createKeyPair::privateKey");
		Objects.requireNonNull(username, "BcRsa2kStreamCodec::createKeyPair::username");
		Objects.requireNonNull(password, "BcRsa2kStreamCodec::createKeyPair::password");
		// A new NativeRsa is made per call, so nothing carries over between operations.
		new NativeRsa(product, algorithm, keySize, transformation, params, provider).generateKeys(publicKey,
				privateKey);
	}

	public void encode(InputStream input, OutputStream output, InputStream key, String username, String password)
			throws LicensingException {
		Objects.requireNonNull(input, "BcRsa2kStreamCodec::encode::input");
		Objects.requireNonNull(output, "BcRsa2kStreamCodec::encode::output");
		Objects.requireNonNull(key, "BcRsa2kStreamCodec::encode::key");
		Objects.requireNonNull(username, "BcRsa2kStreamCodec::encode::username");
		Objects.requireNonNull(password, "BcRsa2kStreamCodec::encode::password");
		new NativeRsa(product, algorithm, keySize, transformation, params, provider).encode(input, output, key);
	}

	public void decode(InputStream input, OutputStream output, InputStream key, DigestExpectation digest)
			throws LicensingException {
		Objects.requireNonNull(input, "BcRsa2kStreamCodec::decode::input");
		Objects.requireNonNull(output, "BcRsa2kStreamCodec::decode::output");
		Objects.requireNonNull(key, "BcRsa2kStreamCodec::decode::key");
		Objects.requireNonNull(digest, "BcRsa2kStreamCodec::decode::digest");
		// Unlike the other operations, decode also passes the digest expectation on to NativeRsa.
		new NativeRsa(product, algorithm, keySize, transformation, params, provider).decode(input, output, key,
				digest);
	}

	@Override
	public String toString() {
		// Joins "BC", the algorithm name, the key size number and the transformation with
		// semicolons.
		return "BC;" + algorithm.name() + ";" + keySize.size() + ";" + transformation;
	}

}
