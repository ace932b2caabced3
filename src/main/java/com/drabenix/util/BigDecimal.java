package com.drabenix.util;

import com.drabenix.xml.types.XSNumeric;

/**
 * An exact decimal number, for comparing numeric values whatever their XML Schema type
 * ({@link java.math.BigDecimal} does the arithmetic).
 */
public final class BigDecimal implements Comparable<BigDecimal> {

	private final java.math.BigDecimal m_value;

	/**
	 * The value of a numeric typed value, read from its lexical form.
	 * @throws NumberFormatException if that form is not a finite number (INF, NaN)
	 */
	public BigDecimal(XSNumeric value) {
		m_value = new java.math.BigDecimal(value.toString().trim());
	}

	/** -1, 0 or 1 as this is less than, equal to or greater than {@code other}. */
	public int compareTo(BigDecimal other) {
		return m_value.compareTo(other.m_value);
	}

	public String toString() {
		return m_value.toPlainString();
	}
}
