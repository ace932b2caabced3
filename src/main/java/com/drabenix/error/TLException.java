package com.drabenix.error;

/**
 * The root of the server's checked errors. An error carries a code, which is what clients see
 * (e.g. "server-in-memory-00002"), and an English text with [{0}]-style placeholders that
 * {@link #getMessage()} fills from the error's arguments. Subclasses supply the text and the
 * arguments by overriding {@link #getUnformatedMessage(String)} and {@link #getArguments()}.
 * <p>
 * Wrapping another TLException (directly or inside a {@link TLIOException}) keeps the wrapped
 * error's code and message; any other throwable gets {@link #GENERAL_ERROR_CODE}.
 */
public class TLException extends Exception implements TLMessageEnabled {

	/** The code of an error with no code of its own: one wrapping a non-server throwable. */
	public static final String GENERAL_ERROR_CODE = "tl-general-00000";

	private static final long serialVersionUID = 1848305210L;

	protected String m_errorCode;

	private String m_externalCode;

	/** Arguments set through the general setArguments, used when a subclass keeps none. */
	private Object[] m_arguments;

	/** Set once another error wraps this one and reports it in its place. */
	private boolean m_userFacingDisabled;

	public TLException() {
		m_errorCode = GENERAL_ERROR_CODE;
	}

	/**
	 * Wraps a throwable. A wrapped TLException passes on its code and external code, so the
	 * client sees the original error.
	 */
	public TLException(Throwable cause) {
		this(null, null, cause);
	}

	/**
	 * @param code the error code
	 * @param externalCode a code or text from outside the server (e.g. a native error), or null;
	 *            it serves as the message of an error that has no text of its own
	 */
	public TLException(String code, String externalCode) {
		m_errorCode = code;
		m_externalCode = externalCode;
	}

	/**
	 * A null code is taken, with the external code, from the wrapped TLException if there is one;
	 * the wrapped error stops being user facing, as this one reports it.
	 */
	public TLException(String code, String externalCode, Throwable cause) {
		super(cause);
		TLException wrapped = wrapped(cause);
		m_errorCode = code;
		m_externalCode = externalCode;
		if (wrapped != null) {
			wrapped.m_userFacingDisabled = true;
			if (code == null) {
				m_errorCode = wrapped.getCode();
				m_externalCode = wrapped.getExternalCode();
			}
		}
		if (m_errorCode == null)
			m_errorCode = GENERAL_ERROR_CODE;
	}

	/** The TLException a throwable is or carries, or null. */
	private static TLException wrapped(Throwable cause) {
		if (cause instanceof TLIOException)
			return ((TLIOException) cause).getTLException();
		return cause instanceof TLException ? (TLException) cause : null;
	}

	public String getCode() {
		return m_errorCode;
	}

	public String getExternalCode() {
		return m_externalCode;
	}

	/**
	 * The text of {@link #getUnformatedMessage(String)} for "en_us" with the arguments filled in.
	 * An error that carries a wrapped error's code shows the wrapped error's message. Without a
	 * text the external code, else the cause's message, else the code is returned.
	 */
	@Override
	public String getMessage() {
		Throwable cause = getCause();
		TLException wrapped = wrapped(cause);
		if (wrapped != null && wrapped != this && m_errorCode != null && m_errorCode.equals(wrapped.getCode()))
			return wrapped.getMessage();
		Object[] arguments = getArguments();
		return LocaleMessages.message(getUnformatedMessage("en_us"), arguments != null ? arguments : m_arguments,
				m_externalCode, cause, m_errorCode);
	}

	/** The text for the language with its placeholders unfilled; null when there is none. */
	public String getUnformatedMessage(String language) {
		return null;
	}

	/** The arguments that fill the placeholders of the text; null until set. */
	public Object[] getArguments() {
		return m_arguments;
	}

	/** Sets the arguments through a variable typed as a base class; subclasses add typed forms. */
	public void setArguments(Object... arguments) {
		m_arguments = arguments;
	}

	public boolean isInternationalizable() {
		return true;
	}

	public boolean isUserFacing() {
		return !userFacingHasBeenDisabled();
	}

	/** True once another error has wrapped this one, unless it was promoted since. */
	protected boolean userFacingHasBeenDisabled() {
		return m_userFacingDisabled;
	}

	/** Makes this error user facing again, e.g. before it is rethrown on its own. */
	public void promote() {
		m_userFacingDisabled = false;
	}

	public boolean isThrowable() {
		return true;
	}

	public TLException getTLException() {
		return this;
	}
}
