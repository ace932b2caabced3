/*
 * Turns one stream into one document. provide starts the document with the descriptor's URI and
 * the given properties, opens the stream through the descriptor, lets the factory write the parse
 * events, closes the stream, then ends the document. The content type is only stored and reported
 * and does not choose the factory.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * Supplies a stream's content as one document parsed by a ParserFactory.
 */
public class ParserProvider implements StreamProvider {
	private final CharArrayReference m_contentType;
	private final StreamDescriptor m_descriptor;
	private final ParserFactory m_factory;

	public ParserProvider(CharArrayReference contentType, StreamDescriptor descriptor, ParserFactory factory) {
		m_contentType = contentType;
		m_descriptor = descriptor;
		m_factory = factory;
	}

	public CharArrayReference getContentType() {
		return m_contentType;
	}

	public CharArrayReference getDocumentURI() throws TLException {
		return m_descriptor.getDocumentURI();
	}

	public void provide(QueryRuntime runtime, OutputSequence output, PropertyAccessor properties) throws TLException {
		output.storeDocument(getDocumentURI(), properties);
		final InputStream stream = m_descriptor.getStream(runtime);
		try {
			parse(runtime, stream, output);
		}
		finally {
			// The stream is closed even when parsing throws, but endDocument is then skipped and
			// the error propagates with the document left open.
			m_descriptor.close(stream);
		}
		output.endDocument();
	}

	/** Parses the stream's content into the output. */
	protected void parse(QueryRuntime runtime, InputStream stream, OutputSequence output) throws TLException {
		m_factory.parse(runtime, stream, output);
	}
}
