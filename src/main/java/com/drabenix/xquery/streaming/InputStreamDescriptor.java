package com.drabenix.xquery.streaming;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * A StreamDescriptor over an InputStream that is already open (read once).
 */
public class InputStreamDescriptor extends AbstractStreamDescriptor {
	private final InputStream m_stream;
	private final CharArrayReference m_uri;

	public InputStreamDescriptor(InputStream stream) {
		this(stream, null);
	}

	public InputStreamDescriptor(InputStream stream, CharArrayReference uri) {
		m_stream = stream;
		m_uri = uri;
	}

	public CharArrayReference getDocumentURI() {
		return m_uri;
	}

	public InputStream getStream(QueryRuntime runtime) {
		return m_stream;
	}

	/** The stream can be read only once, so every reader shares this descriptor. */
	public StreamDescriptor newInstance(QueryRuntime runtime, boolean stateful) {
		return this;
	}
}
