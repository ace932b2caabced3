/*
 * Converts atomic values between the built-in types and parses lexical forms. fromLexical wraps
 * the text as xs:untypedAtomic and passes it to cast, and castable reports whether cast threw a
 * TLException. cast first returns early for the same type, the any-types and the string family,
 * then picks the case for the target type. String input is trimmed and checked against the static
 * patterns or parsed by Duration and Temporal. Integer subtypes are range-checked by checkRange.
 * An IllegalArgumentException from parsing becomes a dynamic cast error, and a source type with no
 * rule for the target ends in a type mismatch.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.regex.Pattern;

/**
 * Casting of atomic values between the built-in types (XQuery 1.0 casting rules) and parsing of
 * lexical forms.
 */
public final class Casting {

	/**
	 * An optional sign, then digits; the parse sites strip a leading plus before building the
	 * BigInteger or BigDecimal.
	 */
	private static final Pattern INTEGER = Pattern.compile("[+-]?\\d+");
	private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)");
	/**
	 * A decimal with an optional exponent, or exactly INF, -INF or NaN, so "+INF" and "inf" do not
	 * match.
	 */
	private static final Pattern DOUBLE = Pattern.compile("[+-]?(\\d+(\\.\\d*)?|\\.\\d+)([eE][+-]?\\d+)?|-?INF|NaN");
	/**
	 * An NCName starts with a letter or underscore and has no colon. NAME also allows the colon,
	 * and NMTOKEN has no first-character rule but needs at least one character.
	 */
	private static final Pattern NCNAME = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}._\\-\\u00B7\\u0300-\\u036F\\u203F-\\u2040]*");
	private static final Pattern NAME = Pattern.compile("[\\p{L}_:][\\p{L}\\p{N}._:\\-\\u00B7\\u0300-\\u036F\\u203F-\\u2040]*");
	private static final Pattern NMTOKEN = Pattern.compile("[\\p{L}\\p{N}._:\\-\\u00B7\\u0300-\\u036F\\u203F-\\u2040]+");
	/**
	 * One to eight letters, then hyphen-separated groups of one to eight letters or digits, e.g.
	 * "en-US".
	 */
	private static final Pattern LANGUAGE = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");

	private Casting() {
	}

	/** The value of the lexical form in the type; a dynamic error when it is not valid. */
	public static Atomic fromLexical(int type, String lexical) throws TLException {
		// The untypedAtomic source makes the value count as text for every target, so
		// fromLexical(BOOLEAN, " 1 ") trims to "1" and gives TRUE.
		return cast(Atomic.untyped(lexical), type);
	}

	/** Whether the value can be cast to the type. */
	public static boolean castable(Atomic value, int type) {
		try {
			cast(value, type);
			return true;
		} catch (TLException e) {
			return false;
		}
	}

	/** Casts the value to the type (XQuery cast rules). */
	public static Atomic cast(Atomic value, int type) throws TLException {
		int from = value.getType();
		// The same instance comes back for the same type, without checking it again.
		if (from == type)
			return value;
		Object v = value.getValue();
		if (type == DataTypes.ANY_ATOMIC_TYPE || type == DataTypes.ANY_SIMPLE_TYPE)
			return value;
		// Any source value reaches these two types through its string value.
		if (type == DataTypes.UNTYPED_ATOMIC || type == DataTypes.STRING)
			return new Atomic(type, value.stringValue());
		// Subtypes of string such as token or NCName get their whitespace handling and pattern
		// check in checkString.
		if (DataTypes.isDerivedFrom(type, DataTypes.STRING))
			return new Atomic(type, checkString(type, value.stringValue()));
		// A String value is text to parse unless it is an anyURI. anyURI counts as text only
		// toward anyURI, so anyURI to boolean falls through to the mismatch at the end.
		boolean fromString = v instanceof String && from != DataTypes.ANY_URI || from == DataTypes.ANY_URI && type == DataTypes.ANY_URI;
		// String.trim drops every leading and trailing character up to U+0020.
		String text = fromString ? ((String) v).trim() : null;
		try {
			switch (type) {
			case DataTypes.ANY_URI:
				if (v instanceof String)
					return new Atomic(type, text);
				break;
			// Only "true", "1", "false" and "0" are accepted. A number gives false for zero or
			// NaN, so 0.5 is true and -0.0 is false.
			case DataTypes.BOOLEAN:
				if (fromString) {
					if (text.equals("true") || text.equals("1"))
						return Atomic.TRUE;
					if (text.equals("false") || text.equals("0"))
						return Atomic.FALSE;
					throw DynamicException.cast(text, "xs:boolean");
				}
				if (v instanceof Number)
					return Atomic.of(!(isZero((Number) v) || v instanceof Double && ((Double) v).isNaN()
						|| v instanceof Float && ((Float) v).isNaN()));
				break;
			case DataTypes.DOUBLE:
			case DataTypes.FLOAT:
				double d;
				if (fromString) {
					if (!DOUBLE.matcher(text).matches())
						throw DynamicException.cast(text, BaseAtomicType.getBaseAtomicType(type).toString());
					// INF and -INF are mapped by hand because Double.parseDouble expects
					// "Infinity", while "NaN" parses directly.
					d = text.equals("INF") ? Double.POSITIVE_INFINITY : text.equals("-INF") ? Double.NEGATIVE_INFINITY
						: Double.parseDouble(text);
				} else if (v instanceof Boolean)
					d = ((Boolean) v) ? 1 : 0;
				else if (v instanceof Number)
					d = ((Number) v).doubleValue();
				else
					break;
				// Float narrows the double, so "1e40" cast to xs:float becomes positive infinity.
				return type == DataTypes.DOUBLE ? new Atomic(type, Double.valueOf(d)) : new Atomic(type, Float.valueOf((float) d));
			case DataTypes.DECIMAL:
				if (fromString) {
					// DECIMAL has no exponent, so "1e2" is a cast error here although xs:double
					// accepts it.
					if (!DECIMAL.matcher(text).matches())
						throw DynamicException.cast(text, "xs:decimal");
					return new Atomic(type, new BigDecimal(text.startsWith("+") ? text.substring(1) : text));
				}
				if (v instanceof Boolean)
					return new Atomic(type, ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO);
				// toDecimal throws for NaN and infinities, so those fail to cast.
				if (v instanceof Number)
					return new Atomic(type, toDecimal((Number) v));
				break;
			case DataTypes.DURATION:
			case DataTypes.YEAR_MONTH_DURATION:
			case DataTypes.DAY_TIME_DURATION:
				if (fromString) {
					// parse gives null both for a malformed form and for components the target
					// excludes, e.g. "P1D" as yearMonthDuration.
					Duration duration = Duration.parse(type, text);
					if (duration == null)
						throw DynamicException.cast(text, BaseAtomicType.getBaseAtomicType(type).toString());
					return new Atomic(type, duration);
				}
				if (v instanceof Duration)
					return new Atomic(type, ((Duration) v).as(type));
				break;
			case DataTypes.DATE_TIME: case DataTypes.DATE: case DataTypes.TIME: case DataTypes.GYEAR_MONTH:
			case DataTypes.GYEAR: case DataTypes.GMONTH_DAY: case DataTypes.GDAY: case DataTypes.GMONTH:
				if (fromString) {
					Temporal temporal = Temporal.parse(type, text);
					if (temporal == null)
						throw DynamicException.cast(text, BaseAtomicType.getBaseAtomicType(type).toString());
					return new Atomic(type, temporal);
				}
				// Between temporal values, only dateTime converts to all of these types, and date
				// converts to all but time. A time to date cast falls through to the mismatch.
				if (v instanceof Temporal && (from == DataTypes.DATE_TIME || from == DataTypes.DATE && type != DataTypes.TIME))
					return new Atomic(type, ((Temporal) v).as(type));
				break;
			case DataTypes.HEX_BINARY:
			case DataTypes.BASE64_BINARY:
				if (fromString)
					return new Atomic(type, type == DataTypes.HEX_BINARY ? hex(text) : Base64.getDecoder().decode(text.replaceAll("[ \\t\\r\\n]", "")));
				if (v instanceof byte[])
					return new Atomic(type, v);
				break;
			case DataTypes.QNAME:
			case DataTypes.NOTATION:
				// QName and NOTATION come only from a QNameValue; text is not parsed here.
				if (v instanceof QNameValue)
					return new Atomic(type, v);
				break;
			default:
				if (DataTypes.isDerivedFrom(type, DataTypes.INTEGER)) {
					BigInteger integer;
					if (fromString) {
						if (!INTEGER.matcher(text).matches())
							throw DynamicException.cast(text, BaseAtomicType.getBaseAtomicType(type).toString());
						integer = new BigInteger(text.startsWith("+") ? text.substring(1) : text);
					} else if (v instanceof Boolean)
						integer = ((Boolean) v) ? BigInteger.ONE : BigInteger.ZERO;
					else if (v instanceof Number)
						integer = toDecimal((Number) v).toBigInteger();
					else
						break;
					checkRange(type, integer);
					return new Atomic(type, integer);
				}
				break;
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException is an IllegalArgumentException, so failed numeric parses land
			// here too, reported with the original string value.
			throw DynamicException.cast(value.stringValue(), BaseAtomicType.getBaseAtomicType(type).toString());
		}
		// Reached by every break: this source type has no rule for the target.
		throw TypeException.mismatch(BaseAtomicType.getBaseAtomicType(from).toString(),
			"a value castable to " + BaseAtomicType.getBaseAtomicType(type));
	}

	private static boolean isZero(Number n) {
		// Big numbers are tested by sign, the others through doubleValue, where -0.0 == 0 also
		// counts as zero.
		return n instanceof BigDecimal ? ((BigDecimal) n).signum() == 0 : n instanceof BigInteger ? ((BigInteger) n).signum() == 0
			: n.doubleValue() == 0;
	}

	/** The exact decimal of a number; an error for NaN and infinities. */
	public static BigDecimal toDecimal(Number n) throws TLException {
		// Exact types pass through. Other numbers are checked for NaN and infinity first, since
		// BigDecimal cannot hold them.
		if (n instanceof BigDecimal)
			return (BigDecimal) n;
		if (n instanceof BigInteger)
			return new BigDecimal((BigInteger) n);
		double d = n.doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d))
			throw new DynamicException(20006, "FOCA0002", "cannot convert " + d + " to a decimal");
		// A Float goes through Float.toString, so 0.1f gives 0.1 instead of its widened double
		// 0.10000000149011612.
		return n instanceof Float ? new BigDecimal(Float.toString((Float) n)) : new BigDecimal(Double.toString(d));
	}

	private static void checkRange(int type, BigInteger value) throws TLException {
		// A null bound means unbounded on that side, and types without a case below, xs:integer
		// among them, are not checked.
		BigInteger min = null, max = null;
		switch (type) {
		case DataTypes.LONG: min = BigInteger.valueOf(Long.MIN_VALUE); max = BigInteger.valueOf(Long.MAX_VALUE); break;
		case DataTypes.INT: min = BigInteger.valueOf(Integer.MIN_VALUE); max = BigInteger.valueOf(Integer.MAX_VALUE); break;
		case DataTypes.SHORT: min = BigInteger.valueOf(Short.MIN_VALUE); max = BigInteger.valueOf(Short.MAX_VALUE); break;
		case DataTypes.BYTE: min = BigInteger.valueOf(Byte.MIN_VALUE); max = BigInteger.valueOf(Byte.MAX_VALUE); break;
		// 2 to the 64th minus one.
		case DataTypes.UNSIGNED_LONG: min = BigInteger.ZERO; max = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE); break;
		case DataTypes.UNSIGNED_INT: min = BigInteger.ZERO; max = BigInteger.valueOf(4294967295L); break;
		case DataTypes.UNSIGNED_SHORT: min = BigInteger.ZERO; max = BigInteger.valueOf(65535); break;
		case DataTypes.UNSIGNED_BYTE: min = BigInteger.ZERO; max = BigInteger.valueOf(255); break;
		case DataTypes.NON_NEGATIVE_INTEGER: min = BigInteger.ZERO; break;
		case DataTypes.POSITIVE_INTEGER: min = BigInteger.ONE; break;
		case DataTypes.NON_POSITIVE_INTEGER: max = BigInteger.ZERO; break;
		case DataTypes.NEGATIVE_INTEGER: max = BigInteger.ONE.negate(); break;
		default: return;
		}
		// E.g. 256 cast to unsignedByte exceeds 255 and is a cast error naming the type.
		if (min != null && value.compareTo(min) < 0 || max != null && value.compareTo(max) > 0)
			throw DynamicException.cast(value.toString(), BaseAtomicType.getBaseAtomicType(type).toString());
	}

	private static String checkString(int type, String s) throws TLException {
		String value = s;
		// Subtypes other than normalizedString trim and collapse whitespace runs, so "  a \n b "
		// becomes "a b". normalizedString only turns tab, CR and LF into spaces.
		if (type != DataTypes.NORMALIZED_STRING && type != DataTypes.STRING)
			value = s.trim().replaceAll("[ \\t\\r\\n]+", " ");
		else if (type == DataTypes.NORMALIZED_STRING)
			value = s.replaceAll("[\\t\\r\\n]", " ");
		Pattern pattern = null;
		switch (type) {
		case DataTypes.LANGUAGE: pattern = LANGUAGE; break;
		case DataTypes.NMTOKEN: pattern = NMTOKEN; break;
		case DataTypes.NAME: pattern = NAME; break;
		// ID, IDREF and ENTITY share the NCName pattern. Subtypes without a case, such as token,
		// get no pattern check.
		case DataTypes.NCNAME: case DataTypes.ID: case DataTypes.IDREF: case DataTypes.ENTITY: pattern = NCNAME; break;
		default: break;
		}
		if (pattern != null && !pattern.matcher(value).matches())
			throw DynamicException.cast(s, BaseAtomicType.getBaseAtomicType(type).toString());
		return value;
	}

	/** Whether the string is an NCName. */
	public static boolean isNCName(String s) {
		return NCNAME.matcher(s).matches();
	}

	private static byte[] hex(String text) {
		// An odd length is rejected. Each pair of characters is read base 16, e.g. "0aFF" gives 10
		// and -1.
		if (text.length() % 2 != 0)
			throw new IllegalArgumentException(text);
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	/** The canonical lexical form of binary data. */
	public static String binaryString(byte[] bytes, boolean hex) {
		if (!hex)
			return Base64.getEncoder().encodeToString(bytes);
		StringBuilder s = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			s.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
		return s.toString().toUpperCase();
	}
}
