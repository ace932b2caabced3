package com.drabenix.xquery.dynamic;

import com.drabenix.util.xml.DataTypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;

/**
 * An atomic value of the engine's data model: a type id (util.xml.DataTypes) and the value, held
 * as a String (string types, xs:untypedAtomic, xs:anyURI), Boolean, BigInteger (xs:integer and
 * its subtypes), BigDecimal, Float, Double, {@link QNameValue}, {@link Temporal} (dates, times
 * and the g* types), {@link Duration} or byte[] (binary types). Values are immutable.
 */
public final class Atomic {

	public static final Atomic TRUE = new Atomic(DataTypes.BOOLEAN, Boolean.TRUE);
	public static final Atomic FALSE = new Atomic(DataTypes.BOOLEAN, Boolean.FALSE);
	public static final Atomic EMPTY_STRING = new Atomic(DataTypes.STRING, "");

	private final int m_type;
	private final Object m_value;

	public Atomic(int type, Object value) {
		m_type = type;
		m_value = value;
	}

	public static Atomic of(boolean value) {
		return value ? TRUE : FALSE;
	}

	public static Atomic of(String value) {
		return new Atomic(DataTypes.STRING, value);
	}

	public static Atomic of(long value) {
		return new Atomic(DataTypes.INTEGER, BigInteger.valueOf(value));
	}

	public static Atomic of(BigInteger value) {
		return new Atomic(DataTypes.INTEGER, value);
	}

	public static Atomic of(double value) {
		return new Atomic(DataTypes.DOUBLE, Double.valueOf(value));
	}

	public static Atomic untyped(String value) {
		return new Atomic(DataTypes.UNTYPED_ATOMIC, value);
	}

	public int getType() {
		return m_type;
	}

	public Object getValue() {
		return m_value;
	}

	public boolean isType(int type) {
		return DataTypes.isDerivedFrom(m_type, type);
	}

	/** xs:untypedAtomic. */
	public boolean isUntyped() {
		return m_type == DataTypes.UNTYPED_ATOMIC;
	}

	/** A numeric type (xs:decimal, xs:float, xs:double and their subtypes). */
	public boolean isNumeric() {
		return m_value instanceof Number;
	}

	/** A string type (xs:string and its subtypes) or xs:anyURI or xs:untypedAtomic. */
	public boolean isStringLike() {
		return m_value instanceof String;
	}

	public boolean booleanValue() {
		return ((Boolean) m_value).booleanValue();
	}

	public String stringValue() {
		return m_value instanceof String ? (String) m_value : toString();
	}

	/** The canonical lexical form. */
	public String toString() {
		Object v = m_value;
		if (v instanceof String)
			return (String) v;
		if (v instanceof Boolean || v instanceof BigInteger)
			return v.toString();
		if (v instanceof BigDecimal)
			return decimalString((BigDecimal) v);
		if (v instanceof Double)
			return doubleString(((Double) v).doubleValue(), false);
		if (v instanceof Float)
			return doubleString(((Float) v).floatValue(), true);
		if (v instanceof byte[])
			return Casting.binaryString((byte[]) v, m_type == DataTypes.HEX_BINARY);
		return String.valueOf(v);
	}

	public static String decimalString(BigDecimal value) {
		if (value.signum() == 0)
			return "0";
		return value.stripTrailingZeros().toPlainString();
	}

	/** The canonical form of an xs:double (or xs:float) as XQuery casts it to a string. */
	public static String doubleString(double d, boolean isFloat) {
		if (Double.isNaN(d))
			return "NaN";
		if (Double.isInfinite(d))
			return d > 0 ? "INF" : "-INF";
		if (d == 0)
			return 1 / d < 0 ? "-0" : "0";
		double abs = Math.abs(d);
		if (abs >= 1e-6 && abs < 1e6) {
			BigDecimal decimal = isFloat ? new BigDecimal(Float.toString((float) d)) : new BigDecimal(Double.toString(d));
			return decimalString(decimal);
		}
		String s = isFloat ? Float.toString((float) d) : Double.toString(d);
		int e = s.indexOf('E');
		String mantissa = e < 0 ? s : s.substring(0, e), exponent = e < 0 ? "0" : s.substring(e + 1);
		if (e < 0) {
			BigDecimal big = new BigDecimal(s).stripTrailingZeros();
			int scale = big.precision() - big.scale() - 1;
			mantissa = big.movePointLeft(scale).toPlainString();
			exponent = Integer.toString(scale);
		}
		if (mantissa.indexOf('.') < 0)
			mantissa += ".0";
		return mantissa + "E" + exponent;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Atomic) || ((Atomic) o).m_type != m_type)
			return false;
		Object other = ((Atomic) o).m_value;
		if (m_value instanceof byte[] && other instanceof byte[])
			return Arrays.equals((byte[]) m_value, (byte[]) other);
		return other.equals(m_value);
	}

	public int hashCode() {
		return m_value instanceof byte[] ? Arrays.hashCode((byte[]) m_value) : m_value.hashCode();
	}
}
