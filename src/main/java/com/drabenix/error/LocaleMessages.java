package com.drabenix.error;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The texts of one error code, keyed by language tag ("en_us"), with the code's
 * internationalizable and user-facing flags. Used by the error classes that carry several codes.
 */
public class LocaleMessages {

	private final String m_code;
	private final boolean m_internationalizable;
	private final boolean m_userFacing;
	private final Map<String, String> m_messages = new HashMap<String, String>();

	public LocaleMessages(String code, boolean internationalizable, boolean userFacing) {
		m_code = code;
		m_internationalizable = internationalizable;
		m_userFacing = userFacing;
	}

	/** Registers the text for a language; texts use [{0}]-style placeholders. */
	public void addMessage(String language, String text) {
		m_messages.put(language, text);
	}

	/** The text for the language, or null when none is registered. */
	public String getMessage(String language) {
		return m_messages.get(language);
	}

	public String getCode() {
		return m_code;
	}

	public boolean isInternationalizable() {
		return m_internationalizable;
	}

	public boolean isUserFacing() {
		return m_userFacing;
	}

	/**
	 * Fills the placeholders of an error text with its arguments. A text without arguments is
	 * returned as written, so apostrophes in it need no MessageFormat quoting.
	 */
	public static String format(String text, Object[] arguments) {
		if (text == null || arguments == null || arguments.length == 0)
			return text;
		return MessageFormat.format(text, arguments);
	}

	/**
	 * The message of an error or warning: its text with the arguments filled in; without a text
	 * the external code, else the cause's message, else the code.
	 */
	static String message(String text, Object[] arguments, String externalCode, Throwable cause, String code) {
		if (text != null)
			return format(text, arguments);
		if (externalCode != null)
			return externalCode;
		if (cause != null)
			return cause.getMessage() != null ? cause.getMessage() : cause.toString();
		return code;
	}
}
