package org.eclipse.passage.lic.internal.security.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class SecurityMessages {

	private static final String BUNDLE_NAME = "org.eclipse.passage.lic.internal.security.i18n.SecurityMessages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private SecurityMessages() {
	}

	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}

}
