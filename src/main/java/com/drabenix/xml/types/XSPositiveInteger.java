package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:positiveInteger: an {@link XSInteger} restricted to the range of the type.
 */
public class XSPositiveInteger extends XSInteger {

	public XSPositiveInteger() {
		super(DataTypes.POSITIVE_INTEGER, true);
	}

	public XSPositiveInteger(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
