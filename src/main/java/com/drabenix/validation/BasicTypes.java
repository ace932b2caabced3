package com.drabenix.validation;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;

import javax.xml.XMLConstants;

/**
 * The built-in types of XML Schema as a validation document: one component per basic type id of
 * {@link DataTypes}, named in the XML Schema namespace. It declares no elements, so its validator refuses
 * every element; it is the delegate of a {@link DelegatingValidationDocument} until a schema is set.
 */
public final class BasicTypes extends CompiledDocument {

	private static final BasicTypes m_instance = new BasicTypes();

	public static final SchemaComponent XS_STRING = m_instance.getBasicType(DataTypes.STRING);
	public static final SchemaComponent XS_INTEGER = m_instance.getBasicType(DataTypes.INTEGER);
	public static final SchemaComponent XS_BOOLEAN = m_instance.getBasicType(DataTypes.BOOLEAN);
	public static final SchemaComponent XS_ANY_SIMPLE_TYPE = m_instance.getBasicType(DataTypes.ANY_SIMPLE_TYPE);

	private final SchemaComponent[] m_byId = new SchemaComponent[DataTypes.NAMES.length];

	private BasicTypes() {
		for (int id = 0; id < m_byId.length; id++) {
			if (DataTypes.NAMES[id] == null)
				continue;
			QName name = getQNameTable().get(XMLConstants.W3C_XML_SCHEMA_NS_URI, DataTypes.NAMES[id]);
			SchemaComponent type = id == DataTypes.ANY_TYPE
					? new ComplexSchemaComponent(SchemaComponent.COMPLEX_TYPE, name)
					: new SchemaComponent(SchemaComponent.SIMPLE_TYPE, name, id);
			if (id == DataTypes.NMTOKENS || id == DataTypes.IDREFS || id == DataTypes.ENTITIES)
				type.setVariety(SchemaComponent.LIST);
			m_byId[id] = type;
			add(type, true);
		}
	}

	public static BasicTypes getInstance() {
		return m_instance;
	}

	/** The built-in type with the given basic type id, or null. */
	public SchemaComponent getBasicType(int id) {
		return id >= 0 && id < m_byId.length ? m_byId[id] : null;
	}

	/** The built-in type with the given name; a name without a namespace is taken as an XML Schema one. */
	public SchemaComponent getBasicType(QName name) {
		if (name.getNamespaceURI() == null)
			name = getQNameTable().get(XMLConstants.W3C_XML_SCHEMA_NS_URI, name.getLocalName());
		return getType(name);
	}
}
