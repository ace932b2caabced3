package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;

/**
 * A pull cursor over a sequence of items (nodes with their subtrees, or atomic values). It starts
 * before the first item, not positioned; start() (InputUtility.setupForRead) opens it for reading
 * without moving it. next() moves onto the next item, after which the InputItem methods describe
 * that item and store() writes it.
 * <p>
 * storeAll() on a positioned sequence writes its current item whole (a node with its subtree), as
 * store() does; on a sequence not positioned yet (never moved by next(), or reset) it writes its
 * items from the start, which leaves it on its last item. So a sequence is copied whole by one
 * storeAll() before any next(), or item by item by {@code while (next()) storeAll(...)} or, when
 * already on its first item, {@code do storeAll(...) while (next())}.
 * <p>
 * A data source's load methods give a sequence of document nodes.
 */
public interface InputSequence extends InputItem {
	/** Whether another item follows the current one. */
	boolean hasNext() throws TLException;

	/** Moves onto the next item; false when there is none. */
	boolean next() throws TLException;

	/**
	 * Writes the current item to the output, or, when the sequence is not positioned, all its items;
	 * node depths are shifted by depth.
	 */
	void storeAll(OutputSequence output, int depth) throws TLException;

	/**
	 * Opens the sequence for reading (after create/includeMetaNode on native cursors); it stays
	 * before its first item.
	 */
	void start() throws TLException;

	/** Ends reading and releases what the sequence holds. */
	void end() throws TLException;

	/** Moves back before the first item. */
	void reset() throws TLException;

	/** Sets up a native cursor over the path expression; other sequences ignore it. */
	void create(String lexical, int steps, int mode, boolean documentNodeIncluded) throws TLException;

	/** Adds a schema node to the native cursor's selection; other sequences ignore it. */
	void includeMetaNode(int metaNodeIndex, int step) throws TLException;

	/** A new sequence over the path expression, relative to this one. */
	InputSequence load(String lexical, int steps, int mode, boolean documentNodeIncluded, boolean forUpdate)
		throws TLException;

	/** Attaches the URI of the current item's document, or makes it empty. */
	void getDocumentURI(XSString uri) throws TLException;

	/** Positions the sequence before the named document of its collection: next() moves onto it. */
	void targetDocument(CharArrayReference documentId) throws TLException;
}
