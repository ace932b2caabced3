package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the cache entry could not be created.
 */
public class CacheCreateErrorException extends CacheErrorException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The cache entry could not be created.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 141950834L;

	/**
	 * Constructs a CacheCreateErrorException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public CacheCreateErrorException(java.lang.Throwable throwable) {
		super("server-cache-00001", null, throwable);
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
