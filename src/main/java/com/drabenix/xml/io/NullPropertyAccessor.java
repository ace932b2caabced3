/*
 * A property accessor for documents that have no properties: iterating lists nothing, and a lookup
 * of any name empties the given result. One shared instance serves all callers.
 */
package com.drabenix.xml.io;

import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Collections;
import java.util.Iterator;

/**
 * A {@link PropertyAccessor} without properties.
 */
public final class NullPropertyAccessor implements PropertyAccessor {

	private static final NullPropertyAccessor m_instance = new NullPropertyAccessor();

	public static PropertyAccessor getInstance() {
		return m_instance;
	}

	public Iterator<PropertyDefinition> getProperties() {
		return Collections.emptyIterator();
	}

	public void getProperty(TypedValue result, QName name) {
		result.makeEmpty();
	}

	private NullPropertyAccessor() {
	}
}
