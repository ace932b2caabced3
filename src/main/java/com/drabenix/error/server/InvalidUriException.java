package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the URI is invalid.
 */
public class InvalidUriException extends EntryIdException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The URI [{0}] is invalid.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1544598416L;

	/** Constructor allows no arguments. */
	public InvalidUriException() {
		super("server-entry-id-00010", null, null);
	}

	/**
	 * Constructs an InvalidUriException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public InvalidUriException(java.lang.Throwable throwable) {
		super("server-entry-id-00010", null, throwable);
	}

	/**
	 * Constructs an InvalidUriException instance with the uri as arguments.
	 */
	public InvalidUriException(String uri) {
		super("server-entry-id-00010", null, null);
		m_arguments = new java.lang.Object[] {uri};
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
	public void setArguments(String uri) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(uri);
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
