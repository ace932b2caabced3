package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * Parses streams of one content type into OutputSequence events (the content of one document).
 */
public interface ParserFactory {
	void parse(QueryRuntime runtime, InputStream stream, OutputSequence output) throws TLException;

	/** The factory of a content type: the XML parser for XML (and AUTO), one binary node otherwise. */
	static ParserFactory getInstance(CharArrayReference contentType) {
		return ContentType.isXML(contentType) ? XMLParserProvider.XML_FACTORY : new BinaryParserFactory();
	}
}
