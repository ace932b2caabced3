package com.drabenix.xquery.io;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xml.types.XSQName;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.compile.types.ItemType;

/**
 * One item of a sequence: a node (with its subtree) or an atomic value. Node kinds are the codes
 * of ItemType.getNodeType(): 0 XML declaration, 1 element, 2 attribute, 3 text, 4 CDATA,
 * 7 processing instruction, 8 comment, 9 document, 10 document type, 13 namespace, 18 binary,
 * 19 white space.
 */
public interface InputItem extends PropertyAccessor {
	/** The item's type: a node kind with its name, or an atomic type. */
	ItemType getItemType() throws TLException;

	/** The depth of the node in its document (the root element is 0). */
	int getDepth();

	/** The identity of the node (document id and node id), or null for values. */
	UniqueId getUniqueId() throws TLException;

	/** Attaches the node kind ("element", "document-node"...) or makes the value empty. */
	void getNodeKind(XSString kind) throws TLException;

	/** Attaches the node's name, or makes the value empty for unnamed nodes and values. */
	void getNodeName(XSQName name) throws TLException;

	/** The typed value of a node or the atomic value itself. */
	TypedValue getTypedValue() throws TLException;

	boolean isEmpty() throws TLException;

	boolean isAtomic();

	/** True when the item is the context the sequence was opened on. */
	boolean isContext();

	/**
	 * Writes the item (a node with its whole subtree) to the output; node depths are shifted by
	 * baseDepth. documentDepth is the depth of the enclosing document node in the output.
	 */
	void store(int baseDepth, OutputSequence output, int documentDepth) throws TLException;

	void release();
}
