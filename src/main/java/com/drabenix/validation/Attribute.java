package com.drabenix.validation;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;

import java.util.Set;

/**
 * An attribute declaration: its name, its simple type and, where the model validator checks them itself
 * (DTDs), whether it is required, its fixed value and its allowed values.
 */
public class Attribute extends SchemaComponent {

	private SchemaComponent m_type;
	private boolean m_required;
	private String m_fixedValue;
	private Set<String> m_enumeration;

	public Attribute(QName name, SchemaComponent type) {
		super(ATTRIBUTE, name, DataTypes.ANY_SIMPLE_TYPE);
		m_type = type;
	}

	public void setType(SchemaComponent type) {
		m_type = type;
	}

	public SchemaComponent getType() {
		return m_type;
	}

	/** Sets the value constraints: required, the fixed value or null, the allowed values or null. */
	public void setConstraints(boolean required, String fixedValue, Set<String> enumeration) {
		m_required = required;
		m_fixedValue = fixedValue;
		m_enumeration = enumeration;
	}

	public boolean isRequired() {
		return m_required;
	}

	public String getFixedValue() {
		return m_fixedValue;
	}

	/** The allowed values, or null when any value of the type is allowed. */
	public Set<String> getEnumeration() {
		return m_enumeration;
	}

	public int getBasicType() {
		return m_type != null ? m_type.getBasicType() : super.getBasicType();
	}

	public boolean isListType() {
		return m_type != null && m_type.isListType();
	}

	public boolean isUnionType() {
		return m_type != null && m_type.isUnionType();
	}
}
