package com.drabenix.error.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the validation document could not be retrieved.
 */
public class ValidationDocumentRetrievalException extends DataSourceFileOpenException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The validation document could not be retrieved: [{0}]");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 224407626L;

	/** Constructor allows no arguments. */
	public ValidationDocumentRetrievalException() {
		super("server-data-source-00034", null, null);
	}

	/**
	 * Constructs a ValidationDocumentRetrievalException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public ValidationDocumentRetrievalException(java.lang.Throwable throwable) {
		super("server-data-source-00034", null, throwable);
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
	public void setArguments(String reason) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(reason);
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
