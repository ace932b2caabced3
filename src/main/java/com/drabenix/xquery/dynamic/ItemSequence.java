/*
 * Presents a list of engine items, Atomic values and NodeItem nodes, as a cursor-based input
 * sequence. The cursor starts before the first item, and next() moves it forward. Every accessor
 * reads the item under the cursor through current(), which yields null before the start or past
 * the end. An atomic value answers with its own typed value and base type. A node answers with its
 * string value as an untyped value, a kind type, and the identity, depth, name, URI and properties
 * of its NodeTree. rest() hands over the unread items and leaves the cursor past the end.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.compile.types.KindType;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.NodeOrdinal;

import java.util.ArrayList;
import java.util.List;

/**
 * An InputSequence over engine items, as extension functions and update processors receive
 * sequences from queries.
 */
public class ItemSequence extends AbstractInputSequence {

	/**
	 * Kept as given, not copied, so the caller's later changes to the list show through.
	 */
	private final List<Object> m_items;
	/**
	 * -1 means before the first item, and size() means past the end, which only rest() sets.
	 */
	private int m_position = -1;

	public ItemSequence(List<Object> items) {
		m_items = items;
	}

	/** The items not read yet. */
	List<Object> rest() {
		// With 5 items and the cursor at index 1, this copies items 2 to 4. At -1 it copies all of
		// them. The copy keeps the result apart from a subList view of m_items.
		List<Object> rest = new ArrayList<Object>(m_items.subList(m_position + 1, m_items.size()));
		// After this, hasNext() is false and current() yields null.
		m_position = m_items.size();
		return rest;
	}

	private Object current() {
		return m_position >= 0 && m_position < m_items.size() ? m_items.get(m_position) : null;
	}

	/** The engine item the sequence is positioned on, or null. */
	public Object getItem() {
		return current();
	}

	public boolean hasNext() {
		// With 3 items at position 2, 3 < 3 is false, so the last item has been reached.
		return m_position + 1 < m_items.size();
	}

	public boolean next() {
		if (!hasNext())
			return false;
		m_position++;
		return true;
	}

	public boolean isEmpty() {
		return m_items.isEmpty();
	}

	protected boolean isPositioned() {
		return m_position >= 0;
	}

	public void reset() {
		m_position = -1;
	}

	public boolean isAtomic() {
		return current() instanceof Atomic;
	}

	public TypedValue getTypedValue() throws TLException {
		Object item = current();
		if (item instanceof Atomic)
			return Values.toTypedValue((Atomic) item);
		// Any other non-null item is taken as a NodeItem and is read through its string value
		// wrapped as untyped.
		return item == null ? null : Values.toTypedValue(Atomic.untyped(((NodeItem) item).getStringValue()));
	}

	public ItemType getItemType() throws TLException {
		Object item = current();
		if (item instanceof NodeItem)
			return new KindType(((NodeItem) item).getKind(), ((NodeItem) item).getName());
		return item == null ? null : BaseAtomicType.getBaseAtomicType(((Atomic) item).getType());
	}

	/**
	 * The identity of a node read from a data source: its document's URI and the node id its event
	 * carried (NodeOrdinal); null for constructed nodes and values.
	 */
	public UniqueId getUniqueId() {
		Object item = current();
		// Atomic values and nodes without a source id (-1) have no identity.
		if (!(item instanceof NodeItem) || ((NodeItem) item).getSourceId() < 0)
			return null;
		NodeTree tree = ((NodeItem) item).getTree();
		if (tree == null || tree.getDocumentURI() == null)
			return null;
		UniqueId id = new UniqueId(new CharString(tree.getDocumentURI()));
		id.setUniqueId(new NodeOrdinal(((NodeItem) item).getSourceId()));
		return id;
	}

	public int getDepth() {
		int depth = 0;
		Object item = current();
		// Counts ancestors up to but excluding a document node. A child of a document's root
		// element gets 1, the root element 0, and a parentless node 0.
		if (item instanceof NodeItem)
			for (NodeItem n = ((NodeItem) item).getParent(); n != null && n.getKind() != NodeTypes.DOCUMENT; n = n.getParent())
				depth++;
		return depth;
	}

	public void getNodeName(XSQName name) {
		Object item = current();
		// Atomic values and unnamed nodes, such as text and comments, leave the name empty.
		QName qname = item instanceof NodeItem ? ((NodeItem) item).getName() : null;
		if (qname == null)
			name.makeEmpty();
		else
			name.attach(((NodeItem) item).getPrefix(), qname);
	}

	public void getDocumentURI(XSString uri) {
		Object item = current();
		NodeTree tree = item instanceof NodeItem ? ((NodeItem) item).getTree() : null;
		if (tree == null || tree.getDocumentURI() == null)
			uri.makeEmpty();
		else
			uri.attach(tree.getDocumentURI());
	}

	public void getProperty(TypedValue value, QName property) throws TLException {
		Object item = current();
		PropertyAccessor properties = item instanceof NodeItem && ((NodeItem) item).getTree() != null
			? ((NodeItem) item).getTree().getProperties() : null;
		if (properties == null)
			value.makeEmpty();
		else
			properties.getProperty(value, property);
	}

	public void store(int baseDepth, OutputSequence output, int documentDepth) throws TLException {
		Object item = current();
		// Writes only the current item and ignores documentDepth. A new writer on each call
		// restarts node ids at 1, and the top-level node gets baseDepth.
		if (item != null)
			new OutputWriter(output, baseDepth).item(item);
	}
}
