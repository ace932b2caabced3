/*
 * Replays SAX parse events into an output sequence while keeping a running depth and node id.
 * Character events are buffered and written as one text node when the next structural event
 * arrives. Prefix mappings are queued and emitted as namespace events right after the element they
 * belong to, at the element's depth plus one. A SAX1 element start is converted first: its xmlns
 * attributes become prefix bindings in a scope stack, names are resolved to URIs, and the call
 * then goes through the SAX2 path; every element end, SAX1 or SAX2, passes through the
 * one-argument endElement.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.parser.PrefixMapping;

import org.xml.sax.AttributeList;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Replays SAX events (SAX2 {@link ContentHandler} or SAX1 {@link DocumentHandler}, as Castor's
 * marshaller sends) into an {@link OutputSequence}: a SAX document becomes a document item, elements
 * and their namespaces and attributes become node events, adjacent character events one text node.
 * SAX1 element names are resolved against the {@code xmlns} attributes seen.
 */
@SuppressWarnings("deprecation")
public class OutputSequenceDocumentHandler implements ContentHandler, DocumentHandler {

	/** The sequence events go to. */
	protected OutputSequence m_outputSequence;

	/** Depth of the next node event. */
	protected int m_depth;

	/** Scratch buffer for subclasses. */
	protected final UnsyncStringBuffer m_convert1 = new UnsyncStringBuffer();

	/** Namespace declarations (prefix, URI, prefix, URI...) waiting for the next element. */
	protected final List<String> m_namespaces = new ArrayList<>();

	/**
	 * Pending character data, also reused for ignorable white space; it is cleared after each
	 * write.
	 */
	private final UnsyncStringBuffer m_text = new UnsyncStringBuffer();
	/**
	 * Reused buffer for the element prefix passed to storeElement, so its content is valid only
	 * during that call.
	 */
	private final UnsyncStringBuffer m_prefix = new UnsyncStringBuffer();
	/**
	 * Prefix bindings taken from SAX1 xmlns attributes, one scope per open SAX1 element.
	 */
	private final PrefixMapping m_prefixMapping = new PrefixMapping();
	/**
	 * Number of SAX1 scopes pushed and not yet popped, so endElement pops only scopes that a SAX1
	 * start pushed.
	 */
	private int m_sax1Scopes;
	/**
	 * Last node id handed out; it is pre-incremented for each event, so ids start at 1, and it is
	 * not reset between documents.
	 */
	private int m_nodeId;
	private QNameTable m_nameTable;

	public OutputSequenceDocumentHandler() {
	}

	public OutputSequenceDocumentHandler(OutputSequence outputSequence) {
		setOutputSequence(outputSequence);
	}

	public void setOutputSequence(OutputSequence outputSequence) {
		m_outputSequence = outputSequence;
		// Names are interned in the sequence's own table when it offers one, otherwise in a
		// private table.
		m_nameTable = outputSequence.getNameTable() != null ? outputSequence.getNameTable() : new QNameTable();
	}

	/** Writes pending character data as one text node. */
	protected void flushText() throws SAXException {
		// Nothing is written for empty text; the buffer is cleared in finally, so text that failed
		// to write is not resent with the next node.
		if (m_text.length() > 0)
			try {
				m_outputSequence.storeText(++m_nodeId, m_text, m_depth, true);
			} catch (TLException e) {
				throw new SAXException(e);
			} finally {
				m_text.clear();
			}
	}

	public void setDocumentLocator(Locator locator) {
	}

	public void startDocument() throws SAXException {
		try {
			m_outputSequence.storeDocument(null);
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}

	public void endDocument() throws SAXException {
		flushText();
		try {
			m_outputSequence.endDocument();
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}

	public void startPrefixMapping(String prefix, String uri) {
		m_namespaces.add(prefix);
		m_namespaces.add(uri);
	}

	public void endPrefixMapping(String prefix) {
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		flushText();
		try {
			// The prefix is the qName part before the first colon; when the parser gives no local
			// name, the part after the colon is used, e.g. qName a:b gives prefix a and local name
			// b.
			int colon = qName.indexOf(':');
			m_prefix.clear();
			m_prefix.append(colon < 0 ? "" : qName.substring(0, colon));
			String local = localName == null || localName.isEmpty() ? qName.substring(colon + 1) : localName;
			m_outputSequence.storeElement(++m_nodeId, colon < 0 ? null : m_prefix, m_nameTable.get(uri, local), m_depth,
				null, false);
			// Queued declarations belong to this element, so they follow it at depth + 1, an empty
			// prefix standing for the default namespace; the queue is then emptied for the next
			// element.
			for (int i = 0; i < m_namespaces.size(); i += 2) {
				String prefix = m_namespaces.get(i);
				m_outputSequence.storeNamespace(++m_nodeId, prefix == null || prefix.isEmpty() ? null : new CharString(prefix),
					new CharString(m_namespaces.get(i + 1)), m_depth + 1, null, true);
			}
			m_namespaces.clear();
			for (int i = 0; i < attributes.getLength(); i++) {
				String name = attributes.getQName(i);
				// xmlns attributes are skipped because namespaces arrive as prefix mapping events.
				if (name.equals("xmlns") || name.startsWith("xmlns:"))
					continue;
				int c = name.indexOf(':');
				String attrLocal = attributes.getLocalName(i);
				m_outputSequence.storeAttribute(++m_nodeId, c < 0 ? null : new CharString(name.substring(0, c)),
					m_nameTable.get(attributes.getURI(i), attrLocal == null || attrLocal.isEmpty() ? name.substring(c + 1) : attrLocal),
					new CharString(attributes.getValue(i)), m_depth + 1, null, null, true);
			}
			// Children of this element get the next depth; endElement takes it back.
			m_depth++;
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		endElement(qName);
	}

	/** SAX1 element start: namespaces are taken from the {@code xmlns} attributes. */
	public void startElement(String name, AttributeList attributes) throws SAXException {
		// Each SAX1 element gets its own scope, so its xmlns declarations vanish at its end.
		m_prefixMapping.pushScope();
		m_sax1Scopes++;
		AttributesImpl converted = new AttributesImpl();
		for (int i = 0; i < attributes.getLength(); i++) {
			String attr = attributes.getName(i);
			if (attr.equals("xmlns") || attr.startsWith("xmlns:")) {
				// xmlns gives the empty prefix and xmlns:p gives p, the text after the
				// six-character lead.
				String prefix = attr.length() > 5 ? attr.substring(6) : "";
				m_prefixMapping.declare(prefix, attributes.getValue(i));
				startPrefixMapping(prefix, attributes.getValue(i));
			}
		}
		// A second pass, run after all declarations of this tag are known, so an attribute whose
		// prefix is declared later in the same tag still resolves; unprefixed attributes get no
		// namespace.
		for (int i = 0; i < attributes.getLength(); i++) {
			String attr = attributes.getName(i);
			int c = attr.indexOf(':');
			if (!attr.equals("xmlns") && !attr.startsWith("xmlns:"))
				converted.addAttribute(c < 0 ? "" : uri(attr.substring(0, c)), attr.substring(c + 1), attr, "CDATA",
					attributes.getValue(i));
		}
		int c = name.indexOf(':');
		// An unprefixed element name resolves through the default namespace binding, e.g. a:b
		// under xmlns:a="u" gives URI u and local name b.
		startElement(uri(c < 0 ? null : name.substring(0, c)), name.substring(c + 1), name, converted);
	}

	private String uri(String prefix) {
		// An unbound prefix resolves to the empty URI.
		CharSequence uri = m_prefixMapping.get(prefix);
		return uri == null ? "" : uri.toString();
	}

	/** Element end (SAX1, and SAX2 through {@link #endElement(String, String, String)}). */
	public void endElement(String name) throws SAXException {
		flushText();
		// Pending text is written before the depth drops, so it stays a child of the ending
		// element.
		m_depth--;
		if (m_sax1Scopes > 0) {
			m_sax1Scopes--;
			m_prefixMapping.popScope();
		}
	}

	public void characters(char[] chars, int start, int length) throws SAXException {
		m_text.append(chars, start, length);
	}

	public void ignorableWhitespace(char[] chars, int start, int length) throws SAXException {
		// Pending text is written first, so the white space forms a separate node after it.
		flushText();
		m_text.append(chars, start, length);
		try {
			m_outputSequence.storeWhiteSpace(++m_nodeId, m_text, m_depth, true);
		} catch (TLException e) {
			throw new SAXException(e);
		} finally {
			m_text.clear();
		}
	}

	public void processingInstruction(String target, String data) throws SAXException {
		flushText();
		try {
			// Null data becomes empty text, and the single-space separator is passed only when
			// there is data.
			m_outputSequence.storePI(++m_nodeId, new CharString(target), new CharString(data == null ? "" : data), m_depth,
				data == null || data.isEmpty() ? null : CharArrayReference.SPACE, true);
		} catch (TLException e) {
			throw new SAXException(e);
		}
	}

	public void skippedEntity(String name) {
	}
}
