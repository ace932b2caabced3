package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:long: an {@link XSInteger} restricted to the range of the type.
 */
public class XSLong extends XSInteger {

	public XSLong() {
		super(DataTypes.LONG, true);
	}

	public XSLong(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}

	public void attach(long value) {
		attachLong(value);
	}
}
