/*
 * Binds AbstractDateTime to the xs:dateTime type id.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:dateTime (see {@link AbstractDateTime}).
 */
public class XSDateTime extends AbstractDateTime {

	public XSDateTime() {
		super(DataTypes.DATE_TIME);
	}

	public XSDateTime(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}

	/**
	 * Builds a value directly from fields, with a canonical lexical form; AbstractDateTime.attach
	 * uses it as the source it converts from.
	 */
	XSDateTime(Fields fields) {
		this();
		setValue(fields);
	}
}
