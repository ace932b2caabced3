package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:short: an {@link XSInteger} restricted to the range of the type.
 */
public class XSShort extends XSInteger {

	public XSShort() {
		super(DataTypes.SHORT, true);
	}

	public XSShort(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
