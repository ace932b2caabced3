package com.drabenix.xquery.update;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputItem;
import com.drabenix.xquery.io.InputSequence;

/**
 * Applies the updates of a query to its target documents: the engine calls initialize and start,
 * then one call per update primitive on target nodes (InputItem, identified by UniqueId), then end,
 * which writes the changed documents. Target and content sequences arrive positioned on their first
 * item (a processor stores the content by {@code do storeAll(...) while (next())}).
 */
public interface UpdateProcessor {
	void initialize(QueryRuntime runtime, LockModel lockModel) throws TLException;

	void start() throws TLException;

	void end() throws TLException;

	/** Inserts the content before (or after, when afterTarget) the target. */
	void insert(InputItem target, InputSequence content, boolean afterTarget) throws TLException;

	/** Inserts the content as first (or last, when asLast) children of the target. */
	void insertChild(InputItem target, InputSequence content, boolean asLast) throws TLException;

	void delete(InputItem target) throws TLException;

	void replace(InputItem target, InputSequence replacement) throws TLException;

	void replaceValue(InputItem target, TypedValue value) throws TLException;

	void replaceValue(InputItem target, InputSequence value) throws TLException;

	void rename(InputItem target, XSQName name) throws TLException;

	/** Whether the updates must arrive in document order. */
	boolean isDocumentOrderRequired();

	/** The number of updates that could not be applied (locked documents). */
	int countFailedUpdates() throws TLException;

	/** Locks the target documents of the expression before the updates run. */
	void lock(String expression, InputSequence target) throws TLException;
}
