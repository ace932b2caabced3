package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.dynamic.Operations;

/**
 * xs:string, the general string holder of the server, and through the type id given by a subclass
 * the string-like types (derived string types, xs:anyURI, xs:untypedAtomic). Values of these types
 * compare by code points.
 */
public class XSString extends XSAnySimpleType {

	private final int m_typeId;

	public XSString() {
		this(DataTypes.STRING, true);
	}

	public XSString(CharSequence value) {
		this();
		attach(value);
	}

	/** A string value of the string-like type {@code typeId}. */
	protected XSString(int typeId, boolean derived) {
		m_typeId = typeId;
	}

	/** An empty value of any string-like type id. */
	static XSString ofType(int typeId) {
		return new XSString(typeId, true);
	}

	public int getTypeId() {
		return m_typeId;
	}

	protected String normalize(String lexical) {
		if (m_typeId < DataTypes.ANY_URI)
			return lexical;
		switch (m_typeId) {
		case DataTypes.STRING: return lexical;
		case DataTypes.NORMALIZED_STRING: return lexical.replaceAll("[\t\n\r]", " ");
		default: return lexical.trim().replaceAll("[ \t\n\r]+", " ");
		}
	}

	protected Object parse(String lexical) {
		String pattern;
		switch (m_typeId) {
		case DataTypes.LANGUAGE: pattern = "[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*"; break;
		case DataTypes.NMTOKEN: pattern = "[^\\s,;/<>\"'&=]+"; break;
		case DataTypes.NAME: pattern = "[\\p{L}_:][\\p{L}\\p{N}._:\\-\u00B7]*"; break;
		case DataTypes.NCNAME: case DataTypes.ID: case DataTypes.IDREF: case DataTypes.ENTITY:
			pattern = "[\\p{L}_][\\p{L}\\p{N}._\\-\u00B7]*"; break;
		default: return lexical;
		}
		if (!lexical.matches(pattern))
			throw new IllegalArgumentException("invalid xs:" + DataTypes.NAMES[m_typeId] + ": " + lexical);
		return lexical;
	}

	protected Object convert(XSAnySimpleType source) {
		return null;
	}

	public void castFrom(TypedValue value) {
		if (value == null || value.isEmpty())
			makeEmpty();
		else {
			attach(value instanceof XSAnySimpleType && !(value instanceof XSString)
				? ((XSAnySimpleType) value).canonicalForm() : value);
			if (m_typeId != DataTypes.STRING && m_typeId != DataTypes.UNTYPED_ATOMIC)
				setValue(value());
		}
	}

	protected Integer compareValue(XSAnySimpleType other) {
		if (other instanceof XSString)
			return Operations.compareStrings(toString(), other.toString());
		if (m_typeId == DataTypes.UNTYPED_ATOMIC && other instanceof XSNumeric)
			return -((XSNumeric) other).compareValue(this);
		return null;
	}
}
