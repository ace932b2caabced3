package com.drabenix.util.locale;

import java.util.ResourceBundle;

/**
 * The server's texts for the default locale, from the bundle
 * com/drabenix/util/locale/ServerMessages.properties.
 */
public final class ResourceBundleFacade {

	private static final String BUNDLE = "com.drabenix.util.locale.ServerMessages";

	private static ResourceBundleFacade m_instance;

	private final ResourceBundle m_bundle;

	private ResourceBundleFacade() {
		m_bundle = ResourceBundle.getBundle(BUNDLE);
	}

	public static synchronized ResourceBundleFacade getInstance() {
		if (m_instance == null) {
			m_instance = new ResourceBundleFacade();
		}
		return m_instance;
	}

	/** The text under the key; a key the bundle lacks raises MissingResourceException. */
	public String getValue(String key) {
		return m_bundle.getString(key);
	}
}
