package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the collection descriptor could not be processed.
 * It is also the base of the more specific errors of its kind.
 */
public class CollectionDescriptorException extends CollectionException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The collection descriptor could not be processed.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1877883339L;

	/**
	 * Constructs a CollectionDescriptorException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public CollectionDescriptorException(java.lang.Throwable throwable) {
		super("server-collection-00010", null, throwable);
	}

	/**
	 * Constructor allows setting of error code and messages, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionDescriptorException(String errorCodeSet, String messageSet) {
		super(errorCodeSet, messageSet);
	}

	/**
	 * Constructor allows setting of error code and messages and the cause, e.g. to re-throw
	 * another error with its code.
	 */
	public CollectionDescriptorException(String errorCodeSet, String messageSet, Throwable causeSet) {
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
