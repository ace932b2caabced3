package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:unsignedLong: an {@link XSInteger} restricted to the range of the type.
 */
public class XSUnsignedLong extends XSInteger {

	public XSUnsignedLong() {
		super(DataTypes.UNSIGNED_LONG, true);
	}

	public XSUnsignedLong(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
