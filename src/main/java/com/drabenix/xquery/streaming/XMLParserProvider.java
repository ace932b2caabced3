package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Supplies a stream's content parsed as XML by the engine's streaming parser.
 */
public class XMLParserProvider extends ParserProvider {
	/**
	 * Parses XML content (the document's content only) with the engine's streaming parser. A stream
	 * of no bytes is a document without content (the file system stores one so, e.g. an entry
	 * created before its content is written).
	 */
	public static final ParserFactory XML_FACTORY = (runtime, stream, output) -> {
		try {
			final PushbackInputStream input = new PushbackInputStream(stream);
			final int first = input.read();
			if (first < 0)
				return;
			input.unread(first);
			new XMLParser(output, input, runtime).parseContent();
		}
		catch (IOException e) {
			throw QueryIOException.streamError(e);
		}
	};

	public XMLParserProvider(StreamDescriptor descriptor) {
		super(ContentType.TEXT_XML, descriptor, XML_FACTORY);
	}
}
