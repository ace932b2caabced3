package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.AbstractInputSequence;

/**
 * Atomization (fn:data): the typed value of a node, an atomic value itself. Nodes of the engine
 * are untyped: elements, documents, attributes and text give xs:untypedAtomic, comments and
 * processing instructions xs:string. An instance atomizes the current item of an input sequence.
 */
public class Atomizer {

	private TypedValue m_value;

	/** The typed value of the current item of the sequence. */
	public TypedValue atomize(AbstractInputSequence sequence) throws TLException {
		m_value = sequence.getTypedValue();
		return m_value;
	}

	/** Drops the value last returned. */
	public void release() {
		m_value = null;
	}

	/** The typed value of an engine item. */
	public static Atomic toAtomic(Object item) {
		if (item instanceof Atomic)
			return (Atomic) item;
		NodeItem node = (NodeItem) item;
		int kind = node.getKind();
		if (kind == NodeTypes.COMMENT || kind == NodeTypes.PROCESSING_INSTRUCTION)
			return Atomic.of(node.getStringValue());
		return Atomic.untyped(node.getStringValue());
	}

	/** The atomized items of a sequence. */
	public static Iter atomize(final Iter items) {
		return new Iter() {
			public Object next() throws TLException {
				Object item = items.next();
				return item == null ? null : toAtomic(item);
			}
		};
	}
}
