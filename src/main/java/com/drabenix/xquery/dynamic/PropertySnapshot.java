package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.io.InputSequenceProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The properties of a loaded document, copied while its sequence was positioned on it: every
 * property the sequence defines and the document properties of the tig namespace.
 */
public final class PropertySnapshot implements PropertyAccessor {

	/** The defined names themselves: a native sequence knows the document unique id by reference. */
	private static final QName[] DOCUMENT_PROPERTIES = { InputSequenceProperties.DOCUMENT_UNIQUE_ID,
		InputSequenceProperties.LAST_UPDATE_TIME, InputSequenceProperties.CREATION_TIME,
		InputSequenceProperties.ORIGINAL_CONTENT_TYPE, new QName(Namespaces.TIG_URI, "document-uri") };

	private final Map<QName, TypedValue> m_values = new LinkedHashMap<QName, TypedValue>();
	private final List<PropertyDefinition> m_definitions = new ArrayList<PropertyDefinition>();

	public PropertySnapshot(PropertyAccessor source) throws TLException {
		for (Iterator<PropertyDefinition> i = source.getProperties(); i.hasNext();) {
			PropertyDefinition definition = i.next();
			m_definitions.add(definition);
			take(source, definition.getName(), definition.getTypeId());
		}
		for (QName property : DOCUMENT_PROPERTIES) {
			if (!m_values.containsKey(property))
				take(source, property, com.drabenix.util.xml.DataTypes.STRING);
		}
	}

	private void take(PropertyAccessor source, QName name, int typeId) throws TLException {
		TypedValue value;
		try {
			value = TypedValueFactory.typedValueFor(typeId);
		} catch (IllegalArgumentException e) {
			value = TypedValueFactory.typedValueFor(com.drabenix.util.xml.DataTypes.STRING);
		}
		value.makeEmpty();
		source.getProperty(value, name);
		if (!value.isEmpty())
			m_values.put(name, value.copyValue(false));
	}

	public Iterator<PropertyDefinition> getProperties() {
		return m_definitions.iterator();
	}

	public void getProperty(TypedValue result, QName name) {
		TypedValue value = m_values.get(name);
		if (value == null)
			result.makeEmpty();
		else
			result.attach(value);
	}

	/** The value of the property, or null. */
	public TypedValue get(QName name) {
		return m_values.get(name);
	}
}
