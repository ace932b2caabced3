/*
 * Holds an xs:gYear by passing its type id to AbstractDateTime; the array constructor attaches
 * only after that id is set.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:gYear (see {@link AbstractDateTime}).
 */
public class XSGYear extends AbstractDateTime {

	public XSGYear() {
		super(DataTypes.GYEAR);
	}

	public XSGYear(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
