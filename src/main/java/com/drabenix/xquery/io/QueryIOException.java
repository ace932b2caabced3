package com.drabenix.xquery.io;

import com.drabenix.error.TLException;

/**
 * I/O errors of query processing: streams, URIs that cannot be loaded, files. The factories set
 * the code (the code compares "xq-dynamic-40003", a URI that could not be loaded) and the message
 * arguments.
 */
public class QueryIOException extends TLException {
	private static final long serialVersionUID = 1L;

	private final String m_pattern;

	protected QueryIOException(String code, Throwable cause, String pattern, Object... arguments) {
		super(code, code, cause);
		m_pattern = pattern;
		setArguments(arguments);
	}

	public String getUnformatedMessage(String locale) {
		return m_pattern;
	}

	public static QueryIOException streamError(Exception cause) {
		return new QueryIOException("xq-dynamic-40001", cause, "Stream error: {0}", String.valueOf(cause.getMessage()));
	}

	public static QueryIOException malformedUri(Exception cause, String uri) {
		return new QueryIOException("xq-dynamic-40002", cause, "Malformed URI \"{0}\".", uri);
	}

	/** The document or collection of the URI could not be loaded (cause may be null). */
	public static QueryIOException uriNotLoaded(Throwable cause, String uri) {
		return new QueryIOException("xq-dynamic-40003", cause, "\"{0}\" could not be loaded.", uri);
	}

	public static QueryIOException uriNotCollection(String uri) {
		return new QueryIOException("xq-dynamic-40004", null, "\"{0}\" is not a collection.", uri);
	}

	public static QueryIOException uriNotDocument(String uri) {
		return new QueryIOException("xq-dynamic-40005", null, "\"{0}\" is not a document.", uri);
	}

	public static QueryIOException unsupportedProtocol(String protocol, String uri) {
		return new QueryIOException("xq-dynamic-40006", null, "Protocol \"{0}\" of \"{1}\" is not supported.", protocol, uri);
	}

	public static QueryIOException fileAlreadyExists(String path) {
		return new QueryIOException("xq-dynamic-40007", null, "File \"{0}\" already exists.", path);
	}

	public static QueryIOException fileNotExists(String path) {
		return new QueryIOException("xq-dynamic-40008", null, "File \"{0}\" does not exist.", path);
	}

	public static QueryIOException fileCreateFailure(String path) {
		return new QueryIOException("xq-dynamic-40009", null, "File \"{0}\" could not be created.", path);
	}
}
