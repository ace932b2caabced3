/*
 * Represents xs:anyURI as a string-like XSString; the one-argument constructor attaches the given
 * lexical form.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:anyURI: a string-like value.
 */
public class XSAnyURI extends XSString {

	public XSAnyURI() {
		super(DataTypes.ANY_URI, true);
	}

	public XSAnyURI(CharSequence value) {
		this();
		attach(value);
	}
}
