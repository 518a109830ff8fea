package com.telletix.informationservice.providers.metadata;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized text of metadata values, from the resource bundle
 * com/telletix/informationservice/providers/metadata/I18N.properties.
 */
public final class I18N {

	private static final String BundleName = "com.telletix.informationservice.providers.metadata.I18N";

	private I18N() {
	}

	/**
	 * @return the text of the key, or null when the key or the bundle is missing
	 */
	public static String getString(String key) {
		if (key == null)
			return null;
		try {
			return ResourceBundle.getBundle(BundleName).getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
