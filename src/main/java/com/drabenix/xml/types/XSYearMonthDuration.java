package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:yearMonthDuration: an {@link XSDuration} restricted to its components.
 */
public class XSYearMonthDuration extends XSDuration {

	public XSYearMonthDuration() {
		super(DataTypes.YEAR_MONTH_DURATION);
	}

	public XSYearMonthDuration(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
