package com.drabenix.util;

import com.drabenix.xml.types.XSNumeric;

/**
 * An exact decimal number, for comparing numeric values whatever their XML Schema type
 * ({@link java.math.BigDecimal} does the arithmetic).
 */
public final class BigDecimal implements Comparable<BigDecimal> {

	private final java.math.BigDecimal m_value;

	/** The value of a numeric typed value, read from its lexical form. */
	public BigDecimal(XSNumeric value) {
		this(value.toString());
	}

	/** @throws NumberFormatException if the text is not a decimal number */
	public BigDecimal(String value) {
		m_value = new java.math.BigDecimal(value.trim());
	}

	/** -1, 0 or 1 as this is less than, equal to or greater than {@code other}. */
	public int compareTo(BigDecimal other) {
		return m_value.compareTo(other.m_value);
	}

	public boolean equals(Object o) {
		return o instanceof BigDecimal && compareTo((BigDecimal) o) == 0;
	}

	public int hashCode() {
		return m_value.stripTrailingZeros().hashCode();
	}

	public String toString() {
		return m_value.toPlainString();
	}
}
