package com.drabenix.xml.io;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.TypedValue;

import java.util.Iterator;

/**
 * Source of the properties of a document (unique id, update time, content type...).
 */
public interface PropertyAccessor {

	/** The definitions of the properties available. */
	Iterator<PropertyDefinition> getProperties();

	/** Attaches the value of property {@code name} to {@code result} (made empty when there is none). */
	void getProperty(TypedValue result, QName name) throws TLException;
}
