/*
 * Holds an xs:language; the type id passed to XSString makes its parse require the language-tag
 * pattern.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:language: a string-like value.
 */
public class XSLanguage extends XSString {

	public XSLanguage() {
		super(DataTypes.LANGUAGE, true);
	}

	public XSLanguage(CharSequence value) {
		this();
		attach(value);
	}
}
