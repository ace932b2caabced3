/*
 * Binds AbstractDateTime to the xs:date type id, so parsing, formatting and casts use the
 * year-month-day pattern.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:date (see {@link AbstractDateTime}).
 */
public class XSDate extends AbstractDateTime {

	public XSDate() {
		super(DataTypes.DATE);
	}

	public XSDate(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
