package com.drabenix.xquery.common;

import com.drabenix.error.TLException;

/**
 * Errors of query processing that are not I/O: user errors (fn:error), stored procedures,
 * resources and extension functions. Each factory sets the code and the message arguments.
 */
public class QueryException extends TLException {
	private static final long serialVersionUID = 1L;

	private final String m_pattern;

	protected QueryException(String code, String pattern, Object... arguments) {
		super(code, code);
		m_pattern = pattern;
		setArguments(arguments);
	}

	/** The message pattern ({0}, {1}... name the arguments). */
	public String getUnformatedMessage(String locale) {
		return m_pattern;
	}

	/** fn:error or an error a module raises on the user's behalf. */
	public static QueryException userError(String message) {
		return new QueryException("xq-dynamic-00001", "{0}", message);
	}

	public static QueryException resourceDoesNotExist(String uri) {
		return new QueryException("xq-dynamic-40001", "Resource \"{0}\" does not exist.", uri);
	}

	public static QueryException storedProcedureExists(String name) {
		return new QueryException("xq-dynamic-40010", "Stored procedure \"{0}\" already exists.", name);
	}

	public static QueryException storedProcedureDoesNotExist(String name) {
		return new QueryException("xq-dynamic-40011", "Stored procedure \"{0}\" does not exist.", name);
	}

	public static QueryException functionExists(String name) {
		return new QueryException("xq-static-20010", "Function {0} is already registered.", name);
	}

	public static QueryException noSuchMethod(String method, int arity) {
		return new QueryException("xq-static-20011", "No method {0} takes {1} arguments.", method, Integer.valueOf(arity));
	}

	public static QueryException argumentType(String expected, String given) {
		return new QueryException("xq-dynamic-20012", "An argument of type {1} cannot be passed as {0}.", expected, given);
	}

	public static QueryException notSupported(String what) {
		return new QueryException("xq-dynamic-20013", "{0} is not supported here.", what);
	}
}
