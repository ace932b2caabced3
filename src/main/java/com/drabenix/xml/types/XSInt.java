package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:int: an {@link XSInteger} restricted to the range of the type.
 */
public class XSInt extends XSInteger {

	public XSInt() {
		super(DataTypes.INT, true);
	}

	public XSInt(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}

	public void attach(int value) {
		attachInteger(value);
	}
}
