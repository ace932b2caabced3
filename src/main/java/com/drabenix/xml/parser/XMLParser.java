package com.drabenix.xml.parser;

import com.drabenix.error.TLException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.io.AutoDetectionReader;
import com.drabenix.xml.parser.markup.DocTypeMarkup;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Streaming XML parser feeding an {@link OutputSequence}, built on the JDK's StAX parser. Events: the
 * XML declaration (when present), the document type declaration (name, external id and internal subset
 * as written, with their white space), elements with their namespace declarations and attributes,
 * text, CDATA sections, comments and processing instructions; character data between two pieces of
 * markup that is only white space is reported by {@code storeWhiteSpace}. The root element has depth
 * 0 and node ids count from 1. Entities of the internal subset are expanded; the external subset is
 * not read. White space outside the root element and inside tags is not reported.
 */
public class XMLParser {

	private static final XMLInputFactory m_factory = createFactory();
	private static final Pattern DOCTYPE = Pattern.compile("<!DOCTYPE(\\s+)([^\\s\\[>]+)(?:(\\s+)((?:SYSTEM|PUBLIC)"
		+ "\\s+(?:\"[^\"]*\"|'[^']*')(?:\\s+(?:\"[^\"]*\"|'[^']*'))?))?(\\s*)(?:\\[([\\s\\S]*?)\\](\\s*))?>");

	private final OutputSequence m_output;
	private final Reader m_reader;
	/** The characters read before the root element (the prolog as written), null after it. */
	private StringBuilder m_prolog = new StringBuilder();
	private final QNameTable m_nameTable;
	private final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
	private final UnsyncStringBuffer m_prefix = new UnsyncStringBuffer();
	private int m_nodeId;
	private int m_depth;

	private static XMLInputFactory createFactory() {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, Boolean.TRUE);
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_REPLACING_ENTITY_REFERENCES, Boolean.TRUE);
		setOptional(factory, "http://java.sun.com/xml/stream/properties/ignore-external-dtd");
		setOptional(factory, "http://java.sun.com/xml/stream/properties/report-cdata-event");
		return factory;
	}

	private static void setOptional(XMLInputFactory factory, String property) {
		try {
			factory.setProperty(property, Boolean.TRUE);
		} catch (IllegalArgumentException e) {
			// another StAX implementation: the default behaviour applies
		}
	}

	public XMLParser(OutputSequence output, Reader reader) {
		this(output, reader, null);
	}

	/** @param context gives the name table (else the output's, else a new one) */
	public XMLParser(OutputSequence output, Reader reader, ParserContext context) {
		m_output = output;
		m_reader = reader;
		QNameTable table = context != null ? context.getNameTable() : output.getNameTable();
		m_nameTable = table != null ? table : new QNameTable();
	}

	/** Reads {@code stream} with the encoding its byte order mark or XML declaration gives. */
	public XMLParser(OutputSequence output, InputStream stream, ParserContext context) throws IOException {
		this(output, new AutoDetectionReader(stream), context);
	}

	public XMLParser(OutputSequence output, InputStream stream) throws IOException {
		this(output, stream, null);
	}

	/** Parses the input as a document item: document start, content, document end, completion. */
	public void parse() throws IOException, TLException {
		m_output.storeDocument(null);
		try {
			parseContent();
		} finally {
			m_reader.close();
		}
		m_output.endDocument();
		m_output.setComplete();
	}

	/** Parses the input, storing only the content of the document (for a caller that frames it). */
	public void parseContent() throws IOException, TLException {
		XMLStreamReader in = null;
		try {
			in = m_factory.createXMLStreamReader(new Reader() {
				public int read(char[] buffer, int offset, int length) throws IOException {
					int n = m_reader.read(buffer, offset, length);
					if (m_prolog != null && n > 0)
						m_prolog.append(buffer, offset, n);
					return n;
				}

				public void close() throws IOException {
					m_reader.close();
				}
			});
			if (in.getVersion() != null)
				m_output.storeXMLDeclaration(++m_nodeId, new CharString(in.getVersion()),
					in.getCharacterEncodingScheme() == null ? null : new CharString(in.getCharacterEncodingScheme()),
					in.standaloneSet() ? new CharString(in.isStandalone() ? "yes" : "no") : null, encodingRead());
			while (in.hasNext())
				event(in, in.next());
			flushText();
		} catch (XMLStreamException e) {
			if (e.getNestedException() instanceof IOException)
				throw (IOException) e.getNestedException();
			throw new WellFormedException(e.getMessage(), e);
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (XMLStreamException e) {
					// already failed or done
				}
		}
	}

	private CharArrayReference encodingRead() {
		return m_reader instanceof AutoDetectionReader ? new CharString(((AutoDetectionReader) m_reader).getEncoding().name())
			: null;
	}

	private void event(XMLStreamReader in, int event) throws TLException {
		switch (event) {
		case XMLStreamConstants.CHARACTERS:
		case XMLStreamConstants.SPACE:
			m_text.append(in.getTextCharacters(), in.getTextStart(), in.getTextLength());
			return;
		case XMLStreamConstants.START_ELEMENT:
			m_prolog = null;
			flushText();
			startElement(in);
			return;
		case XMLStreamConstants.END_ELEMENT:
			flushText();
			m_depth--;
			return;
		case XMLStreamConstants.CDATA:
			flushText();
			m_text.append(in.getTextCharacters(), in.getTextStart(), in.getTextLength());
			m_output.storeCData(++m_nodeId, m_text, m_depth, true);
			m_text.clear();
			return;
		case XMLStreamConstants.COMMENT:
			flushText();
			m_output.storeComment(++m_nodeId, new CharString(in.getText()), m_depth, true);
			return;
		case XMLStreamConstants.PROCESSING_INSTRUCTION:
			flushText();
			String data = in.getPIData() == null ? "" : in.getPIData();
			m_output.storePI(++m_nodeId, new CharString(in.getPITarget()), new CharString(data), m_depth,
				data.isEmpty() ? null : CharArrayReference.SPACE, true);
			return;
		case XMLStreamConstants.DTD:
			docType();
			return;
		default:
		}
	}

	private void startElement(XMLStreamReader in) throws TLException {
		String prefix = in.getPrefix();
		m_prefix.clear();
		m_prefix.append(prefix == null ? "" : prefix);
		m_output.storeElement(++m_nodeId, prefix == null || prefix.isEmpty() ? null : m_prefix,
			m_nameTable.get(in.getNamespaceURI(), in.getLocalName()), m_depth, null, false);
		for (int i = 0; i < in.getNamespaceCount(); i++) {
			String p = in.getNamespacePrefix(i), uri = in.getNamespaceURI(i);
			m_output.storeNamespace(++m_nodeId, p == null || p.isEmpty() ? null : new CharString(p),
				new CharString(uri == null ? "" : uri), m_depth + 1, null, true);
		}
		for (int i = 0; i < in.getAttributeCount(); i++) {
			String p = in.getAttributePrefix(i);
			m_output.storeAttribute(++m_nodeId, p == null || p.isEmpty() ? null : new CharString(p),
				m_nameTable.get(in.getAttributeNamespace(i), in.getAttributeLocalName(i)),
				new CharString(in.getAttributeValue(i)), m_depth + 1, null, null, true);
		}
		m_depth++;
	}

	private void flushText() throws TLException {
		if (m_text.length() == 0)
			return;
		boolean space = true;
		for (int i = 0; i < m_text.length() && space; i++)
			space = m_text.charAt(i) <= ' ';
		if (space)
			m_output.storeWhiteSpace(++m_nodeId, m_text, m_depth, true);
		else
			m_output.storeText(++m_nodeId, m_text, m_depth, true);
		m_text.clear();
	}

	/** Reports the declaration as written (the StAX text of it is not reliable). */
	private void docType() throws TLException {
		int start = m_prolog.indexOf("<!DOCTYPE");
		Matcher m = DOCTYPE.matcher(m_prolog);
		if (start < 0 || !m.find(start))
			throw new WellFormedException("malformed document type declaration");
		DocTypeMarkup markup = new DocTypeMarkup();
		markup.setWhiteSpaceBeforeName(chars(m.group(1)));
		markup.setWhiteSpaceBeforeExternalId(chars(m.group(3)));
		if (m.group(6) != null) {
			markup.setWhiteSpaceBeforeMarkup(chars(m.group(5)));
			markup.setWhiteSpaceBeforeClosingTag(chars(m.group(7)));
		} else
			markup.setWhiteSpaceBeforeClosingTag(chars(m.group(5)));
		m_output.storeDocTypeDeclaration(++m_nodeId, new CharString(m.group(2)), chars(m.group(4)), chars(m.group(6)),
			markup, true);
	}

	private static CharArrayReference chars(String s) {
		return s == null ? null : new CharString(s);
	}
}
