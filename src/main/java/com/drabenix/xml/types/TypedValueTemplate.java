package com.drabenix.xml.types;

/**
 * A cache of one reusable value per type id: {@link #typedValueFor(int, CharSequence)} re-attaches the
 * cached value of that type, so a value is only valid until the next call for the same type.
 */
public class TypedValueTemplate {

	private TypedValue[] m_values = new TypedValue[64];

	/** The cached value of type {@code typeId}, now holding {@code lexical}. */
	public TypedValue typedValueFor(int typeId, CharSequence lexical) {
		if (typeId >= m_values.length)
			m_values = java.util.Arrays.copyOf(m_values, typeId + 1);
		if (m_values[typeId] == null)
			m_values[typeId] = TypedValueFactory.typedValueFor(typeId);
		m_values[typeId].attach(lexical);
		return m_values[typeId];
	}

	/** Drops the cached values. */
	public void release() {
		java.util.Arrays.fill(m_values, null);
	}
}
