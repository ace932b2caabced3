/*
 * Holds an xs:time by passing its type id to AbstractDateTime; the array constructor attaches only
 * after that id is set.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:time (see {@link AbstractDateTime}).
 */
public class XSTime extends AbstractDateTime {

	public XSTime() {
		super(DataTypes.TIME);
	}

	public XSTime(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
