package com.drabenix.error.tlx;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the collection cannot be dropped because the data source is read-only.
 */
public class DropReadOnlyCollectionException extends CollectionDeleteException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The collection [{0}] cannot be dropped because the data source [{1}] is read-only.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 533717058L;

	/**
	 * Constructs a DropReadOnlyCollectionException instance with the collection name and data source name as arguments.
	 */
	public DropReadOnlyCollectionException(String collectionName, String dataSourceName) {
		super("tlx-collection-00006", null, null);
		m_arguments = new java.lang.Object[] {collectionName, dataSourceName};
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
