package com.drabenix.xquery.dynamic.nodes;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.EventReader;
import com.drabenix.xquery.dynamic.Sink;
import com.drabenix.xquery.io.InputSequence;

/**
 * Counts the nodes a sequence holds (every node of every item's subtree, attributes included; an
 * atomic value counts as one), as an update records how many nodes it adds.
 */
public class NodeCount {

	/** The number of nodes of the remaining items of the sequence, which it consumes. */
	public int count(InputSequence sequence) throws TLException {
		Counter counter = new Counter();
		EventReader reader = new EventReader(counter);
		while (sequence.next())
			sequence.store(0, reader, 0);
		reader.setComplete();
		return counter.m_count;
	}

	/** A sink counting what it receives. */
	private static final class Counter extends Sink {
		private int m_count;

		protected void onDocument(String uri, PropertyAccessor properties) { m_count++; }
		protected void onEndDocument() { }
		protected void onElement(QName name, String prefix) { m_count++; }
		protected void onNamespace(String prefix, String uri) { }
		protected void onAttribute(QName name, String prefix, String value) { m_count++; }
		protected void onAttributeItem(QName name, String prefix, String value) { m_count++; }
		protected void onText(String value) { m_count++; }
		protected void onComment(String value) { m_count++; }
		protected void onPI(String target, String value) { m_count++; }
		protected void onEndElement() { }
		protected void onAtomic(Atomic value) { m_count++; }
	}
}
