package security.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.passage.lic.api.LicensedProduct;
import org.eclipse.passage.lic.api.LicensingException;
import org.eclipse.passage.lic.api.io.DigestExpectation;
import org.eclipse.passage.lic.bc.BcEcies512StreamCodec;
import org.eclipse.passage.lic.bc.BcEciesP521StreamCodec;
import org.eclipse.passage.lic.bc.BcRsa2kStreamCodec;
import org.eclipse.passage.lic.security.NativeDigest;
import org.eclipse.passage.lic.security.NativeRsaStreamCodec;
import org.eclipse.passage.lic.users.model.util.UsersResourceFactoryImpl;

/**
 * Runs every codec of the library over one input file, then stores the product
 * in a users resource and reads it back.
 * <p>
 * Arguments: input file, output folder, product identifier, product version.
 */
public final class CodecExample {

	/**
	 * The caller's part: the product the codecs work for.
	 */
	record Product(String identifier, String version) implements LicensedProduct {
	}

	record Digest(boolean expected, byte[] value) implements DigestExpectation {
	}

	interface KeyPairCreation {
		void create(OutputStream publicKey, OutputStream privateKey, String username, String password)
				throws LicensingException;
	}

	interface Encoding {
		void encode(InputStream input, OutputStream output, InputStream key, String username, String password)
				throws LicensingException;
	}

	interface Decoding {
		void decode(InputStream input, OutputStream output, InputStream key, DigestExpectation digest)
				throws LicensingException;
	}

	/**
	 * The calls that the four codecs share, though no type of theirs declares them.
	 */
	record Codec(String name, Object codec, KeyPairCreation keys, Encoding encoding, Decoding decoding) {
	}

	public static void main(String[] args) throws IOException, LicensingException {
		Path input = Path.of(args[0]);
		Path folder = Files.createDirectories(Path.of(args[1]));
		Supplier<LicensedProduct> product = () -> new Product(args[2], args[3]);
		var nativeRsa = new NativeRsaStreamCodec(product);
		var bcRsa = new BcRsa2kStreamCodec(product);
		var brainpool = new BcEcies512StreamCodec(product);
		var secp521 = new BcEciesP521StreamCodec(product);
		List<Codec> codecs = List.of( //
				new Codec("native_rsa", nativeRsa, nativeRsa::createKeyPair, nativeRsa::encode, nativeRsa::decode), //
				new Codec("bc_rsa", bcRsa, bcRsa::createKeyPair, bcRsa::encode, bcRsa::decode), //
				new Codec("bc_ecies512", brainpool, brainpool::createKeyPair, brainpool::encode, brainpool::decode), //
				new Codec("bc_eciesp521", secp521, secp521::createKeyPair, secp521::encode, secp521::decode));
		String username = System.getProperty("user.name"); //$NON-NLS-1$
		for (Codec codec : codecs) {
			Path publicKey = folder.resolve(codec.name() + ".pub"); //$NON-NLS-1$
			Path privateKey = folder.resolve(codec.name() + ".key"); //$NON-NLS-1$
			Path encoded = folder.resolve(codec.name() + ".encoded"); //$NON-NLS-1$
			Path decoded = folder.resolve(codec.name() + ".decoded"); //$NON-NLS-1$
			codec.keys().create(Files.newOutputStream(publicKey), Files.newOutputStream(privateKey), username, ""); //$NON-NLS-1$
			try (InputStream in = Files.newInputStream(input);
					OutputStream out = Files.newOutputStream(encoded);
					InputStream key = Files.newInputStream(publicKey)) {
				codec.encoding().encode(in, out, key, username, ""); //$NON-NLS-1$
			}
			Digest digest = new Digest(true, new NativeDigest(Files.readAllBytes(privateKey)).get());
			try (InputStream in = Files.newInputStream(encoded);
					OutputStream out = Files.newOutputStream(decoded);
					InputStream key = Files.newInputStream(privateKey)) {
				codec.decoding().decode(in, out, key, digest);
			}
			boolean same = Arrays.equals(Files.readAllBytes(input), Files.readAllBytes(decoded));
			System.out.println(codec.codec() + ": decoded " + (same ? "equals" : "differs from") + " the input"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}

		URI users = URI.createFileURI(folder.resolve("users.xmi").toAbsolutePath().toString()); //$NON-NLS-1$
		EAnnotation annotation = EcoreFactory.eINSTANCE.createEAnnotation();
		annotation.setSource(args[2]);
		annotation.getDetails().put("version", args[3]); //$NON-NLS-1$
		Resource saved = new UsersResourceFactoryImpl().createResource(users);
		saved.getContents().add(annotation);
		saved.save(null);
		Resource loaded = new UsersResourceFactoryImpl().createResource(users);
		loaded.load(null);
		EAnnotation read = (EAnnotation) loaded.getContents().get(0);
		System.out.println(users.toFileString() + ": " + read.getSource() + " " + read.getDetails().get("version")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

}
