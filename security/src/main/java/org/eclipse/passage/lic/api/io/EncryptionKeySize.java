package org.eclipse.passage.lic.api.io;

/**
 * Size of the keys to create.
 */
public interface EncryptionKeySize {

	/**
	 * @return the size in bits, for example 2048
	 */
	int size();

	/**
	 * {@link EncryptionKeySize} of the given number of bits.
	 */
	public static final class Of implements EncryptionKeySize {

		private final int size;

		public Of(int size) {
			this.size = size;
		}

		@Override
		public int size() {
			return size;
		}

	}

}
