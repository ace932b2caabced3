/*
 * Turns output sequence events into XML text in a character buffer, which goes through a UTF-8
 * writer once it passes 8192 chars and at completion. Open elements are tracked on two parallel
 * stacks of lexical names and depths. Each node event first closes every element at or below its
 * depth, then ends an open start tag, and only then writes its own markup. A start tag stays open
 * while namespaces and attributes at its depth + 1 arrive, so they land inside it. A prefix scope
 * is pushed per element and popped at its end, and the open tag receives the declarations its
 * names still need.
 */
package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Priority;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.util.xml.XMLConstants;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.PrefixMapping;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xml.parser.markup.DocTypeMarkup;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.Namespaces;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

/**
 * Writes a sequence as XML text: nodes as markup (keeping the white space and quotes recorded in
 * their markup), atomic values as escaped text separated by the options' separator, binary content
 * as base64. Namespace declarations missing for the names used are added. Output goes to a UTF-8
 * stream, or is appended to a caller's buffer.
 */
public class OutputSequenceSerializer implements OutputSequence {

	/**
	 * Null when text is appended to a caller's buffer; then nothing is ever flushed.
	 */
	private final Writer m_writer;
	private final UnsyncStringBuffer m_out;
	private final SerializationOptions m_options;
	/** Only xml is bound up front: the query's predeclared prefixes (xsi, xs...) must be declared in the text. */
	private final PrefixMapping m_scope = new PrefixMapping(new CharArrayReference[][] { Namespaces.PREDECLARED[0] });
	/**
	 * Lexical names of open elements, kept in step with m_depths; the top entry is the innermost
	 * element.
	 */
	private final ArrayList<String> m_names = new ArrayList<>();
	private final ArrayList<Integer> m_depths = new ArrayList<>();
	/**
	 * True between an element's '<name' and the '>' or '/>' that ends its start tag.
	 */
	private boolean m_startTagOpen;
	/**
	 * Quote char of an attribute value still being written in parts, 0 when none is open.
	 */
	private int m_openAttributeQuote;
	/**
	 * Whether the last top-level item was an atomic value or a free-standing attribute, so the
	 * next one needs a separator.
	 */
	private boolean m_lastWasValue;
	/**
	 * Whether a default XML declaration is still to be written before the first top-level node.
	 */
	private boolean m_declarationDue;
	/**
	 * Counter for generated prefixes ns0, ns1 and so on; qualify reads it and declare increments
	 * it.
	 */
	private int m_generated;
	/** Bytes of unfinished binary content not yet written, fewer than three. */
	private byte[] m_binaryRest = new byte[0];

	/** A serializer writing UTF-8 to {@code stream} with the default options. */
	public static OutputSequenceSerializer newInstanceUTF8(OutputStream stream) {
		return new OutputSequenceSerializer(stream, SerializationOptions.DEFAULT);
	}

	public OutputSequenceSerializer(OutputStream stream, SerializationOptions options) {
		m_writer = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
		m_out = new UnsyncStringBuffer(8192);
		m_options = options;
		m_declarationDue = options.isDeclarationWritten();
	}

	/** A serializer appending the text to {@code buffer} ({@code stream} is not written). */
	public OutputSequenceSerializer(OutputStream stream, UnsyncStringBuffer buffer) {
		m_writer = null;
		m_out = buffer;
		// The declaration flag keeps its default false here, so no declaration is added until
		// storeDocument rereads it from the options.
		m_options = SerializationOptions.DEFAULT;
	}

	public QNameTable getNameTable() {
		// No name table is offered; a producer such as OutputSequenceDocumentHandler then makes
		// its own.
		return null;
	}

	public void notify(Priority priority, TLException exception) {
	}

	public void identifyNode(UniqueId id) {
	}

	public void storeDocument(CharArrayReference uri) throws TLException {
		// A new document closes anything still open and rearms the declaration flag.
		closeTo(0);
		m_lastWasValue = false;
		m_declarationDue = m_options.isDeclarationWritten();
	}

	public void storeDocument(CharArrayReference uri, PropertyAccessor properties) throws TLException {
		storeDocument(uri);
	}

	public void endDocument() throws TLException {
		closeTo(0);
	}

	public void storeXMLDeclaration(int nodeId, CharArrayReference version, CharArrayReference encoding,
		CharArrayReference standalone, CharArrayReference encodingName) throws TLException {
		// An explicit declaration replaces the default one that content would add; a null version
		// is written as 1.0.
		m_declarationDue = false;
		m_out.append("<?xml version=\"").append(version == null ? "1.0" : version.toString()).append('"');
		if (encoding != null)
			m_out.append(" encoding=\"").append(encoding).append('"');
		if (standalone != null)
			m_out.append(" standalone=\"").append(standalone).append('"');
		m_out.append("?>");
		flushIfFull();
	}

	public void storeDocTypeDeclaration(int nodeId, CharArrayReference name, CharArrayReference externalId,
		CharArrayReference subset, DocTypeMarkup markup, boolean isComplete) throws TLException {
		content(0);
		// White space recorded in the markup is kept; a missing or empty run before the name or
		// external id becomes one space, before the subset one space only when missing, and before
		// '>' nothing.
		m_out.append("<!DOCTYPE").append(space(markup == null ? null : markup.getWhiteSpaceBeforeName())).append(name);
		if (externalId != null)
			m_out.append(space(markup == null ? null : markup.getWhiteSpaceBeforeExternalId())).append(externalId);
		if (subset != null) {
			CharArrayReference ws = markup == null ? null : markup.getWhiteSpaceBeforeMarkup();
			m_out.append(ws == null ? " " : ws.toString()).append('[').append(subset).append(']');
		}
		CharArrayReference ws = markup == null ? null : markup.getWhiteSpaceBeforeClosingTag();
		m_out.append(ws == null ? "" : ws.toString()).append('>');
	}

	private static String space(CharArrayReference whiteSpace) {
		return whiteSpace == null || whiteSpace.length() == 0 ? " " : whiteSpace.toString();
	}

	public void storeElement(int nodeId, CharArrayReference prefix, QName name, int depth,
		ElementAnnotation annotation, boolean isNill) throws TLException {
		content(depth);
		// Top-level elements are not indented; nested ones start on a new line with one tab per
		// depth.
		if (m_options.isIndent() && !m_depths.isEmpty())
			indent(depth);
		// The scope is pushed before the name is qualified and declared, so the declarations of
		// this start tag belong to this element and closeTo drops them.
		m_scope.pushScope();
		String qname = qualify(prefix, name, true);
		m_names.add(qname);
		m_depths.add(depth);
		m_out.append('<').append(qname);
		m_startTagOpen = true;
		declare(prefix, name, true);
	}

	public void storeNamespace(int nodeId, CharArrayReference prefix, CharArrayReference uri, int depth,
		AttributeMarkup markup, boolean isComplete) throws TLException {
		// A namespace belongs to the open start tag only when its depth is one more than the
		// innermost element's; otherwise it is written as stand-alone xmlns text after open
		// content is closed.
		boolean owned = m_startTagOpen && owner() == depth - 1;
		if (owned) {
			CharArrayReference bound = m_scope.get(prefix);
			// A binding already in scope is not written again, and a default namespace with a null
			// or empty URI is dropped when no default is bound.
			if (bound == null ? uri == null || uri.length() == 0 : bound.equals(uri))
				return;
			m_scope.declare(prefix, uri);
		}
		attribute(prefix == null || prefix.length() == 0 ? "xmlns" : "xmlns:" + prefix, uri, markup, isComplete, owned);
	}

	public void storeAttribute(int nodeId, CharArrayReference prefix, QName name, CharArrayReference value,
		int depth, TypeAnnotation annotation, AttributeMarkup markup, boolean isComplete) throws TLException {
		boolean owned = m_startTagOpen && owner() == depth - 1;
		// A continuation part of an attribute value needs no name and no declaration, only more
		// escaped value inside the open quote.
		String qname = m_openAttributeQuote != 0 ? null : qualify(prefix, name, false);
		if (owned && m_openAttributeQuote == 0)
			declare(prefix, name, false);
		attribute(qname, value, markup, isComplete, owned);
	}

	/** Writes (a part of) an attribute; one outside a start tag is written as {@code name="value"}. */
	private void attribute(String qname, CharArrayReference value, AttributeMarkup markup, boolean isComplete,
		boolean owned) throws TLException {
		// Only the first part of a value writes the name, '=' and opening quote; later parts
		// append inside the same quote.
		if (m_openAttributeQuote == 0) {
			if (!owned)
				content(0);
			// Double quotes are used unless the markup recorded a single quote.
			int quote = markup == null || markup.getQuoteType() != '\'' ? '"' : '\'';
			// Inside a start tag a space, or the recorded white space, precedes the name; a
			// free-standing attribute gets one only after a previous top-level value.
			m_out.append(owned || m_lastWasValue ? space(markup == null ? null : markup.getWhiteSpaceBeforeName()) : "")
				.append(qname).append(ws(markup == null ? null : markup.getWhiteSpaceBeforeEquals())).append('=')
				.append(ws(markup == null ? null : markup.getWhiteSpaceAfterEquals())).append((char) quote);
			m_openAttributeQuote = quote;
		}
		if (value != null)
			escape(value, m_openAttributeQuote);
		if (isComplete) {
			m_out.append((char) m_openAttributeQuote);
			m_openAttributeQuote = 0;
			// A free-standing attribute counts as a value, so the next top-level item is separated
			// from it.
			m_lastWasValue = !owned;
		}
	}

	private static String ws(CharArrayReference whiteSpace) {
		return whiteSpace == null ? "" : whiteSpace.toString();
	}

	public void storeText(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		content(depth);
		escape(value, 0);
	}

	public void storeWhiteSpace(int nodeId, CharArrayReference value, int depth, boolean isComplete)
		throws TLException {
		content(depth);
		m_out.append(value);
	}

	public void storeCData(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		content(depth);
		m_out.append("<![CDATA[");
		XMLConstants.encodeCDATASection(m_out, value.toString());
		m_out.append("]]>");
	}

	public void storeComment(int nodeId, CharArrayReference value, int depth, boolean isComplete) throws TLException {
		content(depth);
		m_out.append("<!--").append(value).append("-->");
	}

	public void storePI(int nodeId, CharArrayReference target, CharArrayReference value, int depth,
		CharArrayReference whiteSpace, boolean isComplete) throws TLException {
		content(depth);
		m_out.append("<?").append(target);
		if (value != null && value.length() > 0)
			m_out.append(whiteSpace == null || whiteSpace.length() == 0 ? " " : whiteSpace.toString()).append(value);
		m_out.append("?>");
	}

	public void storeBinary(int nodeId, CharArrayReference contentType, byte[] value, int offset, int length,
		int depth, boolean isComplete) throws TLException {
		content(depth);
		byte[] part = new byte[m_binaryRest.length + length];
		System.arraycopy(m_binaryRest, 0, part, 0, m_binaryRest.length);
		System.arraycopy(value, offset, part, m_binaryRest.length, length);
		// All bytes are encoded when the content ends, otherwise only a multiple of three, so no
		// padding appears mid-stream; e.g. 7 bytes not complete: 6 bytes give 8 base64 chars and 1
		// byte waits for the next part.
		int whole = isComplete ? part.length : part.length - part.length % 3;
		m_out.append(Base64.getEncoder().encodeToString(Arrays.copyOf(part, whole)));
		m_binaryRest = Arrays.copyOfRange(part, whole, part.length);
	}

	public void storeTypedValue(TypedValue value) throws TLException {
		// An empty value writes nothing, not even a separator.
		if (value.isEmpty())
			return;
		closeTo(0);
		// Adjacent atomic values are separated by the options' item separator, e.g. values 1 then
		// 2 give 1, the separator, then 2.
		if (m_lastWasValue)
			m_out.append(m_options.getItemSeparator());
		escape(value, 0);
		m_lastWasValue = true;
		flushIfFull();
	}

	public void setComplete() throws TLException {
		closeTo(0);
		flush();
	}

	/** Prepares for a node event of depth {@code depth}: ends open start tags and finished elements. */
	private void content(int depth) throws TLException {
		// The default declaration comes only before the first top-level node of a document and
		// only while no element is open.
		if (m_declarationDue && depth == 0 && m_depths.isEmpty()) {
			m_declarationDue = false;
			m_out.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		}
		// Elements at this depth or deeper are siblings of this node or their descendants, so they
		// end before it starts.
		closeTo(depth);
		if (m_startTagOpen) {
			m_out.append('>');
			m_startTagOpen = false;
		}
		// A top-level node breaks a run of atomic values, so the next value is not preceded by a
		// separator.
		if (depth == 0)
			m_lastWasValue = false;
		flushIfFull();
	}

	/** Ends every open element of depth {@code depth} or more. */
	private void closeTo(int depth) throws TLException {
		// Pops from the innermost element outwards; with no open element owner() is
		// Integer.MIN_VALUE and the loop stops.
		while (!m_depths.isEmpty() && owner() >= depth) {
			int last = m_depths.size() - 1;
			// An element whose start tag is still open has no content and ends as an empty tag
			// with '/>'.
			if (m_startTagOpen)
				m_out.append("/>");
			else {
				if (m_options.isIndent())
					indent(m_depths.get(last));
				m_out.append("</").append(m_names.get(last)).append('>');
			}
			m_startTagOpen = false;
			m_names.remove(last);
			m_depths.remove(last);
			m_scope.popScope();
		}
	}

	private int owner() {
		return m_depths.isEmpty() ? Integer.MIN_VALUE : m_depths.get(m_depths.size() - 1);
	}

	private void indent(int depth) {
		m_out.append('\n');
		for (int i = 0; i < depth; i++)
			m_out.append('\t');
	}

	/** The lexical name; an element or attribute in a namespace without a prefix gets a generated one. */
	private String qualify(CharArrayReference prefix, QName name, boolean element) {
		CharArrayReference uri = name.getNamespaceURI();
		// A given prefix is always kept; an unprefixed element keeps its local name and relies on
		// the default namespace that declare writes.
		if (prefix != null && prefix.length() > 0)
			return prefix + ":" + name.getLocalName();
		if (uri == null || element)
			return name.getLocalName().toString();
		// An unprefixed attribute in a namespace reuses a prefix already bound to that URI, else
		// takes the next generated one, e.g. ns0 while m_generated is 0.
		CharArrayReference bound = m_scope.resolveReverse(uri, false);
		return (bound != null ? bound.toString() : "ns" + m_generated) + ":" + name.getLocalName();
	}

	/** Adds the declaration the name of the open start tag needs, if it is not in scope. */
	private void declare(CharArrayReference prefix, QName name, boolean element) {
		CharArrayReference uri = name.getNamespaceURI();
		if (prefix == null || prefix.length() == 0) {
			if (element) {
				CharArrayReference bound = m_scope.get(null);
				// A default namespace is written when it differs from the binding in scope; an
				// element in no namespace under a bound default gets xmlns="".
				if (uri == null ? bound != null : bound == null || !bound.equals(uri)) {
					m_scope.declare(null, uri);
					m_out.append(" xmlns=\"").append(uri == null ? "" : uri.toString()).append('"');
				}
				return;
			}
			// An attribute in no namespace needs nothing, and one whose URI has a prefix in scope
			// already used it in qualify; otherwise the generated prefix that qualify named is
			// declared here.
			if (uri == null || m_scope.resolveReverse(uri, false) != null)
				return;
			prefix = new com.drabenix.util.CharString("ns" + m_generated++);
		}
		CharArrayReference bound = m_scope.get(prefix);
		// A prefixed name is declared only when its URI is not already bound to that prefix.
		if (uri != null && (bound == null || !bound.equals(uri))) {
			m_scope.declare(prefix, uri);
			m_out.append(" xmlns:").append(prefix).append("=\"");
			XMLConstants.encode(m_out, uri, 0, uri.length(), true);
			m_out.append('"');
		}
	}

	private void escape(CharSequence value, int quote) {
		XMLConstants.encode(m_out, value, 0, value.length(), quote != 0);
	}

	private void flushIfFull() throws TLException {
		// Flushing waits until the buffer passes 8192 chars; with a caller's buffer it never
		// happens.
		if (m_writer != null && m_out.length() > 8192)
			flush();
	}

	private void flush() throws TLException {
		if (m_writer == null)
			return;
		try {
			m_writer.write(m_out.getArray(), m_out.getOffset(), m_out.getLength());
			m_writer.flush();
			// The buffer is cleared only after a successful write; an IOException becomes a
			// StoreException.
			m_out.clear();
		} catch (IOException e) {
			throw new StoreException(e.getMessage(), e);
		}
	}
}
