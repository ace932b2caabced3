package com.drabenix.error.tlx;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the native query failed with the unknown error.
 */
public class QueryUnknownErrorException extends NativeQueryException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The native query failed with the unknown error [{0}].");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1243323374L;

	/**
	 * Constructs a QueryUnknownErrorException instance with the error code as arguments.
	 */
	public QueryUnknownErrorException(String errorCode) {
		super("tlx-native-query-00057", null, null);
		m_arguments = new java.lang.Object[] {errorCode};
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
