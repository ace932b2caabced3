package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;

/**
 * Supplies a stream's content parsed as XML by the engine's streaming parser.
 */
public class XMLParserProvider extends ParserProvider {
	/** Parses XML content (the document's content only) with the engine's streaming parser. */
	public static final ParserFactory XML_FACTORY = (runtime, stream, output) -> {
		try {
			new XMLParser(output, stream, runtime).parseContent();
		}
		catch (IOException e) {
			throw QueryIOException.streamError(e);
		}
	};

	public XMLParserProvider(StreamDescriptor descriptor) {
		super(ContentType.TEXT_XML, descriptor, XML_FACTORY);
	}
}
