package com.drabenix.xquery.common;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;

/**
 * A node of a schema definition: one distinct path of a collection's documents (name, node kind,
 * data type, depth, parent), known by its handle.
 */
public interface MetaNode {
	QName getName();

	boolean isComplex();

	void setComplex(boolean complex);

	int getDepth();

	/** A node kind code (NodeKind). */
	int getNodeType();

	/** A data type id (DataTypes). */
	int getDataType();

	/** The content type of binary nodes, or null. */
	CharArrayReference getContentType();

	int getHandle();

	void setHandle(int handle);

	MetaNode getParent();

	void setParent(MetaNode parent);

	/** Told when a child of the given kind is added under this node. */
	void childNotification(int type, MetaNode child);

	/** Told when an attribute of the given kind is added under this node. */
	void attributeNotification(int type, MetaNode attribute);
}
