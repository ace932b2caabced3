package com.drabenix.util.xml;

/**
 * Looks up the {@link SchemaType} of a type id or of a name in the XML Schema namespace.
 */
public final class SchemaTypeFactory {

	private static final SchemaTypeFactory m_instance = new SchemaTypeFactory();

	public static SchemaTypeFactory getInstance() {
		return m_instance;
	}

	/** The type with this id, or null. */
	public SchemaType getSchemaType(int typeId) {
		return SchemaType.get(typeId);
	}

	/** The built-in type of this name, or null when the name is not one. */
	public SchemaType getSchemaTypeFromQName(QName name) {
		if (name == null || name.getNamespaceURI() == null || !name.getNamespaceURI().equals(SchemaType.SCHEMA_URI))
			return null;
		int id = DataTypes.getIdByName(name.getLocalName());
		return id < 0 ? null : SchemaType.get(id);
	}

	private SchemaTypeFactory() {
	}
}
