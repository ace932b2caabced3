package com.drabenix.parser;

import com.drabenix.error.TLException;

/**
 * The XML parser met text that is not well-formed XML. The message says what and where.
 */
public class WellFormedException extends TLException {

	private static final long serialVersionUID = 1L;

	/** The error code clients see. */
	public static final String CODE = "parser-wellformed-00001";

	public WellFormedException(String message) {
		super(CODE, message);
	}

	public WellFormedException(String message, Throwable cause) {
		super(CODE, message, cause);
	}

	public String getUnformatedMessage(String language) {
		return "Not well-formed XML: {0}";
	}

	public Object[] getArguments() {
		return new Object[] { getExternalCode() };
	}
}
