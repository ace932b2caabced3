package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the collection does not exist.
 */
public class CollectionDoesNotExistException extends CollectionException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The collection [{0}] does not exist.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1125668336L;

	/** Constructor allows no arguments. */
	public CollectionDoesNotExistException() {
		super("server-collection-00022", null, null);
	}

	/**
	 * Constructs a CollectionDoesNotExistException instance with the collection uri as arguments.
	 */
	public CollectionDoesNotExistException(String collectionUri) {
		super("server-collection-00022", null, null);
		m_arguments = new java.lang.Object[] {collectionUri};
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
	public void setArguments(String collectionUri) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(collectionUri);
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
