/*
 * Adapts OutputSequence callbacks to the nested events of a Sink. m_open holds the depths of open
 * elements, and any event at depth d first ends each open element at d or deeper. Character
 * content of one kind arrives in parts and collects in m_chars until its kind or depth changes or
 * a part is complete; flush then emits one Sink event. A document is bracketed by startDocument
 * and endDocument. openDocument starts one that the following storeDocument does not start again.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;

import java.util.ArrayList;
import java.util.List;

/**
 * An OutputSequence turning the depth-numbered events of documents, nodes and values (as data
 * sources and extension functions write them) into the nested events of a {@link Sink}. Character
 * content in parts is joined; white space becomes text, a CDATA section a text node kept as one.
 */
public class EventReader implements OutputSequence {

	private final Sink m_sink;
	/**
	 * Handed out through getNameTable; this class does not read it itself.
	 */
	private final QNameTable m_names = new QNameTable();
	/** Depths of the open elements, innermost last. */
	private final List<Integer> m_open = new ArrayList<Integer>();
	/**
	 * True once startDocument went to the sink and its endDocument is still owed.
	 */
	private boolean m_inDocument;
	/**
	 * Set by openDocument so that the next storeDocument is absorbed instead of starting a second
	 * document.
	 */
	private boolean m_documentPending;
	private final StringBuilder m_chars = new StringBuilder();
	/**
	 * One of the kind constants below for the buffered content, or 0 when nothing is buffered;
	 * with its depth and the node id of its first part.
	 */
	private int m_charKind;
	private int m_charDepth;
	private int m_charNodeId;
	private QName m_attribute;
	private String m_attributePrefix;
	private String m_piTarget;

	private static final int TEXT = 1, COMMENT = 2, PI = 3, ATTRIBUTE = 4, CDATA = 5;

	public EventReader(Sink sink) {
		m_sink = sink;
	}

	/**
	 * Opens a document before the events of a document item are stored (which may or may not
	 * start with their own storeDocument): the URI and properties (a snapshot taken by the
	 * reader's user) are the document's.
	 */
	public void openDocument(String uri, PropertyAccessor properties) throws TLException {
		// A previous document and its open elements end before the new one starts.
		closeAll();
		m_sink.startDocument(uri, properties);
		m_inDocument = true;
		m_documentPending = true;
	}

	public QNameTable getNameTable() {
		return m_names;
	}

	public void notify(Priority priority, TLException exception) {
	}

	public void identifyNode(UniqueId id) {
	}

	public void storeDocument(CharArrayReference uri) throws TLException {
		storeDocument(uri, null);
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		// Absorbed right after openDocument. An element or closeAll clears the flag first, so a
		// later storeDocument starts a new document.
		if (m_documentPending) {
			m_documentPending = false;
			return;
		}
		closeAll();
		// An empty URI goes to the sink as null.
		m_sink.startDocument(uri == null || uri.length() == 0 ? null : uri.toString(), properties);
		m_inDocument = true;
	}

	public void endDocument() throws TLException {
		closeAll();
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) {
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference publicId,
		CharArrayReference systemId, DocTypeMarkup markup, boolean isComplete) {
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth, ElementAnnotation annotation,
		boolean isNill) throws TLException {
		m_documentPending = false;
		// E.g. with elements open at depths 0 and 1, an element at depth 1 ends the sibling at 1
		// first.
		closeTo(depth);
		// Set before startElement so the sink ties the element to this node id.
		m_sink.setSourceId(nodeId);
		m_sink.startElement(name, string(prefix));
		m_open.add(depth);
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean isComplete) throws TLException {
		// The namespace's depth must exceed its element's, or closeTo ends that element first. A
		// namespace with no open element is dropped.
		closeTo(depth);
		if (!m_open.isEmpty())
			m_sink.namespace(prefix == null ? "" : prefix.toString(), uri == null ? "" : uri.toString());
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value, int depth,
		TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		chars(ATTRIBUTE, nodeId, depth, value, isComplete);
		// The name is stored after chars because chars may flush a previous attribute, which still
		// needs the old name.
		m_attribute = name;
		m_attributePrefix = string(prefix);
		// Attributes and processing instructions are flushed here, not inside chars, since their
		// name or target is known only after chars returns.
		if (isComplete)
			flush();
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		chars(TEXT, nodeId, depth, value, isComplete);
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		chars(CDATA, nodeId, depth, value, isComplete);
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		chars(COMMENT, nodeId, depth, value, isComplete);
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		// Buffered as text, so whitespace next to text parts at the same depth joins into one text
		// node.
		chars(TEXT, nodeId, depth, value, isComplete);
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		chars(PI, nodeId, depth, value, isComplete);
		m_piTarget = target.toString();
		if (isComplete)
			flush();
	}

	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length, int depth,
		boolean isComplete) {
	}

	/**
	 * Ends open elements and any document before emitting. A null conversion emits nothing.
	 */
	public void storeTypedValue(TypedValue value) throws TLException {
		closeAll();
		Atomic atomic = Values.toAtomic(value);
		if (atomic != null)
			m_sink.item(atomic);
	}

	public void setComplete() throws TLException {
		closeAll();
	}

	private static String string(CharArrayReference s) {
		// Null or empty both mean no prefix.
		return s == null || s.length() == 0 ? null : s.toString();
	}

	private void chars(int kind, int nodeId, int depth, CharArrayReference value, boolean isComplete) throws TLException {
		// A new run begins when nothing is buffered or the kind or depth differs. The old run is
		// flushed and elements at this depth or deeper end. Parts of one run join, e.g. "ab" then
		// "cd" give one text "abcd" with the first part's node id.
		if (m_charKind == 0 || m_charKind != kind || m_charDepth != depth) {
			flush();
			closeTo(depth);
			m_charKind = kind;
			m_charDepth = depth;
			m_charNodeId = nodeId;
		}
		if (value != null)
			m_chars.append(value);
		if (isComplete && kind != ATTRIBUTE && kind != PI)
			flush();
	}

	private void flush() throws TLException {
		int kind = m_charKind;
		// Buffer and kind are reset before the sink is called.
		m_charKind = 0;
		String value = m_chars.toString();
		m_chars.setLength(0);
		m_sink.setSourceId(m_charNodeId);
		switch (kind) {
		case TEXT: m_sink.text(value); break;
		case CDATA: m_sink.cdata(value); break;
		case COMMENT: m_sink.comment(value); break;
		case PI: m_sink.pi(m_piTarget, value); break;
		case ATTRIBUTE:
			// With no element open the attribute is an item of its own.
			if (m_open.isEmpty())
				m_sink.onAttributeItem(m_attribute, m_attributePrefix, value);
			else
				m_sink.attribute(m_attribute, m_attributePrefix, value);
			break;
		default: break;
		}
	}

	/** Ends the open elements at the depth or deeper. */
	private void closeTo(int depth) throws TLException {
		// Pending content is flushed before elements end, so it stays inside its element.
		if (m_charKind != 0)
			flush();
		while (!m_open.isEmpty() && m_open.get(m_open.size() - 1) >= depth) {
			m_open.remove(m_open.size() - 1);
			m_sink.endElement();
		}
	}

	private void closeAll() throws TLException {
		m_documentPending = false;
		// Integer.MIN_VALUE ends every open element.
		closeTo(Integer.MIN_VALUE);
		// endDocument goes out only for a started document, and at most once.
		if (m_inDocument) {
			m_inDocument = false;
			m_sink.endDocument();
		}
	}
}
