package com.drabenix.xquery.io;

import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xquery.Namespaces;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Names of the document properties a sequence answers (InputSequence.getProperty), each with its
 * definition (name and value type).
 */
public class InputSequenceProperties {
	private static final Map<QName, PropertyDefinition> m_definitions = new ConcurrentHashMap<QName, PropertyDefinition>();

	public static final QName DOCUMENT_UNIQUE_ID = define("document-unique-id", DataTypes.STRING);
	public static final QName LAST_UPDATE_TIME = define("last-update-time", DataTypes.DATE_TIME);
	public static final QName CREATION_TIME = define("creation-time", DataTypes.DATE_TIME);
	public static final QName ORIGINAL_CONTENT_TYPE = define("original-content-type", DataTypes.STRING);
	public static final QName SEQUENCE_LOCKABLE = define("sequence-lockable", DataTypes.BOOLEAN);
	public static final QName VALIDATION_VERSION = define("validation-version", DataTypes.STRING);
	public static final QName DOCUMENT_SIZE = define("document-size", DataTypes.LONG);

	protected InputSequenceProperties() {}

	/** Defines a property in the tig namespace. */
	protected static QName define(String localName, int typeId) {
		final QName name = new QName(Namespaces.TIG_URI, localName);
		define(name, typeId);
		return name;
	}

	/** Defines (or redefines) the property of that name. */
	public static void define(final QName name, final int typeId) {
		m_definitions.put(name, new PropertyDefinition() {
			public QName getName() { return name; }
			public int getTypeId() { return typeId; }
		});
	}

	/** The definition of a property; an unknown name is defined as a string property. */
	public static PropertyDefinition getPropertyDefinition(QName name) {
		PropertyDefinition definition = m_definitions.get(name);
		if (definition == null) {
			define(name, DataTypes.STRING);
			definition = m_definitions.get(name);
		}
		return definition;
	}
}
