package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the index kind is not supported by the collection.
 */
public class IndexingNotSupportedException extends IndexException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The index kind [{0}] is not supported by the collection [{1}].");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1161513363L;

	/**
	 * Constructs an IndexingNotSupportedException instance with the index kind and collection uri as arguments.
	 */
	public IndexingNotSupportedException(String indexKind, String collectionUri) {
		super("server-index-00004", null, null);
		m_arguments = new java.lang.Object[] {indexKind, collectionUri};
	}

	/**
	 * Retrieves the un-formated message from the locale map for the lang
	 * specified.
	 * 
	 * @return Unformated locale specific message for error.
	 */
	@Override
	public String getUnformatedMessage(String language) {
		return m_localeMap.get(language);
	}

	/**
	 * This exceptions message can be translated to another language.
	 * 
	 * @return boolean flag only
	 */
	public boolean isInternationalizable() {
		return true;
	}

	/**
	 * This exception is shown to users unless user facing has been disabled.
	 * 
	 * @return boolean flag only
	 */
	@Override
	public boolean isUserFacing() {
		return !super.userFacingHasBeenDisabled();
	}

	/**
	 * Get the arguments used in formatting this error message.
	 */
	@Override
	public java.lang.Object[] getArguments() {
		return m_arguments;
	}
}
