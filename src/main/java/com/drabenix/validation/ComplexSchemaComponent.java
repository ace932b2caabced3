package com.drabenix.validation;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.model.AttributeModel;
import com.drabenix.validation.model.ParticleModel;

/**
 * A component with content: a complex type definition, or (as {@link Element}) an element declaration. It
 * has a base component, a particle model for its child elements, an attribute model and a content type.
 */
public class ComplexSchemaComponent extends SchemaComponent {

	/** Content types; the first four match XML Schema's, {@link #CONTENT_ANY} is a DTD's ANY. */
	public static final int CONTENT_EMPTY = 0, CONTENT_SIMPLE = 1, CONTENT_ELEMENT = 2, CONTENT_MIXED = 3,
			CONTENT_ANY = 4;

	private SchemaComponent m_base;
	private ParticleModel m_particleModel;
	private AttributeModel m_attributeModel;
	private int m_contentType = CONTENT_ANY;

	public ComplexSchemaComponent(int classId, QName name) {
		super(classId, name, DataTypes.ANY_TYPE);
	}

	/**
	 * Sets the content once the component is known; the compilers call it after registering the component,
	 * so that recursive content models can refer back to it.
	 */
	public void define(SchemaComponent base, ParticleModel particles, AttributeModel attributes, int contentType) {
		m_base = base;
		m_particleModel = particles;
		m_attributeModel = attributes;
		m_contentType = contentType;
	}

	/** The base type of a type definition, the type of an element declaration; may be null. */
	public SchemaComponent getBase() {
		return m_base;
	}

	/** The model of the child elements; null when the component has no element content. */
	public ParticleModel getParticleModel() {
		return m_particleModel;
	}

	/** The declared attributes; null when there are none. */
	public AttributeModel getAttributeModel() {
		return m_attributeModel;
	}

	public int getContentType() {
		return m_contentType;
	}
}
