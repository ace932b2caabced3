package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:dayTimeDuration: an {@link XSDuration} restricted to its components.
 */
public class XSDayTimeDuration extends XSDuration {

	public XSDayTimeDuration() {
		super(DataTypes.DAY_TIME_DURATION);
	}

	public XSDayTimeDuration(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}
}
