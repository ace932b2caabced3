package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:nonNegativeInteger: an {@link XSInteger} restricted to the range of the type.
 */
public class XSNonNegativeInteger extends XSInteger {

	public XSNonNegativeInteger() {
		super(DataTypes.NON_NEGATIVE_INTEGER, true);
	}

	public XSNonNegativeInteger(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
