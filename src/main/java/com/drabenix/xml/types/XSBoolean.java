package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:boolean. Lexical forms {@code true}, {@code false}, {@code 1}, {@code 0}; canonical
 * {@code true}/{@code false}. {@link #TRUE}, {@link #FALSE} and {@link #EMPTY} are shared read-only
 * instances. Cast from a number gives false for 0 and NaN, from a string only the lexical forms.
 */
public class XSBoolean extends XSAnySimpleType {

	public static final XSBoolean TRUE = new XSBoolean(true).freeze();
	public static final XSBoolean FALSE = new XSBoolean(false).freeze();
	public static final XSBoolean EMPTY = new XSBoolean().freeze();

	public XSBoolean() {
	}

	public XSBoolean(boolean value) {
		attach(value);
	}

	public XSBoolean(char[] array, int offset, int length) {
		attach(array, offset, length);
	}

	/** The shared instance for {@code value}. */
	public static XSBoolean getBoolean(boolean value) {
		return value ? TRUE : FALSE;
	}

	public int getTypeId() {
		return DataTypes.BOOLEAN;
	}

	public void attach(boolean value) {
		setValue(Boolean.valueOf(value));
	}

	/** The value; false when empty (as for the empty write direction of the default write options). */
	public boolean getBooleanValue() {
		return !isEmpty() && ((Boolean) value()).booleanValue();
	}

	protected Object parse(String lexical) {
		switch (lexical) {
		case "true": case "1": return Boolean.TRUE;
		case "false": case "0": return Boolean.FALSE;
		default: throw new IllegalArgumentException("invalid xs:boolean: " + lexical);
		}
	}

	protected Object convert(XSAnySimpleType source) {
		if (source instanceof XSNumeric) {
			double d = ((XSNumeric) source).getDoubleValue();
			return Boolean.valueOf(d != 0 && !Double.isNaN(d));
		}
		return super.convert(source);
	}

	protected Integer compareValue(XSAnySimpleType other) {
		return other instanceof XSBoolean ? Boolean.compare(getBooleanValue(), ((XSBoolean) other).getBooleanValue()) : null;
	}

	public byte[] toNativeBytes() {
		return new byte[] { (byte) (getBooleanValue() ? 1 : 0) };
	}
}
