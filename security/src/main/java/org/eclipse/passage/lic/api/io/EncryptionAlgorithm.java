package org.eclipse.passage.lic.api.io;

/**
 * Names the algorithm that keys are created for, as the JCA looks it up.
 */
public interface EncryptionAlgorithm {

	/**
	 * @return the JCA name of the algorithm, for example "RSA"
	 */
	String name();

	/**
	 * {@link EncryptionAlgorithm} of the given name.
	 */
	public static final class Of implements EncryptionAlgorithm {

		private final String name;

		public Of(String name) {
			this.name = name;
		}

		@Override
		public String name() {
			return name;
		}

	}

	/**
	 * The RSA {@link EncryptionAlgorithm}.
	 */
	public static final class RSA implements EncryptionAlgorithm {

		@Override
		public String name() {
			return "RSA"; //$NON-NLS-1$
		}

	}

}
