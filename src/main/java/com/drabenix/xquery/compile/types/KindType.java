package com.drabenix.xquery.compile.types;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.NodeItem;

/**
 * A node type: a node kind test (element(), attribute(name), text(), node(), ...) with an optional
 * name, or item() itself.
 */
public class KindType implements ItemType {

	/** The kind of node(), which every node matches. */
	public static final int ANY_NODE = -2;
	/** The kind of item(), which every item matches. */
	public static final int ANY_ITEM = -3;

	private final int m_kind;
	private final QName m_name;
	private final int m_dataType;

	public KindType(int kind, QName name) {
		this(kind, name, DataTypes.UNTYPED_ATOMIC);
	}

	public KindType(int kind, QName name, int dataType) {
		m_kind = kind;
		m_name = name;
		m_dataType = dataType;
	}

	public QName getTypeName() {
		return null;
	}

	public int getNodeType() {
		return m_kind < 0 ? -1 : m_kind;
	}

	public QName getNodeName() {
		return m_name;
	}

	public int getBasicType() {
		return m_dataType;
	}

	public ItemType fnDataItemType(QueryRuntime runtime, String lexical) {
		BaseAtomicType type = BaseAtomicType.getBaseAtomicType(m_dataType);
		return type != null && m_dataType != DataTypes.ANY_TYPE && m_dataType != DataTypes.UNTYPED ? type
			: BaseAtomicType.XS_UNTYPED_ATOMIC;
	}

	/** Nodes are untyped: the component of xs:anyType (xs:untypedAtomic for text and attributes). */
	public SchemaComponent getSchemaComponent() {
		BaseAtomicType type = BaseAtomicType.getBaseAtomicType(m_dataType);
		return m_kind == NodeTypes.ELEMENT || m_kind == NodeTypes.DOCUMENT || m_kind < 0 || type == null
			? SchemaComponent.NODE_SCHEMA_COMP : type.getSchemaComponent();
	}

	public boolean matches(Object item) {
		if (m_kind == ANY_ITEM)
			return true;
		if (!(item instanceof NodeItem))
			return false;
		NodeItem node = (NodeItem) item;
		if (m_kind != ANY_NODE && node.getKind() != m_kind)
			return false;
		return m_name == null || node.getName() != null && m_name.matches(node.getName());
	}

	public String toString() {
		String kind = m_kind == ANY_ITEM ? "item" : m_kind == ANY_NODE ? "node"
			: m_kind == NodeTypes.DOCUMENT ? "document-node" : NodeTypes.getNameById(m_kind);
		return kind + "(" + (m_name == null ? "" : m_name.toString()) + ")";
	}
}
