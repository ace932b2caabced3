package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:unsignedShort: an {@link XSInteger} restricted to the range of the type.
 */
public class XSUnsignedShort extends XSInteger {

	public XSUnsignedShort() {
		super(DataTypes.UNSIGNED_SHORT, true);
	}

	public XSUnsignedShort(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
