package com.drabenix.validation;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;

/**
 * A component of a compiled XML Schema or DTD: a type definition, an element or attribute declaration, or a
 * built-in type. It carries the name, the kind (class id), the basic type id of {@link DataTypes} its values
 * map to, and an optional annotation attached by a {@code ComponentAnnotator}.
 */
public class SchemaComponent {

	/** Class id of element declarations, also the component kind of a validation document's elements. */
	public static final int ELEMENT = 1;
	/** Class id of attribute declarations. */
	public static final int ATTRIBUTE = 2;
	/** Class id of complex type definitions ({@link ComplexSchemaComponent}). */
	public static final int COMPLEX_TYPE = 3;
	/** Class id of simple type definitions. */
	public static final int SIMPLE_TYPE = 8;

	/** Simple type varieties. */
	public static final int ATOMIC = 1, LIST = 2, UNION = 3;

	/** Stands for a node test without a type restriction (any node kind); compared by identity. */
	public static final SchemaComponent NODE_SCHEMA_COMP = new SchemaComponent(0, null, DataTypes.ANY_TYPE);

	private final int m_classId;
	private final QName m_name;
	private int m_basicType;
	private int m_variety = ATOMIC;
	private Object m_annotation;

	public SchemaComponent(int classId, QName name, int basicType) {
		m_classId = classId;
		m_name = name;
		m_basicType = basicType;
	}

	public int getClassId() {
		return m_classId;
	}

	/** The component's name; null for anonymous types. */
	public QName getName() {
		return m_name;
	}

	/** The id ({@link DataTypes}) of the built-in type the component's values are of. */
	public int getBasicType() {
		return m_basicType;
	}

	public void setBasicType(int basicType) {
		m_basicType = basicType;
	}

	/** Sets the simple type variety: {@link #ATOMIC}, {@link #LIST} or {@link #UNION}. */
	public void setVariety(int variety) {
		m_variety = variety;
	}

	public boolean isListType() {
		return m_variety == LIST;
	}

	public boolean isUnionType() {
		return m_variety == UNION;
	}

	/** The object a component annotator made from the component's schema annotation, or null. */
	public Object getAnnotation() {
		return m_annotation;
	}

	public void setAnnotation(Object annotation) {
		m_annotation = annotation;
	}

	public String toString() {
		return String.valueOf(m_name);
	}
}
