package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.common.NodeKind;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;

import java.util.Collections;
import java.util.Iterator;

/**
 * Base InputSequence. Without overrides it is the empty sequence; a subclass gives hasNext/next
 * and the current item (getTypedValue, getItemType, store), and inherits storeAll, which stores
 * the current item, or all items when the sequence is not positioned (see isPositioned), and the
 * atomic-value defaults of the item methods.
 */
public abstract class AbstractInputSequence implements InputSequence, Iterable {

	protected AbstractInputSequence() {}

	public boolean hasNext() throws TLException {
		return false;
	}

	public boolean next() throws TLException {
		return false;
	}

	public boolean isEmpty() throws TLException {
		return !hasNext();
	}

	/** The current atomic value, or null when there is no current item. */
	public TypedValue getTypedValue() throws TLException {
		return null;
	}

	/** The atomic type of the current value, or null. */
	public ItemType getItemType() throws TLException {
		final TypedValue value = getTypedValue();
		return value == null ? null : BaseAtomicType.getBaseAtomicType(value.getTypeId());
	}

	public boolean isAtomic() {
		return true;
	}

	public boolean isContext() {
		return false;
	}

	public int getDepth() {
		return 0;
	}

	public UniqueId getUniqueId() throws TLException {
		return null;
	}

	public void getNodeKind(XSString kind) throws TLException {
		final ItemType type = isAtomic() ? null : getItemType();
		if (type != null)
			NodeKind.attach(type.getNodeType(), kind);
		else
			kind.makeEmpty();
	}

	public void getNodeName(XSQName name) throws TLException {
		name.makeEmpty();
	}

	public void getDocumentURI(XSString uri) throws TLException {
		uri.makeEmpty();
	}

	/** Stores the current value as an atomic value. */
	public void store(int baseDepth, OutputSequence output, int documentDepth) throws TLException {
		final TypedValue value = getTypedValue();
		if (value != null)
			output.storeTypedValue(value);
	}

	/** Stores the current item, or, before the first next(), every item (moving onto the last). */
	public void storeAll(OutputSequence output, int depth) throws TLException {
		if (isPositioned())
			store(depth, output, depth);
		else
			while (next())
				store(depth, output, depth);
	}

	/**
	 * Whether next() has moved the sequence onto an item; by default, whether it has a current
	 * value. Sequences that count their position override it.
	 */
	protected boolean isPositioned() throws TLException {
		final TypedValue value = getTypedValue();
		return value != null && !value.isEmpty();
	}

	public void getProperty(TypedValue value, QName property) throws TLException {
		value.makeEmpty();
	}

	public Iterator<PropertyDefinition> getProperties() {
		return Collections.<PropertyDefinition>emptyList().iterator();
	}

	public void start() throws TLException {
	}

	public void end() throws TLException {
		release();
	}

	public void reset() throws TLException {
	}

	public void release() {
	}

	/** Native cursors only; a sequence that already has its content has nothing to set up. */
	public void create(String lexical, int steps, int mode, boolean documentNodeIncluded) throws TLException {
	}

	public void includeMetaNode(int metaNodeIndex, int step) throws TLException {
	}

	public InputSequence load(String lexical, int steps, int mode, boolean documentNodeIncluded, boolean forUpdate)
		throws TLException {
		throw new UnsupportedOperationException(getClass().getName() + " does not load paths");
	}

	/** Skips forward to the first item of the named document. */
	public void targetDocument(CharArrayReference documentId) throws TLException {
		final XSString uri = new XSString();
		while (next()) {
			getDocumentURI(uri);
			if (!uri.isEmpty() && URI.names(uri, documentId))
				return;
		}
	}

	public void useIteration(boolean iterated) throws TLException {
	}

	public NodeIterator getIterator() throws TLException {
		return null;
	}

	/** The sequence whose items this one gives: itself, unless it wraps another. */
	public InputSequence getInputSequence() {
		return this;
	}
}
