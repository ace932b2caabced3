/*
 * Holds an xs:gMonthDay by passing its type id to AbstractDateTime; the array constructor attaches
 * only after that id is set.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:gMonthDay (see {@link AbstractDateTime}).
 */
public class XSGMonthDay extends AbstractDateTime {

	public XSGMonthDay() {
		super(DataTypes.GMONTH_DAY);
	}

	public XSGMonthDay(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
