package org.eclipse.passage.lic.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Random;

import org.eclipse.passage.lic.api.LicensedProduct;
import org.eclipse.passage.lic.api.LicensingException;
import org.eclipse.passage.lic.api.io.DigestExpectation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

final class NativeRsaStreamCodecTest {

	record Product(String identifier, String version) implements LicensedProduct {
	}

	record Digest(boolean expected, byte[] value) implements DigestExpectation {
	}

	private static final NativeRsaStreamCodec codec = new NativeRsaStreamCodec(() -> new Product("anvil", "1.2.0")); //$NON-NLS-1$ //$NON-NLS-2$
	private static final byte[] input = new byte[1000];
	private static byte[] publicKey;
	private static byte[] privateKey;

	@BeforeAll
	static void createKeyPair() throws LicensingException {
		new Random(7).nextBytes(input);
		ByteArrayOutputStream publicOut = new ByteArrayOutputStream();
		ByteArrayOutputStream privateOut = new ByteArrayOutputStream();
		codec.createKeyPair(publicOut, privateOut, "user", "pass"); //$NON-NLS-1$ //$NON-NLS-2$
		publicKey = publicOut.toByteArray();
		privateKey = privateOut.toByteArray();
	}

	@Test
	void createKeyPairWritesBase64X509AndPkcs8Keys() throws Exception {
		KeyFactory factory = KeyFactory.getInstance("RSA"); //$NON-NLS-1$
		var open = (RSAPublicKey) factory.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
		var secret = (RSAPrivateKey) factory
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
		assertEquals(2048, open.getModulus().bitLength());
		assertEquals(open.getModulus(), secret.getModulus());
	}

	@Test
	void encodeWritesOneBlockPerChunk() throws LicensingException {
		// 1000 bytes are six chunks of at most 190 bytes, each a 256-byte block
		assertEquals(6 * 256, encode().length);
	}

	@Test
	void decodeGivesBackTheInput() throws LicensingException {
		assertArrayEquals(input, decode(new Digest(false, null)));
		assertArrayEquals(input, decode(new Digest(true, new NativeDigest(privateKey).get())));
	}

	@Test
	void decodeRejectsKeyOfAnotherDigest() {
		LicensingException error = assertThrows(LicensingException.class,
				() -> decode(new Digest(true, new NativeDigest(publicKey).get())));
		assertTrue(error.getMessage().contains("anvil"), error.getMessage()); //$NON-NLS-1$
	}

	@Test
	void nullArgumentIsNamed() {
		NullPointerException error = assertThrows(NullPointerException.class,
				() -> codec.decode(new ByteArrayInputStream(input), new ByteArrayOutputStream(),
						new ByteArrayInputStream(privateKey), null));
		assertEquals("NativeRsaStreamCodec::decode::digest", error.getMessage()); //$NON-NLS-1$
	}

	private byte[] encode() throws LicensingException {
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		codec.encode(new ByteArrayInputStream(input), encoded, new ByteArrayInputStream(publicKey), "user", "pass"); //$NON-NLS-1$ //$NON-NLS-2$
		return encoded.toByteArray();
	}

	private byte[] decode(DigestExpectation digest) throws LicensingException {
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		codec.decode(new ByteArrayInputStream(encode()), decoded, new ByteArrayInputStream(privateKey), digest);
		return decoded.toByteArray();
	}

}
