package org.eclipse.passage.lic.bc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Random;
import java.util.function.Supplier;

import org.eclipse.passage.lic.api.LicensedProduct;
import org.eclipse.passage.lic.api.LicensingException;
import org.eclipse.passage.lic.api.io.DigestExpectation;
import org.eclipse.passage.lic.internal.bc.i18n.BcMessages;
import org.eclipse.passage.lic.security.NativeDigest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

final class BcStreamCodecsTest {

	record Product(String identifier, String version) implements LicensedProduct {
	}

	record Digest(boolean expected, byte[] value) implements DigestExpectation {
	}

	private static final Supplier<LicensedProduct> product = () -> new Product("anvil", "1.2.0");
	private final byte[] input = new byte[1000];
	private final ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
	private final ByteArrayOutputStream privateKey = new ByteArrayOutputStream();

	BcStreamCodecsTest() {
		new Random(7).nextBytes(input);
	}

	@Test
	void rsaGivesBackTheInputAndChecksTheDigest() throws LicensingException {
		BcRsa2kStreamCodec codec = new BcRsa2kStreamCodec(product);
		codec.createKeyPair(publicKey, privateKey, "user", "pass");
		ByteArrayOutputStream encoded = new ByteArrayOutputStream();
		codec.encode(new ByteArrayInputStream(input), encoded, new ByteArrayInputStream(publicKey.toByteArray()),
				"user", "pass");
		assertEquals(6 * 256, encoded.size());
		byte[] digest = new NativeDigest(privateKey.toByteArray()).get();
		ByteArrayOutputStream decoded = new ByteArrayOutputStream();
		codec.decode(new ByteArrayInputStream(encoded.toByteArray()), decoded,
				new ByteArrayInputStream(privateKey.toByteArray()), new Digest(true, digest));
		assertArrayEquals(input, decoded.toByteArray());
		LicensingException error = assertThrows(LicensingException.class,
				() -> codec.decode(new ByteArrayInputStream(encoded.toByteArray()), new ByteArrayOutputStream(),
						new ByteArrayInputStream(privateKey.toByteArray()), new Digest(true, new byte[32])));
		assertTrue(error.getMessage().contains("anvil"), error.getMessage());
	}

	@ParameterizedTest
	@ValueSource(strings = { "brainpoolP512r1", "secp521r1" })
	void eciesWritesPemKeysAndGivesBackTheInput(String curve) throws LicensingException {
		Ecies codec = new Ecies("secp521r1".equals(curve) //
				? new BcEciesP521StreamCodec(product)
				: new BcEcies512StreamCodec(product));
		codec.createKeyPair(publicKey, privateKey);
		assertTrue(publicKey.toString(StandardCharsets.US_ASCII).startsWith("-----BEGIN PUBLIC KEY-----"));
		assertTrue(privateKey.toString(StandardCharsets.US_ASCII).startsWith("-----BEGIN ENCRYPTED PRIVATE KEY-----"));
		byte[] encoded = codec.encode(input, publicKey.toByteArray());
		Base64.getDecoder().decode(encoded);
		assertArrayEquals(input, codec.decode(encoded, privateKey.toByteArray()));
	}

	@Test
	void eciesRejectsKeyOfAnotherProductAndPublicKeyAsPrivate() throws LicensingException {
		Ecies codec = new Ecies(new BcEcies512StreamCodec(product));
		codec.createKeyPair(publicKey, privateKey);
		byte[] encoded = codec.encode(input, publicKey.toByteArray());
		Ecies other = new Ecies(new BcEcies512StreamCodec(() -> new Product("anvil", "1.3.0")));
		LicensingException decrypting = assertThrows(LicensingException.class,
				() -> other.decode(encoded, privateKey.toByteArray()));
		assertEquals(BcMessages.getString("BcEc_e_private_decoding"), decrypting.getMessage());
		LicensingException format = assertThrows(LicensingException.class,
				() -> codec.decode(encoded, publicKey.toByteArray()));
		assertEquals(BcMessages.getString("BcEc_e_private_format"), format.getMessage());
	}

	/**
	 * Runs the two ECIES codecs, which have no common type but StreamCodec, through the same calls.
	 */
	private record Ecies(Object codec) {

		void createKeyPair(ByteArrayOutputStream publicKey, ByteArrayOutputStream privateKey)
				throws LicensingException {
			if (codec instanceof BcEcies512StreamCodec brainpool) {
				brainpool.createKeyPair(publicKey, privateKey, "user", "pass");
			} else {
				((BcEciesP521StreamCodec) codec).createKeyPair(publicKey, privateKey, "user", "pass");
			}
		}

		byte[] encode(byte[] input, byte[] key) throws LicensingException {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			if (codec instanceof BcEcies512StreamCodec brainpool) {
				brainpool.encode(new ByteArrayInputStream(input), output, new ByteArrayInputStream(key), "user", "pass");
			} else {
				((BcEciesP521StreamCodec) codec).encode(new ByteArrayInputStream(input), output,
						new ByteArrayInputStream(key), "user", "pass");
			}
			return output.toByteArray();
		}

		byte[] decode(byte[] input, byte[] key) throws LicensingException {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Digest none = new Digest(false, null);
			if (codec instanceof BcEcies512StreamCodec brainpool) {
				brainpool.decode(new ByteArrayInputStream(input), output, new ByteArrayInputStream(key), none);
			} else {
				((BcEciesP521StreamCodec) codec).decode(new ByteArrayInputStream(input), output,
						new ByteArrayInputStream(key), none);
			}
			return output.toByteArray();
		}
	}
}
