/*
 * Receives events from its Sink base as items are walked, and forwards them to an OutputSequence.
 * Each node event takes the next node id, counting from 1 over the writer's lifetime. Depth rises
 * at each element start and falls at its end, so an element's contents sit one level below it.
 * Atomic values become typed values.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;

/**
 * A sink writing the result into an {@link OutputSequence}: atomic values as typed values, nodes
 * as their events with node ids numbered from 1 and depths from the given base (a top-level node
 * has the base depth; a document's root element the depth of the document).
 */
public class OutputWriter extends Sink {

	private final OutputSequence m_output;
	/**
	 * Starts at the base depth and always holds the depth for the next child event.
	 */
	private int m_depth;
	/**
	 * Pre-incremented, so the first id stored is 1.
	 */
	private int m_nodeId;

	public OutputWriter(OutputSequence output) {
		this(output, 0);
	}

	public OutputWriter(OutputSequence output, int baseDepth) {
		m_output = output;
		m_depth = baseDepth;
	}

	public OutputSequence getOutput() {
		return m_output;
	}

	private static CharArrayReference chars(String s) {
		return s == null ? null : new CharString(s);
	}

	private static CharArrayReference prefix(String prefix) {
		// Null and empty prefixes are both stored as null.
		return prefix == null || prefix.isEmpty() ? null : new CharString(prefix);
	}

	protected void onDocument(String uri, PropertyAccessor properties) throws TLException {
		// Properties are passed on only when the document has them.
		if (properties != null)
			m_output.storeDocument(chars(uri), properties);
		else
			m_output.storeDocument(chars(uri));
	}

	protected void onEndDocument() throws TLException {
		m_output.endDocument();
	}

	protected void onElement(QName name, String prefix) throws TLException {
		// Stored at the current depth, then the depth rises. With base 0, the element sits at 0
		// and its attributes and children at 1.
		m_output.storeElement(++m_nodeId, prefix(prefix), name, m_depth++, null, false);
	}

	protected void onNamespace(String prefix, String uri) throws TLException {
		// Namespaces and attributes share the depth of the element's contents, which is element
		// depth + 1.
		m_output.storeNamespace(++m_nodeId, prefix(prefix), chars(uri), m_depth, null, true);
	}

	protected void onAttribute(QName name, String prefix, String value) throws TLException {
		m_output.storeAttribute(++m_nodeId, prefix(prefix), name, chars(value), m_depth, null, null, true);
	}

	protected void onAttributeItem(QName name, String prefix, String value) throws TLException {
		onAttribute(name, prefix, value);
	}

	protected void onText(String value) throws TLException {
		m_output.storeText(++m_nodeId, chars(value), m_depth, true);
	}

	protected void onCData(String value) throws TLException {
		m_output.storeCData(++m_nodeId, chars(value), m_depth, true);
	}

	protected void onComment(String value) throws TLException {
		m_output.storeComment(++m_nodeId, chars(value), m_depth, true);
	}

	protected void onPI(String target, String value) throws TLException {
		// Passes a single-space string only when the instruction has content, and null for an
		// empty value.
		m_output.storePI(++m_nodeId, chars(target), chars(value), m_depth, value.isEmpty() ? null : chars(" "), true);
	}

	protected void onEndElement() {
		// Must pair with every onElement, or the depths of all later nodes drift.
		m_depth--;
	}

	protected void onAtomic(Atomic value) throws TLException {
		// Atomic values take no node id and leave the depth unchanged.
		m_output.storeTypedValue(Values.toTypedValue(value));
	}
}
