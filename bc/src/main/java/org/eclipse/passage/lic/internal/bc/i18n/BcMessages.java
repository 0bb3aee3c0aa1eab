package org.eclipse.passage.lic.internal.bc.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class BcMessages {

	private static final String BUNDLE_NAME = "org.eclipse.passage.lic.internal.bc.i18n.BcMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private BcMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
