package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:unsignedInt: an {@link XSInteger} restricted to the range of the type.
 */
public class XSUnsignedInt extends XSInteger {

	public XSUnsignedInt() {
		super(DataTypes.UNSIGNED_INT, true);
	}

	public XSUnsignedInt(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
