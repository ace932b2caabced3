package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:untypedAtomic: a string-like value compared with numbers as a double.
 */
public class XSUntypedAtomic extends XSString {

	public XSUntypedAtomic() {
		super(DataTypes.UNTYPED_ATOMIC, true);
	}

	public XSUntypedAtomic(CharSequence value) {
		this();
		attach(value);
	}
}
