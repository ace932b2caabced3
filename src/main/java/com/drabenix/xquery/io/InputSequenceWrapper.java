/*
 * Forwards every InputSequence call to one delegate, always fetched through getInputSequence, so a
 * subclass that overrides that getter redirects all forwarding at once (ProxiedIOSequence builds
 * its delegate there lazily). The pushdown calls (distinct, exists, empty and the three restrict
 * overloads) also need the delegate to be Restrictable. The Iterable calls do nothing, or return
 * null, when the delegate is not Iterable. setWrapped can swap the delegate at any time; later
 * calls go to the new one and nothing carries over from the old.
 */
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
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.io.pushdown.BinaryRestriction;
import com.drabenix.xquery.io.pushdown.ExistentialRestriction;
import com.drabenix.xquery.io.pushdown.PropertyRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.io.pushdown.SimpleRestriction;

import java.util.Iterator;

/**
 * An InputSequence forwarding every call to a delegate that can be replaced (setWrapped); the
 * restrictions go to a delegate that takes them (a native sequence's wrappers require one).
 */
public class InputSequenceWrapper implements InputSequenceDecorator, Iterable {
	/**
	 * The delegate, null after the no-arg constructor until setWrapped; while it is null, every
	 * forwarding call throws NullPointerException unless a subclass's getInputSequence supplies a
	 * delegate.
	 */
	protected InputSequence m_inputSequence;

	public InputSequenceWrapper() {}

	public InputSequenceWrapper(InputSequence sequence) {
		m_inputSequence = sequence;
	}

	/**
	 * Replaces the delegate without ending or releasing the old one, so a caller swapping in the
	 * middle of a read must close the old one itself.
	 */
	public void setWrapped(InputSequence sequence) {
		m_inputSequence = sequence;
	}

	/**
	 * Goes through getInputSequence, so an overriding getter is seen here too.
	 */
	public InputSequence getWrapped() {
		return getInputSequence();
	}

	public InputSequence getInputSequence() {
		return m_inputSequence;
	}

	/**
	 * The restriction calls cast the delegate to Restrictable, so a delegate that does not
	 * implement it throws ClassCastException; wrap only sequences that accept pushdown when these
	 * may be called.
	 */
	public void distinct() throws TLException { ((Restrictable) getInputSequence()).distinct(); }
	public void exists(int conditionSet, ExistentialRestriction restriction) throws TLException {
		((Restrictable) getInputSequence()).exists(conditionSet, restriction);
	}
	public void empty(int conditionSet, ExistentialRestriction restriction) throws TLException {
		((Restrictable) getInputSequence()).empty(conditionSet, restriction);
	}
	public void restrict(int conditionSet, SimpleRestriction restriction) throws TLException {
		((Restrictable) getInputSequence()).restrict(conditionSet, restriction);
	}
	public void restrict(int conditionSet, PropertyRestriction restriction) throws TLException {
		((Restrictable) getInputSequence()).restrict(conditionSet, restriction);
	}
	public void restrict(int conditionSet, BinaryRestriction restriction) throws TLException {
		((Restrictable) getInputSequence()).restrict(conditionSet, restriction);
	}
	/**
	 * The plain forwards below add no checks or state, so their results and exceptions are the
	 * delegate's.
	 */
	public boolean hasNext() throws TLException { return getInputSequence().hasNext(); }
	public boolean next() throws TLException { return getInputSequence().next(); }
	public void storeAll(OutputSequence output, int depth) throws TLException { getInputSequence().storeAll(output, depth); }
	public void start() throws TLException { getInputSequence().start(); }
	public void end() throws TLException { getInputSequence().end(); }
	public void reset() throws TLException { getInputSequence().reset(); }
	public void create(String lexical, int steps, int mode, boolean documentNodeIncluded) throws TLException {
		getInputSequence().create(lexical, steps, mode, documentNodeIncluded);
	}
	public void includeMetaNode(int metaNodeIndex, int step) throws TLException { getInputSequence().includeMetaNode(metaNodeIndex, step); }
	public InputSequence load(String lexical, int steps, int mode, boolean documentNodeIncluded, boolean forUpdate)
		throws TLException {
		return getInputSequence().load(lexical, steps, mode, documentNodeIncluded, forUpdate);
	}
	public void getDocumentURI(XSString uri) throws TLException { getInputSequence().getDocumentURI(uri); }
	public void targetDocument(CharArrayReference documentId) throws TLException { getInputSequence().targetDocument(documentId); }
	public ItemType getItemType() throws TLException { return getInputSequence().getItemType(); }
	public int getDepth() { return getInputSequence().getDepth(); }
	public UniqueId getUniqueId() throws TLException { return getInputSequence().getUniqueId(); }
	public void getNodeKind(XSString kind) throws TLException { getInputSequence().getNodeKind(kind); }
	public void getNodeName(XSQName name) throws TLException { getInputSequence().getNodeName(name); }
	public TypedValue getTypedValue() throws TLException { return getInputSequence().getTypedValue(); }
	public boolean isEmpty() throws TLException { return getInputSequence().isEmpty(); }
	public boolean isAtomic() { return getInputSequence().isAtomic(); }
	public boolean isContext() { return getInputSequence().isContext(); }
	public void store(int baseDepth, OutputSequence output, int documentDepth) throws TLException {
		getInputSequence().store(baseDepth, output, documentDepth);
	}
	public void release() { getInputSequence().release(); }
	public void getProperty(TypedValue value, QName property) throws TLException { getInputSequence().getProperty(value, property); }
	public Iterator<PropertyDefinition> getProperties() { return getInputSequence().getProperties(); }

	/**
	 * Only an Iterable delegate gets the hint; for any other it is dropped without error.
	 */
	public void useIteration(boolean iterated) throws TLException {
		if (getInputSequence() instanceof Iterable)
			((Iterable)getInputSequence()).useIteration(iterated);
	}

	/**
	 * Null both when the delegate is not Iterable and when its own getIterator offers none, so
	 * callers must handle null in either case.
	 */
	public NodeIterator getIterator() throws TLException {
		return getInputSequence() instanceof Iterable ? ((Iterable)getInputSequence()).getIterator() : null;
	}
}
