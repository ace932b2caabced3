/*
 * Holds an xs:gYearMonth by passing its type id to AbstractDateTime; the array constructor
 * attaches only after that id is set.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:gYearMonth (see {@link AbstractDateTime}).
 */
public class XSGYearMonth extends AbstractDateTime {

	public XSGYearMonth() {
		super(DataTypes.GYEAR_MONTH);
	}

	public XSGYearMonth(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
