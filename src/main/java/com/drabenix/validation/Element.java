package com.drabenix.validation;

import com.drabenix.util.xml.QName;
import com.drabenix.validation.model.AttributeModel;
import com.drabenix.validation.model.ParticleModel;

/**
 * An element declaration. A schema's element takes its content, attributes and basic type from its type
 * (its base); a DTD's element has its own. An element made from a bare name (a name used but never declared)
 * allows any content.
 */
public class Element extends ComplexSchemaComponent {

	private boolean m_nillable;

	public Element(QName name) {
		super(ELEMENT, name);
	}

	public void setNillable(boolean nillable) {
		m_nillable = nillable;
	}

	public boolean isNillable() {
		return m_nillable;
	}

	/** The name the element is referred to by in content models. */
	public QName getContextName() {
		return getName();
	}

	private ComplexSchemaComponent complexType() {
		return getBase() instanceof ComplexSchemaComponent ? (ComplexSchemaComponent) getBase() : null;
	}

	public ParticleModel getParticleModel() {
		ComplexSchemaComponent type = complexType();
		return type != null ? type.getParticleModel() : super.getParticleModel();
	}

	public AttributeModel getAttributeModel() {
		ComplexSchemaComponent type = complexType();
		return type != null ? type.getAttributeModel() : super.getAttributeModel();
	}

	public int getContentType() {
		ComplexSchemaComponent type = complexType();
		if (type != null)
			return type.getContentType();
		return getBase() != null ? CONTENT_SIMPLE : super.getContentType();
	}

	public int getBasicType() {
		return getBase() != null ? getBase().getBasicType() : super.getBasicType();
	}

	public boolean isListType() {
		return getBase() != null ? getBase().isListType() : super.isListType();
	}

	public boolean isUnionType() {
		return getBase() != null ? getBase().isUnionType() : super.isUnionType();
	}
}
