package com.drabenix.xquery.io.filter;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.streaming.StreamDescriptor;

/**
 * The properties every streamed document has: its unique id is the last step of its URI when the
 * source gives none.
 */
public class DefaultPropertyModel {
	/** Answers the property from the source; true when this model gave the value. */
	public boolean getProperty(PropertyAccessor source, TypedValue result, QName name) throws TLException {
		source.getProperty(result, name);
		if (result.isEmpty() && name == InputSequenceProperties.DOCUMENT_UNIQUE_ID && source instanceof StreamDescriptor
			&& ((StreamDescriptor)source).getDocumentURI() != null) {
			result.attach(URI.getDocumentId(((StreamDescriptor)source).getDocumentURI()));
			return true;
		}
		return false;
	}
}
