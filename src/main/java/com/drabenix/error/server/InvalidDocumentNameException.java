package com.drabenix.error.server;

import java.util.HashMap;
import java.util.Map;

/**
 * Thrown when a document name contains a character that is not allowed.
 */
public class InvalidDocumentNameException extends NameCreationException {
	private static final Map<String, String> m_localeMap = new HashMap<String, String>();
	static {
		m_localeMap.put("en_us", "The document name [{0}] is invalid: it contains [{1}].");
	}

	private java.lang.Object[] m_arguments;
	private static final long serialVersionUID = 328172129L;

	/**
	 * Constructs an InvalidDocumentNameException instance with the document name and character as arguments.
	 */
	public InvalidDocumentNameException(String documentName, String character) {
		super("server-names-00026", null, null);
		m_arguments = new java.lang.Object[] {documentName, character};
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
