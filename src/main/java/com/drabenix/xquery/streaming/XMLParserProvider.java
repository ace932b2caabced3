package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.xml.parser.XMLParser;
import com.drabenix.xquery.ContentType;
import com.drabenix.xquery.io.QueryIOException;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Supplies a stream's content parsed as XML by the engine's streaming parser.
 */
public class XMLParserProvider extends ParserProvider {
	/** How much of a stream is looked at to tell a DTD from XML. */
	private static final int HEAD = 8192;

	/**
	 * The start of a DTD (an external subset): past a byte order mark, white space, comments and a
	 * text declaration, a markup declaration, a conditional section or a parameter entity reference,
	 * none of which an XML document can begin with.
	 */
	private static final Pattern DTD = Pattern.compile("(?:\u00EF\u00BB\u00BF)?"
		+ "(?:\\s++|<!--[\\s\\S]*?-->|<\\?[\\s\\S]*?\\?>)*(?:%|<!\\[|<!(?:ELEMENT|ATTLIST|ENTITY|NOTATION)\\s)");

	/**
	 * Parses XML content (the document's content only) with the engine's streaming parser. A stream
	 * of no bytes is a document without content (the file system stores one so, e.g. an entry
	 * created before its content is written). A DTD (stored as a validating document) is not XML: it
	 * is kept as it is, one binary node of type application/xml-dtd.
	 */
	public static final ParserFactory XML_FACTORY = (runtime, stream, output) -> {
		try {
			final PushbackInputStream input = new PushbackInputStream(stream, HEAD);
			final byte[] head = new byte[HEAD];
			final int length = BinaryParserFactory.fill(input, head);
			if (length == 0)
				return;
			input.unread(head, 0, length);
			if (DTD.matcher(new String(head, 0, length, StandardCharsets.ISO_8859_1)).lookingAt())
				new BinaryParserFactory(ContentType.DTD).parse(runtime, input, output);
			else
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
