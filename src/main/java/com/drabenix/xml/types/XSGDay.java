/*
 * Holds an xs:gDay by passing its type id to AbstractDateTime; the array constructor attaches only
 * after that id is set.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:gDay (see {@link AbstractDateTime}).
 */
public class XSGDay extends AbstractDateTime {

	public XSGDay() {
		super(DataTypes.GDAY);
	}

	public XSGDay(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
