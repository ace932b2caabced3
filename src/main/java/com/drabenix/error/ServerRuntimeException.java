package com.drabenix.error;

/**
 * The unchecked counterpart of {@link ServerException}, with the same code and message
 * machinery, for failures raised where no checked error can be declared.
 */
public class ServerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1475219380L;

	protected String m_errorCode;

	private String m_externalCode;

	private Object[] m_arguments;

	public ServerRuntimeException(String code, String externalCode) {
		m_errorCode = code;
		m_externalCode = externalCode;
	}

	public ServerRuntimeException(String code, String externalCode, Throwable cause) {
		super(cause);
		m_errorCode = code;
		m_externalCode = externalCode;
	}

	public String getCode() {
		return m_errorCode;
	}

	public String getExternalCode() {
		return m_externalCode;
	}

	/** Formatted as {@link TLException#getMessage()}: the text, else the external code, else the cause's message. */
	@Override
	public String getMessage() {
		return LocaleMessages.message(getUnformatedMessage("en_us"), getArguments(), m_externalCode, getCause(), m_errorCode);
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
}
