package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the data source of the collection failed.
 * It is also the base of the more specific errors of its kind.
 */
public class CollectionDataSourceException extends CollectionException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The data source of the collection failed.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 938608512L;

	/**
	 * Constructs a CollectionDataSourceException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public CollectionDataSourceException(java.lang.Throwable throwable) {
		super("server-collection-00005", null, throwable);
	}

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionDataSourceException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionDataSourceException(String errorCodeSet, String messageSet, Throwable causeSet) {
		super(errorCodeSet, messageSet, causeSet);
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
