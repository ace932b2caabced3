package com.drabenix.xquery.common;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;

/**
 * The structural summary of a Queriable's documents: its MetaNodes by handle, and the navigation
 * the optimizer uses to select them into a SchemaIterator. A null name or ANY matches every name;
 * a null component every type.
 */
public interface SchemaDefinition {
	/** The node above every document root. */
	MetaNode PSEUDO_ROOT = new GenericMetaNode(0, new QName(), NodeKind.DOCUMENT, 0, null);
	/** The name matching every name. */
	QName ANY = QName.ANY;

	MetaNode getRoot();

	/** The node with that handle, or null. */
	MetaNode getMetaNode(int handle);

	int getNodeCount();

	/** Selects the nodes reached from context on the axis (AxisTypes) with that name and type. */
	void getMetaNodes(SchemaIterator selector, int axis, QName name, SchemaComponent component, MetaNode context);

	/** Selects the binary nodes below context on the axis, of that encoding (null: any). */
	void getBinaryMetaNodes(SchemaIterator selector, int axis, CharSequence encoding, MetaNode context);

	void getChildNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context);

	void getDescendantNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context, boolean orSelf);

	void getAncestorNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context, boolean orSelf);

	void getParentNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context);

	void getAttributeNodes(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context);

	void getSelfNode(SchemaIterator selector, QName name, SchemaComponent component, MetaNode context);
}
