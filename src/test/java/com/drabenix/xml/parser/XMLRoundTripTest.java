/*
 * Parses a document with XMLParser straight into an OutputSequenceSerializer and expects the exact
 * input text back. The text covers an encoding declaration, an internal DTD subset, entity
 * references, a comment, CDATA, a processing instruction, and a default namespace undeclared on an
 * inner element. A second test expects a WellFormedException for a mismatched end tag.
 */
package com.drabenix.xml.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.drabenix.parser.WellFormedException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NullOutputStream;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * A document parsed by {@link XMLParser} and written back by {@link OutputSequenceSerializer} comes
 * out as it went in.
 */
public class XMLRoundTripTest {

	/**
	 * The non-ASCII characters fit ISO-8859-1, the encoding the declaration names and the test
	 * encodes the bytes with, so the parser's decoding and the serializer's text must agree.
	 */
	static final String DOCUMENT = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
		+ "<!DOCTYPE r SYSTEM \"r.dtd\" [<!ELEMENT r ANY>]>"
		+ "<r xmlns=\"urn:a\" xmlns:p=\"urn:p\" p:x=\"1&amp;2\" y=\"&quot;\u00e9\"><!-- c -->\n"
		+ "  <p:c>text &lt;t&gt; \u00a3</p:c><e/><![CDATA[<cd>]]><?pi data?><n xmlns=\"\">x</n>\n</r>";

	@Test
	public void parsedDocumentIsWrittenBackUnchanged() throws Exception {
		UnsyncStringBuffer out = new UnsyncStringBuffer();
		new XMLParser(new OutputSequenceSerializer(NullOutputStream.getInstance(), out),
			new ByteArrayInputStream(DOCUMENT.getBytes(StandardCharsets.ISO_8859_1)),
			new DefaultParserContext()).parse();
		assertEquals(DOCUMENT, out.toString());
	}

	@Test
	public void malformedInputIsReported() throws Exception {
		try {
			// The b element is closed by a's end tag, which the parser must reject.
			new XMLParser(new OutputSequenceSerializer(NullOutputStream.getInstance(), new UnsyncStringBuffer()),
				new StringReader("<a><b></a>")).parse();
			fail("not well-formed");
		} catch (WellFormedException expected) {
		}
	}
}
