/*
 * Holds an xs:gMonth by passing its type id to AbstractDateTime; the array constructor attaches
 * only after that id is set.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:gMonth (see {@link AbstractDateTime}).
 */
public class XSGMonth extends AbstractDateTime {

	public XSGMonth() {
		super(DataTypes.GMONTH);
	}

	public XSGMonth(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
