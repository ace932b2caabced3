package com.drabenix.error;

import java.util.HashMap;
import java.util.Map;

/**
 * Errors of an XQuery update that cannot be applied to its target. Each error is made by a
 * factory method, which sets its code and arguments.
 */
public class XQueryUpdateException extends TLException {

	/** The messages of each code. */
	private static final Map<String, LocaleMessages> m_codeMap = new HashMap<String, LocaleMessages>();

	/** The arguments for creating the message. */
	private Object[] m_arguments;

	private static final long serialVersionUID = 1524003171L;

	static {
		LocaleMessages messages;

		messages = new LocaleMessages("xq-update-00001", true, true);
		m_codeMap.put("xq-update-00001", messages);
		messages.addMessage("en_us", "The target of the update is not a node that can be updated: [{0}].");

		messages = new LocaleMessages("xq-update-00002", true, true);
		m_codeMap.put("xq-update-00002", messages);
		messages.addMessage("en_us",
			"The attribute [{0}] is already present on the element [{1}] of the document [{2}].");
	}

	/**
	 * @param targetKind the kind or type of the rejected target
	 * @return the error for an update target that cannot be updated (code xq-update-00001)
	 */
	public static XQueryUpdateException updateTargetInvalid(String targetKind) {
		XQueryUpdateException exception = new XQueryUpdateException("xq-update-00001", null);
		exception.m_arguments = new Object[] {targetKind};
		return exception;
	}

	/**
	 * @return the error for an inserted attribute that the element already has (code xq-update-00002)
	 */
	public static XQueryUpdateException updateAttributeAlreadyPresent(String attributeName, String elementName,
			String documentId) {
		XQueryUpdateException exception = new XQueryUpdateException("xq-update-00002", null);
		exception.m_arguments = new Object[] {attributeName, elementName, documentId};
		return exception;
	}

	public XQueryUpdateException(String errorCode, String message) {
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
