package com.drabenix.xquery.error;

import com.drabenix.error.TLException;

/**
 * Base of the XQuery engine's errors. The code is the engine's ("xq-static-10003",
 * "xq-dynamic-40003", ...), the W3C error name (e.g. "XPTY0004") is kept beside it and both
 * appear in the message.
 */
public class XQueryException extends TLException {

	private static final long serialVersionUID = 1L;

	private final String m_w3cCode;
	private final String m_text;

	public XQueryException(String code, String w3cCode, String text) {
		super(code, null);
		m_w3cCode = w3cCode;
		m_text = text;
	}

	public XQueryException(String code, String w3cCode, String text, Throwable cause) {
		super(code, null, cause);
		m_w3cCode = w3cCode;
		m_text = text;
	}

	/** The W3C error name (local part of the err: QName), or null. */
	public String getW3CCode() {
		return m_w3cCode;
	}

	public String getUnformatedMessage(String language) {
		return m_w3cCode == null ? m_text : "[" + m_w3cCode + "] " + m_text;
	}

	/** A five-digit error number. */
	protected static String pad(int number) {
		String digits = Integer.toString(number);
		return "00000".substring(digits.length()) + digits;
	}
}
