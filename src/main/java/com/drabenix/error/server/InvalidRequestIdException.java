package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the request id is invalid.
 */
public class InvalidRequestIdException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The request id [{0}] is invalid.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 2127216386L;

	/**
	 * Constructs an InvalidRequestIdException instance with the request id as arguments.
	 */
	public InvalidRequestIdException(String requestId) {
		super("server-general-00048", null, null);
		m_arguments = new java.lang.Object[] {requestId};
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
