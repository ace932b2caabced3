/*
 * Builds one shared instance per built-in atomic type when the class loads, stored in a table
 * indexed by the DataTypes type id, and names a few common types as constants taken from that
 * table. Lookups by id, by schema component and by xs: local name all read the same table, so two
 * lookups of one type give the same instance. Type tests delegate derivation to
 * DataTypes.isDerivedFrom.
 */
package com.drabenix.xquery.compile.types;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.SchemaComponent;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.dynamic.Atomic;

/**
 * The built-in atomic types, one instance per type id of util.xml.DataTypes.
 */
public final class BaseAtomicType implements AtomicType, ResolvableItemType {

	private static final BaseAtomicType[] TYPES = new BaseAtomicType[DataTypes.NAMES.length];

	static {
		// Ids whose NAMES entry is null leave a null slot, which the lookup methods then return as
		// null.
		for (int id = 0; id < TYPES.length; id++)
			if (DataTypes.NAMES[id] != null)
				TYPES[id] = new BaseAtomicType(id, new QName(Namespaces.XS_URI, DataTypes.NAMES[id]));
	}

	/**
	 * These reads rely on the static block above running first, in textual order; declared above
	 * it, they would all be null.
	 */
	public static final BaseAtomicType XS_ANY_ATOMIC_TYPE = TYPES[DataTypes.ANY_ATOMIC_TYPE];
	public static final BaseAtomicType XS_UNTYPED_ATOMIC = TYPES[DataTypes.UNTYPED_ATOMIC];
	public static final BaseAtomicType XS_STRING = TYPES[DataTypes.STRING];
	public static final BaseAtomicType XS_BOOLEAN = TYPES[DataTypes.BOOLEAN];
	public static final BaseAtomicType XS_INTEGER = TYPES[DataTypes.INTEGER];
	public static final BaseAtomicType XS_DOUBLE = TYPES[DataTypes.DOUBLE];
	public static final BaseAtomicType XS_ANY_URI = TYPES[DataTypes.ANY_URI];

	private final int m_id;
	private final QName m_name;
	private final SchemaComponent m_component;

	private BaseAtomicType(int id, QName name) {
		m_id = id;
		m_name = name;
		m_component = new SchemaComponent(SchemaComponent.SIMPLE_TYPE, name, id);
	}

	/** The type of the id, or null for an id that names no type. */
	public static BaseAtomicType getBaseAtomicType(int typeId) {
		// Out-of-range ids, such as -1, yield null instead of an array exception.
		return typeId >= 0 && typeId < TYPES.length ? TYPES[typeId] : null;
	}

	/** The built-in type of a schema component's values. */
	public static BaseAtomicType getBaseAtomicType(SchemaComponent component) {
		return getBaseAtomicType(component.getBasicType());
	}

	/** The type of an xs: local name, or null. */
	public static BaseAtomicType forName(String localName) {
		int id = DataTypes.getIdByName(localName);
		// A negative id from DataTypes means the name is unknown.
		return id < 0 ? null : TYPES[id];
	}

	public int getTypeId() {
		return m_id;
	}

	public QName getTypeName() {
		return m_name;
	}

	public int getNodeType() {
		return -1;
	}

	public QName getNodeName() {
		return null;
	}

	public int getBasicType() {
		return m_id;
	}

	public ItemType fnDataItemType(QueryRuntime runtime, String lexical) {
		return this;
	}

	public SchemaComponent getSchemaComponent() {
		return m_component;
	}

	public ItemType resolve() {
		return this;
	}

	/** Whether the type is xs:integer or derived from it. */
	public boolean isInteger() {
		return DataTypes.isDerivedFrom(m_id, DataTypes.INTEGER);
	}

	/**
	 * Asks whether this type derives from the argument, not the reverse; with exact set, only
	 * equal ids match.
	 */
	public boolean matches(AtomicType type, boolean exact) {
		return exact ? type.getTypeId() == m_id : DataTypes.isDerivedFrom(m_id, type.getTypeId());
	}

	/**
	 * Nodes never match; xs:anyAtomicType and xs:anySimpleType accept every atomic value without
	 * consulting derivation, and other types need the value's type to derive from this one.
	 */
	public boolean matches(Object item) {
		return item instanceof Atomic && (m_id == DataTypes.ANY_ATOMIC_TYPE || m_id == DataTypes.ANY_SIMPLE_TYPE
			|| DataTypes.isDerivedFrom(((Atomic) item).getType(), m_id));
	}

	/**
	 * The prefix is always xs, whatever prefix the query bound to the namespace.
	 */
	public String toString() {
		return "xs:" + m_name.getLocalName();
	}
}
