package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;

/**
 * Options of Queriable.targetDocument: the content type to parse the document as and whether the
 * sequence is shared between threads.
 */
public class QueryTargetOptions {
	/** Automatic content type, sequence used by several threads. */
	public static final QueryTargetOptions THREAD_SAFE = new QueryTargetOptions(null, true);

	private final CharArrayReference m_contentType;
	private final boolean m_threadSafe;

	public QueryTargetOptions(CharArrayReference contentType, boolean threadSafe) {
		m_contentType = contentType;
		m_threadSafe = threadSafe;
	}

	/** The content type, or null for automatic detection. */
	public CharArrayReference getContentType() {
		return m_contentType;
	}
}
