/*
 * Does the elliptic-curve key handling and encryption behind the ECIES stream codecs, using the
 * Bouncy Castle library. generateKeys builds a key pair from the curve parameters and writes both
 * halves as PEM. The private half is stored as PKCS#8, encrypted with AES-256-CBC under a password
 * derived from the licensed product. encode loads a PEM public key, encrypts the whole input in
 * one cipher call and writes Base64 text; decode reverses this with the matching encrypted private
 * key and rebuilds the same password. The "BC" provider must already be registered under that
 * name, since the PEM helpers look it up by name rather than using the provider field.
 */
package org.eclipse.passage.lic.bc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Base64;
import java.util.function.Supplier;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.eclipse.passage.lic.api.LicensedProduct;
import org.eclipse.passage.lic.api.LicensingException;
import org.eclipse.passage.lic.api.io.EncryptionAlgorithm;
import org.eclipse.passage.lic.internal.bc.i18n.BcMessages;

final class BcEc {

	/**
	 * Read afresh on each charify call, so the key password follows whatever product the supplier
	 * returns at that moment.
	 */
	private final Supplier<LicensedProduct> product;

	private final EncryptionAlgorithm algorithm;
	/**
	 * Curve parameters, used only to initialize the key pair generator.
	 */
	private final AlgorithmParameterSpec params;
	/**
	 * Cipher transformation used for both encryption and decryption, so a payload decodes only
	 * with a codec carrying the same value.
	 */
	private final String transformation;
	private final Provider provider;

	BcEc(Supplier<LicensedProduct> product, EncryptionAlgorithm algorithm, AlgorithmParameterSpec params,
			String transformation, Provider provider) {
		this.product = product;
		this.algorithm = algorithm;
		this.params = params;
		this.transformation = transformation;
		this.provider = provider;
	}

	/**
	 * The private key is written before the public one, so if the private write fails the public
	 * stream receives nothing. Both target streams end up closed, because closing the PEM writer
	 * closes them too.
	 */
	void generateKeys(OutputStream publicKey, OutputStream privateKey) throws LicensingException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm.name(), provider);
			// The curve parameters fix the key length here; an unknown curve name surfaces as
			// InvalidAlgorithmParameterException.
			generator.initialize(params);
			KeyPair pair = generator.generateKeyPair();
			persist(pair.getPrivate(), privateKey, "BcStreamCodec_create_keys_error_private");
			persist(pair.getPublic(), publicKey, "BcStreamCodec_create_keys_error_public");
		} catch (NoSuchAlgorithmException e) {
			throw new LicensingException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new LicensingException(e);
		}
	}

	private void persist(PrivateKey key, OutputStream target, String error) throws LicensingException {
		// The PKCS#8 envelope uses AES-256-CBC, a fresh SecureRandom for its random values, and
		// the product-derived password from charify.
		JceOpenSSLPKCS8EncryptorBuilder builder = new JceOpenSSLPKCS8EncryptorBuilder(NISTObjectIdentifiers.id_aes256_CBC);
		builder.setProvider("BC");
		builder.setRandom(new SecureRandom());
		builder.setPassword(charify());
		try (OutputStreamWriter streamWriter = new OutputStreamWriter(target);
				JcaPEMWriter pemWriter = new JcaPEMWriter(streamWriter);) {
			// The generator wraps the key in an encrypted PKCS#8 structure before it is written as
			// a PEM block.
			pemWriter.writeObject(new JcaPKCS8Generator(key, builder.build()));
		} catch (IOException e) {
			throw new LicensingException(BcMessages.getString(error), e);
		} catch (OperatorCreationException e) {
			throw new LicensingException(BcMessages.getString(error), e);
		}
	}

	private void persist(PublicKey key, OutputStream target, String error) throws LicensingException {
		try (OutputStreamWriter streamWriter = new OutputStreamWriter(target);
				JcaPEMWriter pem = new JcaPEMWriter(streamWriter);) {
			// The public key is written unencrypted, in the SubjectPublicKeyInfo form that
			// loadPublicKey expects back.
			pem.writeObject(key);
		} catch (IOException e) {
			throw new LicensingException(BcMessages.getString(error), e);
		}
	}

	void encode(InputStream input, OutputStream output, InputStream key) throws LicensingException {
		try {
			PublicKey pk = loadPublicKey(key);
			Cipher cipher = Cipher.getInstance(transformation, provider);
			cipher.init(Cipher.ENCRYPT_MODE, pk);
			// The whole input is read into memory and encrypted in one doFinal call, and the
			// Base64 output has no line breaks.
			byte[] encrypted = cipher.doFinal(input.readAllBytes());
			output.write(Base64.getEncoder().encode(encrypted));
		} catch (Exception e) {
			throw new LicensingException(e);
		}
	}

	private PublicKey loadPublicKey(InputStream key) throws LicensingException {
		// Only the first PEM object is examined; anything other than a public key, including the
		// null returned for an empty stream, is rejected with the format message.
		try (InputStreamReader reader = new InputStreamReader(key); PEMParser pem = new PEMParser(reader);) {
			Object object = pem.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
			PublicKey publicKey;
			if (object instanceof SubjectPublicKeyInfo) {
				publicKey = converter.getPublicKey((SubjectPublicKeyInfo) object);
			} else {
				throw new LicensingException(BcMessages.getString("BcEc_e_public_format")); //$NON-NLS-1$
			}
			return publicKey;
		} catch (IOException e) {
			throw new LicensingException(BcMessages.getString("BcEc_e_public_reading"), e); //$NON-NLS-1$
		}
	}

	void decode(InputStream input, OutputStream output, InputStream key) throws LicensingException {
		try {
			PrivateKey pk = loadPrivateKey(key);
			Cipher cipher = Cipher.getInstance(transformation, provider);
			cipher.init(Cipher.DECRYPT_MODE, pk);
			// decode64 strips whitespace first, so line-wrapped Base64 text still decodes.
			byte[] decryptedBytes = cipher.doFinal(decode64(input.readAllBytes()));
			output.write(decryptedBytes);
		} catch (LicensingException e) {
			throw e;
		} catch (Exception e) {
			throw new LicensingException(e);
		}
	}

	private PrivateKey loadPrivateKey(InputStream key) throws LicensingException {
		try (InputStreamReader reader = new InputStreamReader(key); PEMParser pem = new PEMParser(reader);) {
			Object object = pem.readObject();
			PrivateKey privateKey;
			// Only an encrypted PKCS#8 block is accepted; a plain private key block or an empty
			// stream falls through to the format error.
			if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
				PKCS8EncryptedPrivateKeyInfo encrypted = (PKCS8EncryptedPrivateKeyInfo) object;
				// The password must match the one persist used, so the product identifier and
				// version must be the same; a mismatch makes decryptPrivateKeyInfo fail, reported
				// with the decoding message.
				InputDecryptorProvider decryptor = new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider("BC")
						.build(charify());
				PrivateKeyInfo decrypted = encrypted.decryptPrivateKeyInfo(decryptor);
				JcaPEMKeyConverter converter = new JcaPEMKeyConverter().setProvider("BC");
				privateKey = converter.getPrivateKey(decrypted);
			} else {
				throw new LicensingException(BcMessages.getString("BcEc_e_private_format")); //$NON-NLS-1$
			}
			return privateKey;
		} catch (IOException e) {
			throw new LicensingException(BcMessages.getString("BcEc_e_private_reading"), e); //$NON-NLS-1$
		} catch (OperatorCreationException | PKCSException e) {
			throw new LicensingException(BcMessages.getString("BcEc_e_private_decoding"), e); //$NON-NLS-1$
		}
	}

	private byte[] decode64(byte[] all) {
		// For example, the 9 characters "AAAA\nAAAA" become the 8 characters "AAAAAAAA", which
		// decode to 6 bytes.
		String base64 = new String(all, StandardCharsets.UTF_8).replaceAll("\\s", "");
		return Base64.getDecoder().decode(base64);
	}

	private char[] charify() {
		// With identifier "p" and version "1.0" the password is "p_1.0". Both persist and
		// loadPrivateKey depend on this exact format, so changing it stops existing private keys
		// from being read.
		return (product.get().identifier() + "_" + product.get().version()).toCharArray();
	}

}
