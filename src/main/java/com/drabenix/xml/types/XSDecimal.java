package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

import java.math.BigDecimal;

/**
 * xs:decimal, held as a {@link BigDecimal}. Canonical form without exponent or trailing zeros
 * ({@code 1.5}, {@code 10}). Cast from float/double takes the exact value; NaN and infinities fail.
 */
public class XSDecimal extends XSNumeric {

	public XSDecimal() {
	}

	public XSDecimal(char[] array, int offset, int length) {
		attach(array, offset, length);
	}

	public int getTypeId() {
		return DataTypes.DECIMAL;
	}

	public void attach(BigDecimal value) {
		setValue(value);
	}

	public BigDecimal getDecimalValue() {
		return (BigDecimal) value();
	}

	public double getDoubleValue() {
		return getDecimalValue().doubleValue();
	}

	protected Object parse(String lexical) {
		if (!lexical.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)"))
			throw new IllegalArgumentException("invalid xs:decimal: " + lexical);
		return new BigDecimal(lexical);
	}

	protected String format(Object value) {
		BigDecimal d = ((BigDecimal) value).stripTrailingZeros();
		return d.scale() < 0 ? d.setScale(0).toPlainString() : d.toPlainString();
	}

	protected Object convert(XSAnySimpleType source) {
		if (source instanceof XSNumeric)
			return ((XSNumeric) source).getDecimalValue();
		if (source instanceof XSBoolean)
			return ((XSBoolean) source).getBooleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
		return null;
	}
}
