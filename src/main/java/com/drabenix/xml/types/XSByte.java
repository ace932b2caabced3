package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:byte: an {@link XSInteger} restricted to the range of the type.
 */
public class XSByte extends XSInteger {

	public XSByte() {
		super(DataTypes.BYTE, true);
	}

	public XSByte(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
