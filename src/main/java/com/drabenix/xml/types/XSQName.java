package com.drabenix.xml.types;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;

/**
 * xs:QName: a prefix and an expanded name; the lexical form is {@code prefix:local}. A lexical form
 * attached without a name has no namespace (the prefix stays unresolved). Two values are equal when
 * their expanded names are.
 */
public class XSQName extends XSAnySimpleType {

	/** The parsed value: prefix (or null) and expanded name. */
	private static final class Value {
		final CharArrayReference m_prefix;
		final QName m_name;

		Value(CharArrayReference prefix, QName name) {
			m_prefix = prefix;
			m_name = name;
		}
	}

	public int getTypeId() {
		return DataTypes.QNAME;
	}

	/** Sets the prefix (null or empty for none) and the expanded name. */
	public void attach(CharSequence prefix, QName name) {
		CharArrayReference p = prefix == null || prefix.length() == 0 ? null : new CharString(prefix.toString());
		setValue(new Value(p, name));
	}

	public CharArrayReference getPrefix() {
		return ((Value) value()).m_prefix;
	}

	public CharArrayReference getNamespaceURI() {
		return ((Value) value()).m_name.getNamespaceURI();
	}

	public CharArrayReference getLocalName() {
		return ((Value) value()).m_name.getLocalName();
	}

	/** The expanded name, taken from {@code nameTable}. */
	public QName getName(QNameTable nameTable) {
		return nameTable.add(((Value) value()).m_name);
	}

	/** Whether the expanded name is {@code {namespaceURI}localName} (null or empty namespace for none). */
	public boolean equals(CharSequence namespaceURI, CharSequence localName) {
		return ((Value) value()).m_name.equals(new QName(namespaceURI, localName));
	}

	protected Object parse(String lexical) {
		int colon = lexical.indexOf(':');
		if (lexical.isEmpty() || colon == 0 || colon == lexical.length() - 1 || lexical.indexOf(':', colon + 1) >= 0)
			throw new IllegalArgumentException("invalid xs:QName: " + lexical);
		return new Value(colon < 0 ? null : new CharString(lexical.substring(0, colon)), new QName(null, lexical.substring(colon + 1)));
	}

	protected String format(Object value) {
		Value v = (Value) value;
		return v.m_prefix == null ? v.m_name.getLocalName().toString() : v.m_prefix + ":" + v.m_name.getLocalName();
	}

	protected Integer compareValue(XSAnySimpleType other) {
		return other instanceof XSQName && ((Value) value()).m_name.equals(((Value) other.value()).m_name) ? 0 : null;
	}
}
