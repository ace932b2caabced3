package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when the data source of the collection could not be instantiated.
 */
public class DatasourceInstantiationFailureException extends CollectionException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The data source of the collection could not be instantiated.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 1701303365L;

	/**
	 * Constructs a DatasourceInstantiationFailureException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public DatasourceInstantiationFailureException(java.lang.Throwable throwable) {
		super("server-collection-00048", null, throwable);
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
	 * A failure is recoverable when the datasource could not be reached or opened (a checked
	 * failure); the collection then goes on without it and retries the association later. A
	 * runtime exception or error from the datasource is a fault and is not recoverable.
	 */
	public boolean isRecoverable() {
		return !(getCause() instanceof RuntimeException || getCause() instanceof Error);
	}

	/**
	 * Get the arguments used in formatting this error message.
	 */
	@Override
	public java.lang.Object[] getArguments() {
		return m_arguments;
	}
}
