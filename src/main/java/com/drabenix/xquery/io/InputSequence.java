package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;

/**
 * A pull cursor over a sequence of items (nodes with their subtrees, or atomic values). It starts
 * before the first item; next() moves onto the next item, after which the InputItem methods
 * describe that item and store() writes it. storeAll() writes all remaining items.
 * A data source's load methods give a sequence of document nodes.
 */
public interface InputSequence extends InputItem {
	/** Whether another item follows the current one. */
	boolean hasNext() throws TLException;

	/** Moves onto the next item; false when there is none. */
	boolean next() throws TLException;

	/** Writes every remaining item to the output, node depths shifted by depth. */
	void storeAll(OutputSequence output, int depth) throws TLException;

	/** Opens the sequence for reading (after create/includeMetaNode on native cursors). */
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

	/** Positions the sequence on the named document of its collection. */
	void targetDocument(CharArrayReference documentId) throws TLException;
}
