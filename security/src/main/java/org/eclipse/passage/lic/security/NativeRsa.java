/*
 * Generates, stores and applies RSA key pairs so that license data can be encrypted with a public
 * key and decrypted with a private key. Keys are written as line-wrapped Base64 and read back by
 * stripping whitespace and decoding to X.509 (public) or PKCS#8 (private) bytes. Both directions
 * run through processFile, which cuts the input into chunks sized from the key modulus and runs
 * each chunk through the cipher separately. Decryption can first compare a digest of the raw key
 * bytes with an expected value. When a provider is set, it is used for every JCA lookup; otherwise
 * the default lookup by name is used.
 */
package org.eclipse.passage.lic.security;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import javax.crypto.Cipher;

import org.eclipse.passage.lic.api.LicensedProduct;
import org.eclipse.passage.lic.api.LicensingException;
import org.eclipse.passage.lic.api.io.DigestExpectation;
import org.eclipse.passage.lic.api.io.EncryptionAlgorithm;
import org.eclipse.passage.lic.api.io.EncryptionKeySize;
import org.eclipse.passage.lic.internal.security.i18n.SecurityMessages;

/**
 * {@link NativeRsa} is JDK based RSA implementation.
 */
public final class NativeRsa {

	/**
	 * Used only to name the product in the digest-mismatch error message.
	 */
	private final Supplier<LicensedProduct> product;
	private final EncryptionAlgorithm algorithm;
	private final EncryptionKeySize keySize;
	private final String transformation;
	/**
	 * When empty, KeyPairGenerator, KeyFactory and Cipher are looked up by name alone.
	 */
	private final Optional<Provider> provider;
	/**
	 * Passed to every cipher init, so it must fit the transformation string.
	 */
	private final AlgorithmParameterSpec params;

	/**
	 * Creates new instance of {@link NativeRsa}.
	 * 
	 * @param product        information about {@link LicensedProduct} for which
	 *                       encoding is performed.
	 * @param algorithm      {@link EncryptionAlgorithm} to perform.
	 * @param keySize        {@link EncryptionKeySize} to perform.
	 * @param transformation cipher transformation to perform.
	 * @param params         {@link AlgorithmParameterSpec} to execute.
	 */
	public NativeRsa(Supplier<LicensedProduct> product, EncryptionAlgorithm algorithm, EncryptionKeySize keySize,
			String transformation, AlgorithmParameterSpec params) {
		this(product, algorithm, keySize, transformation, params, Optional.empty());
	}

	/**
	 * Creates new instance of {@link NativeRsa}.
	 * 
	 * @param product        information about {@link LicensedProduct} for which
	 *                       encoding is performed.
	 * @param algorithm      {@link EncryptionAlgorithm} to perform.
	 * @param keySize        {@link EncryptionKeySize} to perform.
	 * @param transformation cipher transformation to perform.
	 * @param params         {@link AlgorithmParameterSpec} to execute.
	 * @param provider       {@link Provider} to perform.
	 */
	public NativeRsa(Supplier<LicensedProduct> product, EncryptionAlgorithm algorithm, EncryptionKeySize keySize,
			String transformation, AlgorithmParameterSpec params, Provider provider) {
		this(product, algorithm, keySize, transformation, params, Optional.of(provider));
	}

	/**
	 * Every argument except the provider is null-checked, so a null product or params fails here
	 * with a NullPointerException rather than later during a crypto call.
	 */
	private NativeRsa(Supplier<LicensedProduct> product, EncryptionAlgorithm algorithm, EncryptionKeySize keySize,
			String transformation, AlgorithmParameterSpec params, Optional<Provider> provider) {
		this.product = Objects.requireNonNull(product);
		this.algorithm = Objects.requireNonNull(algorithm);
		this.keySize = Objects.requireNonNull(keySize);
		this.transformation = Objects.requireNonNull(transformation);
		this.provider = provider;
		this.params = Objects.requireNonNull(params);
	}

	/**
	 * Returns silently when no digest is expected or the digest matches. Otherwise it throws a
	 * LicensingException whose message is formatted with the product.
	 */
	private void verifyKey(DigestExpectation digest, byte[] key) throws LicensingException {
		if (!digest.expected()) {
			return;
		}
		// The digest is taken over the key bytes exactly as read, line breaks included, so the
		// expected value must come from the same file bytes. deepEquals compares array contents,
		// not references.
		if (Objects.deepEquals(new NativeDigest(key).get(), digest.value())) {
			return;
		}
		throw new LicensingException(
				String.format(SecurityMessages.getString("NativeRsa_encode_error_digest"), product.get())); //$NON-NLS-1$
	}

	/**
	 * Creates private/public keys.
	 * 
	 * @param publicKey  output {@link OutputStream} with public key.
	 * @param privateKey output {@link OutputStream} with private key.
	 * @throws LicensingException {@link LicensingException}
	 */
	public void generateKeys(OutputStream publicKey, OutputStream privateKey) throws LicensingException {
		try {
			KeyPairGenerator generator = provider.isPresent() //
					? KeyPairGenerator.getInstance(algorithm.name(), provider.get()) //
					: KeyPairGenerator.getInstance(algorithm.name());
			// The size is in bits, for example 2048.
			generator.initialize(keySize.size());
			KeyPair pair = generator.generateKeyPair();
			// The private key is written first, so if it fails the public stream is never written.
			persist(pair.getPrivate(), privateKey, "NativeRsa_create_keys_error_private"); //$NON-NLS-1$
			persist(pair.getPublic(), publicKey, "NativeRsa_create_keys_error_public"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new LicensingException(e);
		}
	}

	private void persist(Key key, OutputStream target, String error) throws LicensingException {
		// Produces 64-character lines separated by LF. Closing the wrapper writes the final Base64
		// padding and also closes the caller's target stream.
		try (OutputStream b64 = Base64.getMimeEncoder(64, new byte[] { 0x0A }).wrap(target)) {
			b64.write(key.getEncoded());
			b64.flush();
		} catch (IOException e) {
			throw new LicensingException(SecurityMessages.getString(error), e);
		}
	}

	/**
	 * Encodes {@link InputStream} with public key.
	 * 
	 * @param input  license property {@link InputStream}.
	 * @param output output file {@link OutputStream}.
	 * @param key    public key {@link InputStream}.
	 * @throws LicensingException {@link LicensingException}
	 */
	public void encode(InputStream input, OutputStream output, InputStream key) throws LicensingException {
		try {
			// The whole key is read into memory; the stream is not closed here.
			byte[] all = key.readAllBytes();
			X509EncodedKeySpec spec = new X509EncodedKeySpec(decode64(all));
			KeyFactory factory = provider.isPresent() //
					? KeyFactory.getInstance(algorithm.name(), provider.get()) //
					: KeyFactory.getInstance(algorithm.name());
			PublicKey pk = factory.generatePublic(spec);
			// OAEP with SHA-256 takes 2 * 32 + 2 bytes of each block
			int max = (((RSAPublicKey) pk).getModulus().bitLength() / 8) - 66;
			processFile(input, output, pk, Cipher.ENCRYPT_MODE, max);
		} catch (Exception e) {
			throw new LicensingException(e);
		}
	}

	/**
	 * Decodes {@link InputStream} with private key.
	 * 
	 * @param input  encoded input {@link InputStream}.
	 * @param output output file {@link OutputStream}.
	 * @param key    private key {@link InputStream}.
	 * @param digest digest {@link DigestExpectation} of file.
	 * @throws LicensingException {@link LicensingException}
	 */
	public void decode(InputStream input, OutputStream output, InputStream key, DigestExpectation digest)
			throws LicensingException {
		try {
			byte[] all = key.readAllBytes();
			// The check runs before the key is parsed, so a key with the wrong digest is rejected
			// without any decryption.
			verifyKey(digest, all);
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decode64(all));
			KeyFactory factory = provider.isPresent() //
					? KeyFactory.getInstance(algorithm.name(), provider.get()) //
					: KeyFactory.getInstance(algorithm.name());
			final PrivateKey pk = factory.generatePrivate(spec);
			// Each ciphertext block is exactly the modulus size, for example 2048 / 8 = 256 bytes,
			// so the buffer matches one encrypted block.
			int max = (((RSAPrivateKey) pk).getModulus().bitLength() / 8);
			processFile(input, output, pk, Cipher.DECRYPT_MODE, max);
		} catch (LicensingException e) {
			throw e;
		} catch (Exception e) {
			throw new LicensingException(e);
		}
	}

	private byte[] decode64(byte[] all) {
		String base64 = new String(all, StandardCharsets.UTF_8);
		// Removes the line breaks that persist inserts, because the basic decoder rejects them.
		base64 = base64.replaceAll("\\s", ""); //$NON-NLS-1$ //$NON-NLS-2$
		return Base64.getDecoder().decode(base64);
	}

	/**
	 * Streams the input through the cipher chunk by chunk, with chunk size max chosen by the
	 * caller for the mode.
	 */
	private void processFile(InputStream input, OutputStream output, Key key, int mode, int max) throws Exception {
		Cipher cipher = provider.isPresent() //
				? Cipher.getInstance(transformation, provider.get()) //
				: Cipher.getInstance(transformation);
		cipher.init(mode, key, params);

		// Closing these wrappers also closes the caller's input and output streams.
		try (//
				var in = new BufferedInputStream(input); //
				var out = new BufferedOutputStream(output)) {
			int read;
			byte[] buffer = new byte[max];
			while ((read = in.read(buffer)) != -1) {
				// Each chunk read gets its own doFinal. When encrypting, up to 190 bytes in gives
				// one 256-byte block out. The blocks are joined with no framing, so decryption
				// depends on reading them back in modulus-sized chunks.
				out.write(cipher.doFinal(buffer, 0, read));
			}
		}
	}
}
