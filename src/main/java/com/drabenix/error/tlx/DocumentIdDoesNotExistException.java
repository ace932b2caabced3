package com.drabenix.error.tlx;

import com.drabenix.error.ServerException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Thrown when the document does not exist.
 */
public class DocumentIdDoesNotExistException extends ServerException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The document [{0}] does not exist.");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 992624323L;

	/** Constructor allows no arguments. */
	public DocumentIdDoesNotExistException() {
		super("tlx-general-00007", null, null);
	}

	/**
	 * Constructs a DocumentIdDoesNotExistException instance with the specified wrapItem.
	 * @param throwable The underlying Throwable that caused this
	 * exception to be thrown.
	 */
	public DocumentIdDoesNotExistException(java.lang.Throwable throwable) {
		super("tlx-general-00007", null, throwable);
	}

	/**
	 * Constructs a DocumentIdDoesNotExistException instance with the document id as arguments.
	 */
	public DocumentIdDoesNotExistException(String documentId) {
		super("tlx-general-00007", null, null);
		m_arguments = new java.lang.Object[] {documentId};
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
	public void setArguments(String documentId) {
		List<Object> argList = new ArrayList<Object>();
		argList.add(documentId);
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
