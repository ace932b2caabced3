package com.drabenix.validation;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * The type of an attribute or text node as it travels through output sequences: a schema type, or only a
 * basic type id, and optionally the node's typed value. Without either the node is untyped.
 */
public class TypeAnnotation {

	private static final int UNSET = -1;

	private SchemaComponent m_schemaType;
	private int m_basicType = UNSET;
	private TypedValue m_typedValue;

	public TypeAnnotation() {
	}

	public TypeAnnotation(SchemaComponent schemaType) {
		m_schemaType = schemaType;
	}

	public void setSchemaType(SchemaComponent schemaType) {
		m_schemaType = schemaType;
		m_basicType = UNSET;
	}

	public SchemaComponent getSchemaType() {
		return m_schemaType;
	}

	/** Sets the basic type id ({@link DataTypes}) directly, overriding the schema type's. */
	public void setBasicType(int basicType) {
		m_basicType = basicType;
	}

	/** The basic type id: the one set, else the schema type's, else the untyped default. */
	public int getBasicType() {
		if (m_basicType != UNSET)
			return m_basicType;
		return m_schemaType != null ? m_schemaType.getBasicType() : getUntypedBasicType();
	}

	/** The basic type of a node without a type. */
	protected int getUntypedBasicType() {
		return DataTypes.UNTYPED_ATOMIC;
	}

	public boolean isListType() {
		return m_schemaType != null && m_schemaType.isListType();
	}

	public boolean isUnionType() {
		return m_schemaType != null && m_schemaType.isUnionType();
	}

	public void setTypedValue(TypedValue typedValue) {
		m_typedValue = typedValue;
	}

	/** The typed value; an empty value of the basic type when none was set. */
	public TypedValue getTypedValue() {
		if (m_typedValue == null)
			m_typedValue = TypedValueFactory.typedValueFor(getBasicType());
		return m_typedValue;
	}
}
