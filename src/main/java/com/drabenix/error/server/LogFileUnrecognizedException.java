package com.drabenix.error.server;

import com.drabenix.error.ServerException;
import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the log file is not recognized.
 */
public class LogFileUnrecognizedException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The log file [{0}] is not recognized.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1741192021L;

	/**
	 * Constructs a LogFileUnrecognizedException instance with the log name as arguments.
	 */
	public LogFileUnrecognizedException(String logName) {
		super("server-general-00056", null, null);
		m_arguments = new java.lang.Object[] {logName};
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
