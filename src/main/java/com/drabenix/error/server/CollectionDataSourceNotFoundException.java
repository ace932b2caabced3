package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the data source of the collection was not found.
 */
public class CollectionDataSourceNotFoundException extends DataSourceException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The data source of the collection [{0}] was not found.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 776877244L;

	/**
	 * Constructs a CollectionDataSourceNotFoundException instance with the collection id as arguments.
	 */
	public CollectionDataSourceNotFoundException(String collectionId) {
		super("server-data-source-00004", null, null);
		m_arguments = new java.lang.Object[] {collectionId};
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
