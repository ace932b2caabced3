package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the path alias is invalid.
 */
public class InvalidPathAliasException extends PathAliasInvalidPathException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The path alias [{0}] is invalid.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1711693606L;

	/** Constructor allows no arguments. */
	public InvalidPathAliasException() {
		super("server-path-alias-00002", null, null);
	}

	/**
	 * Constructs an InvalidPathAliasException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public InvalidPathAliasException(java.lang.Throwable throwable) {
		super("server-path-alias-00002", null, throwable);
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
	public void setArguments(String pathAlias) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(pathAlias);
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
