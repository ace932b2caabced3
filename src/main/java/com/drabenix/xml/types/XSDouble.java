package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

import java.math.BigDecimal;

/**
 * xs:double. Lexical forms as XML Schema ({@code 1.5E3}, {@code INF}, {@code -INF}, {@code NaN});
 * the canonical form is the XQuery one: plain decimal notation for magnitudes from 1.0E-6 up to
 * 1.0E6 ({@code 1500}, {@code 0.25}), otherwise mantissa and exponent ({@code 1.0E7}).
 */
public class XSDouble extends XSNumeric {

	public XSDouble() {
	}

	public XSDouble(double value) {
		attach(value);
	}

	public XSDouble(char[] array, int offset, int length) {
		attach(array, offset, length);
	}

	public int getTypeId() {
		return DataTypes.DOUBLE;
	}

	public void attach(double value) {
		setValue(Double.valueOf(value));
	}

	/** Sets the value with a given lexical form. */
	public void attach(double value, CharSequence lexical) {
		setValue(Double.valueOf(value), lexical);
	}

	public double getDoubleValue() {
		return ((Number) value()).doubleValue();
	}

	public BigDecimal getDecimalValue() {
		return new BigDecimal(getDoubleValue());
	}

	protected boolean isExact() {
		return false;
	}

	protected Object parse(String lexical) {
		return Double.valueOf(parseDouble(lexical));
	}

	protected String format(Object value) {
		return formatDouble(((Number) value).doubleValue(), false);
	}

	protected Object convert(XSAnySimpleType source) {
		if (source instanceof XSNumeric)
			return Double.valueOf(((XSNumeric) source).getDoubleValue());
		if (source instanceof XSBoolean)
			return Double.valueOf(((XSBoolean) source).getBooleanValue() ? 1 : 0);
		return null;
	}

	/** Parses an XML Schema float/double lexical form. */
	static double parseDouble(String lexical) {
		switch (lexical) {
		case "INF": case "+INF": return Double.POSITIVE_INFINITY;
		case "-INF": return Double.NEGATIVE_INFINITY;
		case "NaN": return Double.NaN;
		}
		if (!lexical.matches("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?"))
			throw new IllegalArgumentException("invalid xs:double: " + lexical);
		return Double.parseDouble(lexical);
	}

	/** The XQuery canonical form of a double (or, with {@code single}, of a float). */
	static String formatDouble(double d, boolean single) {
		if (Double.isNaN(d))
			return "NaN";
		if (Double.isInfinite(d))
			return d > 0 ? "INF" : "-INF";
		if (d == 0)
			return 1 / d < 0 ? "-0" : "0";
		String s = single ? Float.toString((float) d) : Double.toString(d);
		double abs = Math.abs(d);
		if (abs >= 1e-6 && abs < 1e6) {
			BigDecimal b = new BigDecimal(s).stripTrailingZeros();
			return b.scale() < 0 ? b.setScale(0).toPlainString() : b.toPlainString();
		}
		int e = s.indexOf('E');
		if (e < 0) {
			BigDecimal b = new BigDecimal(s);
			int exp = b.precision() - b.scale() - 1;
			s = b.movePointLeft(exp).toString() + "E" + exp;
			e = s.indexOf('E');
		}
		String mantissa = new BigDecimal(s.substring(0, e)).stripTrailingZeros().toPlainString();
		return (mantissa.indexOf('.') < 0 ? mantissa + ".0" : mantissa) + s.substring(e);
	}
}
