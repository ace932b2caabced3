package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the data source of the collection could not be opened.
 */
public class CollectionAssociationDataSourceOpenException extends DataSourceFileOpenException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The data source of the collection could not be opened.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1324316818L;

	/**
	 * Constructs a CollectionAssociationDataSourceOpenException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public CollectionAssociationDataSourceOpenException(java.lang.Throwable throwable) {
		super("server-data-source-00002", null, throwable);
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
