package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the collection already exists in the database.
 */
public class CollectionAlreadyExistsException extends CollectionException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The collection [{0}] already exists in the database [{1}].");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 216560104L;

	/** Constructor allows no arguments. */
	public CollectionAlreadyExistsException() {
		super("server-collection-00002", null, null);
	}

	/**
	 * Constructs a CollectionAlreadyExistsException instance with the collection name and database name as arguments.
	 */
	public CollectionAlreadyExistsException(String collectionName, String databaseName) {
		super("server-collection-00002", null, null);
		m_arguments = new java.lang.Object[] {collectionName, databaseName};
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
	 * Set the arguments used in formatting this error message.
	 */
	public void setArguments(String collectionName, String databaseName) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(collectionName);
		argList.add(databaseName);
		m_arguments = argList.toArray();
	}

	/**
	 * Get the arguments used in formatting this error message.
	 */
	@Override
	public java.lang.Object[] getArguments() {
		return m_arguments;
	}
}
