package com.drabenix.xquery.compile.types;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;

/**
 * The type of one item: an atomic type ({@link BaseAtomicType}), a node kind with an optional name
 * ({@link KindType}) or item() ({@link Item#ITEM}).
 */
public interface ItemType {

	/** The name of an atomic type (e.g. xs:string); null for node kinds and item(). */
	QName getTypeName();

	/** The node kind code (util.xml.NodeTypes) of a node type, or -1. */
	int getNodeType();

	/** The name a node type requires, or null for any name. */
	QName getNodeName();

	/** The type id (util.xml.DataTypes) of the typed values of items of this type. */
	int getBasicType();

	/**
	 * The type of fn:data() applied to an item of this type: the atomic type itself, or the type of
	 * a node's typed value.
	 */
	ItemType fnDataItemType(QueryRuntime runtime, String lexical);

	/** The schema component annotating items of this type (the built-in type of atomic values). */
	SchemaComponent getSchemaComponent();

	/** Whether the engine item (a node or an atomic value) is of this type. */
	boolean matches(Object item);
}
