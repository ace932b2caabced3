package com.drabenix.validation.model;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.Attribute;

/**
 * The attributes declared for an element or complex type.
 */
public class AttributeModel {

	private final Attribute[] m_attributes;

	public AttributeModel(Attribute[] attributes) {
		m_attributes = attributes;
	}

	public Attribute[] getAttributes() {
		return m_attributes;
	}

	/** The attribute declared with the given name, or null. */
	public Attribute get(QName name) {
		for (Attribute attribute : m_attributes)
			if (attribute.getName().equals(name))
				return attribute;
		return null;
	}
}
