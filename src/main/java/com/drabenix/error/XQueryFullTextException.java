package com.drabenix.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Errors of the full-text functions. Each error is made by a factory method, which sets its code
 * and arguments.
 */
public class XQueryFullTextException extends TLException {

	/** The messages of each code. */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

	/** The arguments for creating the message. */
	private Object[] m_arguments;

	private static final long serialVersionUID = 1170255983L;

	static {
		LocaleMessages messages = new LocaleMessages("xq-fulltext-00001", true, true);
		m_codeMap.put("xq-fulltext-00001", messages);
		messages.addMessage("en_us", "The language [{0}] is not supported by full-text search, in the expression [{1}].");
	}

	/**
	 * @param language the language asked for
	 * @param expression the lexical form of the expression that asked for it
	 * @return the error for a language that full-text search does not know (code xq-fulltext-00001)
	 */
	public static XQueryFullTextException unknownLanguage(String language, String expression) {
		XQueryFullTextException exception = new XQueryFullTextException("xq-fulltext-00001", null);
		exception.m_arguments = new Object[] {language, expression};
		return exception;
	}

	public XQueryFullTextException(String errorCode, String message) {
		super(errorCode, message);
	}

	@Override
	public Object[] getArguments() {
		return m_arguments;
	}

	@Override
	public boolean isInternationalizable() {
		return m_codeMap.get(m_errorCode) == null || m_codeMap.get(m_errorCode).isInternationalizable();
	}

	@Override
	public boolean isUserFacing() {
		if (userFacingHasBeenDisabled())
			return false;
		return m_codeMap.get(m_errorCode) == null || m_codeMap.get(m_errorCode).isUserFacing();
	}

	/** The text of this error's code; a placeholder text names a code that has none. */
	@Override
	public String getUnformatedMessage(String locale) {
		if (m_codeMap.get(m_errorCode) == null)
			return "!!! No Message found for error code: " + m_errorCode + ".";
		return m_codeMap.get(m_errorCode).getMessage(locale);
	}
}
