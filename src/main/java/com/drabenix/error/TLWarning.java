package com.drabenix.error;

/**
 * The root of the warnings: coded, formatted messages that are logged or added to a request's
 * status (level 4) but never thrown. Subclasses supply the text and arguments as the errors do.
 */
public class TLWarning implements TLMessageEnabled {

	protected String m_errorCode;

	private final String m_externalCode;

	/** The error this warning reports, if any. */
	private final TLException m_exception;

	private Object[] m_arguments;

	public TLWarning(String code, String externalCode) {
		this(code, externalCode, null);
	}

	public TLWarning(String code, String externalCode, TLException exception) {
		m_errorCode = code;
		m_externalCode = externalCode;
		m_exception = exception;
	}

	public String getCode() {
		return m_errorCode;
	}

	public String getExternalCode() {
		return m_externalCode;
	}

	/** The text for "en_us" with the arguments filled in, else the external code, else the reported error's message. */
	public String getMessage() {
		Object[] arguments = getArguments();
		return LocaleMessages.message(getUnformatedMessage("en_us"), arguments != null ? arguments : m_arguments,
				m_externalCode, m_exception, m_errorCode);
	}

	public String getUnformatedMessage(String language) {
		return null;
	}

	public Object[] getArguments() {
		return m_arguments;
	}

	public void setArguments(Object... arguments) {
		m_arguments = arguments;
	}

	public boolean isInternationalizable() {
		return true;
	}

	public boolean isUserFacing() {
		return !userFacingHasBeenDisabled();
	}

	/** Warnings are never wrapped, so they are always user facing. */
	protected boolean userFacingHasBeenDisabled() {
		return false;
	}

	public boolean isThrowable() {
		return false;
	}

	/** The error this warning reports, or null. */
	public TLException getTLException() {
		return m_exception;
	}
}
