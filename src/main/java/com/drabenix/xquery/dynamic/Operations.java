/*
 * Implements the operators on atomic values. Numeric operands are ranked integer (BigInteger),
 * decimal (BigDecimal), float and double, and both are promoted to the higher rank before
 * comparing or computing. compare() orders numbers, strings by code point, booleans, same-type
 * temporals and durations. QNames and binaries get equality only, and any other pair is a type
 * error. same() builds distinct-values equality on compare(). arithmetic() casts untyped operands
 * to double, sends numeric pairs to numeric(), and otherwise handles duration and date/time
 * combinations or throws a type error.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * The operators on atomic values: comparison (value comparison rules, with the general
 * comparison's casting of untyped values done by the caller) and arithmetic, with numeric type
 * promotion (integer, decimal, float, double) and the date, time and duration operations.
 */
public final class Operations {

	/**
	 * These codes index the array in name(), so their order must match it.
	 */
	public static final int PLUS = 0, MINUS = 1, TIMES = 2, DIV = 3, IDIV = 4, MOD = 5;

	private Operations() {
	}

	/** The rank of a numeric type in promotion order, or -1. */
	private static int rank(Atomic value) {
		Object v = value.getValue();
		// The rank orders promotion, and -1 marks a non-numeric value, which keeps it off the
		// numeric paths.
		return v instanceof BigInteger ? 0 : v instanceof BigDecimal ? 1 : v instanceof Float ? 2 : v instanceof Double ? 3 : -1;
	}

	/** The numeric value promoted to the rank. */
	private static Object promote(Atomic value, int rank) throws TLException {
		Object v = value.getValue();
		// Promotes only upward, so the rank must be at least the value's own. Rank 0 occurs only
		// when both values are integers. For example, BigInteger 3 at rank 2 becomes 3.0f.
		switch (rank) {
		case 0: return v;
		case 1: return v instanceof BigInteger ? new BigDecimal((BigInteger) v) : v;
		case 2: return v instanceof Float ? v : Float.valueOf(((Number) v).floatValue());
		default: return v instanceof Double ? v : Double.valueOf(((Number) v).doubleValue());
		}
	}

	/**
	 * Compares two atomic values: negative, zero or positive; Integer.MIN_VALUE when one is NaN
	 * (unordered). A type error when the types are not comparable; ordered says whether lt/gt are
	 * asked (some types only have equality).
	 */
	public static int compare(Atomic a, Atomic b, boolean ordered) throws TLException {
		Object x = a.getValue(), y = b.getValue();
		int ra = rank(a), rb = rank(b);
		if (ra >= 0 && rb >= 0) {
			int r = Math.max(ra, rb);
			Object px = promote(a, r), py = promote(b, r);
			// Rank 2 promotes through float before widening to double. A decimal 0.1 then equals
			// the float 0.1f, because both go through the same float rounding.
			if (r >= 2) {
				double dx = ((Number) px).doubleValue(), dy = ((Number) py).doubleValue();
				if (Double.isNaN(dx) || Double.isNaN(dy))
					return Integer.MIN_VALUE;
				// Mapping any zero to 0.0 makes -0.0 equal 0.0, which Double.compare would
				// otherwise order first.
				return Double.compare(dx == 0 ? 0.0 : dx, dy == 0 ? 0.0 : dy);
			}
			// BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
			return r == 0 ? ((BigInteger) px).compareTo((BigInteger) py) : ((BigDecimal) px).compareTo((BigDecimal) py);
		}
		if (x instanceof String && y instanceof String)
			return compareStrings((String) x, (String) y);
		if (x instanceof Boolean && y instanceof Boolean)
			return ((Boolean) x).compareTo((Boolean) y);
		if (x instanceof Temporal && y instanceof Temporal && a.getType() == b.getType()) {
			// The g-types (gDay, gMonth and the others) support only equality, so an ordered
			// comparison throws.
			if (ordered && (a.getType() == DataTypes.GDAY || a.getType() == DataTypes.GMONTH
				|| a.getType() == DataTypes.GMONTH_DAY || a.getType() == DataTypes.GYEAR || a.getType() == DataTypes.GYEAR_MONTH))
				throw incomparable(a, b);
			return ((Temporal) x).compareTo((Temporal) y);
		}
		if (x instanceof Duration && y instanceof Duration) {
			// An ordered comparison needs both durations to be year-month or both day-time. A
			// plain or mixed pair allows only equality.
			boolean ym = a.getType() == DataTypes.YEAR_MONTH_DURATION && b.getType() == DataTypes.YEAR_MONTH_DURATION;
			boolean dt = a.getType() == DataTypes.DAY_TIME_DURATION && b.getType() == DataTypes.DAY_TIME_DURATION;
			if (ordered && !ym && !dt)
				throw incomparable(a, b);
			return ((Duration) x).equals(y) ? 0 : ((Duration) x).compareTo((Duration) y);
		}
		// QNames of any pair, and binaries of the same type, compare only for equality: 0 when
		// equal, 1 otherwise.
		if (!ordered && (x instanceof QNameValue && y instanceof QNameValue || x instanceof byte[] && y instanceof byte[]
			&& a.getType() == b.getType()))
			return x instanceof byte[] ? (java.util.Arrays.equals((byte[]) x, (byte[]) y) ? 0 : 1) : (x.equals(y) ? 0 : 1);
		throw incomparable(a, b);
	}

	/** The codepoint collation: -1, 0 or 1 as x sorts before, with or after y by Unicode code points. */
	public static int compareStrings(String x, String y) {
		// Separate indexes step over surrogate pairs, so each comparison is between whole code
		// points.
		int i = 0, j = 0;
		while (i < x.length() && j < y.length()) {
			int a = x.codePointAt(i), b = y.codePointAt(j);
			if (a != b)
				return a < b ? -1 : 1;
			i += Character.charCount(a);
			j += Character.charCount(b);
		}
		// If one string is a prefix of the other, the leftover lengths decide. For "ab" and "abc",
		// signum(0 - 1) gives -1.
		return Integer.signum((x.length() - i) - (y.length() - j));
	}

	private static TypeException incomparable(Atomic a, Atomic b) {
		return TypeException.operands("comparison", BaseAtomicType.getBaseAtomicType(a.getType()).toString(),
			BaseAtomicType.getBaseAtomicType(b.getType()).toString());
	}

	/** Whether two values are equal for distinct-values and deep-equal (incomparable ones are not; NaN equals NaN). */
	public static boolean same(Atomic a, Atomic b) {
		try {
			// Untyped values become strings, not doubles, so untyped "1" against integer 1 is
			// incomparable and gives false.
			int c = compare(a.isUntyped() ? Atomic.of(a.stringValue()) : a, b.isUntyped() ? Atomic.of(b.stringValue()) : b, false);
			// NaN yields Integer.MIN_VALUE, which counts as equal only when both sides are NaN.
			// Type errors are caught and give false.
			return c == 0 || c == Integer.MIN_VALUE && isNaN(a) && isNaN(b);
		} catch (TLException e) {
			return false;
		}
	}

	public static boolean isNaN(Atomic a) {
		Object v = a.getValue();
		return v instanceof Double && ((Double) v).isNaN() || v instanceof Float && ((Float) v).isNaN();
	}

	/** The result of the arithmetic operator on two atomic values (untyped ones taken as doubles). */
	public static Atomic arithmetic(int op, Atomic a, Atomic b) throws TLException {
		// For example, untyped "2" + integer 3 becomes double 2 + 3, a double 5.
		if (a.isUntyped())
			a = Casting.cast(a, DataTypes.DOUBLE);
		if (b.isUntyped())
			b = Casting.cast(b, DataTypes.DOUBLE);
		int ra = rank(a), rb = rank(b);
		if (ra >= 0 && rb >= 0)
			return numeric(op, Math.max(ra, rb), a, b);
		Object x = a.getValue(), y = b.getValue();
		// xs:duration itself has no arithmetic: only its year-month and day-time subtypes
		boolean dx = x instanceof Duration && a.getType() != DataTypes.DURATION;
		// Adds, subtracts or divides durations of the same subtype, and division yields a decimal
		// ratio. Other operators fall through to the later cases or the final type error.
		if (dx && y instanceof Duration && a.getType() == b.getType()) {
			if (op == PLUS || op == MINUS)
				return new Atomic(a.getType(), ((Duration) x).add((Duration) y, op == MINUS));
			if (op == DIV && ((Duration) y).signum() == 0)
				throw DynamicException.divisionByZero();
			if (op == DIV)
				return new Atomic(DataTypes.DECIMAL, ((Duration) x).divide((Duration) y));
		}
		// Multiplies or divides a duration by a number. Below, number times duration is handled
		// for TIMES only.
		if (dx && rb >= 0 && (op == TIMES || op == DIV))
			return new Atomic(a.getType(), scale((Duration) x, b, op == DIV));
		if (y instanceof Duration && b.getType() != DataTypes.DURATION && ra >= 0 && op == TIMES)
			return new Atomic(b.getType(), scale((Duration) y, a, false));
		if (x instanceof Temporal && y instanceof Duration && (op == PLUS || op == MINUS)) {
			Duration d = (Duration) y;
			// MINUS negates the months and seconds, so both operators go through plus().
			long months = op == MINUS ? -d.getMonths() : d.getMonths();
			BigDecimal seconds = op == MINUS ? d.getSeconds().negate() : d.getSeconds();
			if (a.getType() == DataTypes.DATE)
				seconds = seconds.divide(BigDecimal.valueOf(86400), 0, RoundingMode.FLOOR).multiply(BigDecimal.valueOf(86400));
			// A time ignores any months in the duration.
			if (a.getType() == DataTypes.TIME)
				months = 0;
			Temporal t = ((Temporal) x).plus(months, seconds);
			return new Atomic(a.getType(), a.getType() == DataTypes.TIME ? t.as(DataTypes.TIME) : t);
		}
		if (y instanceof Temporal && x instanceof Duration && op == PLUS)
			return arithmetic(PLUS, b, a);
		// Two temporals of the same type subtract to the dayTimeDuration between their instants.
		if (x instanceof Temporal && y instanceof Temporal && op == MINUS && a.getType() == b.getType())
			return new Atomic(DataTypes.DAY_TIME_DURATION, new Duration(DataTypes.DAY_TIME_DURATION, 0,
				((Temporal) x).instant().subtract(((Temporal) y).instant())));
		throw TypeException.operands(name(op), BaseAtomicType.getBaseAtomicType(a.getType()).toString(),
			BaseAtomicType.getBaseAtomicType(b.getType()).toString());
	}

	private static Duration scale(Duration d, Atomic factor, boolean divide) throws TLException {
		double f = ((Number) factor.getValue()).doubleValue();
		// NaN and infinite factors, and a zero divisor, are rejected. The zero divisor gets its
		// own error code.
		if (Double.isNaN(f) || divide && f == 0 || Double.isInfinite(f))
			throw new DynamicException(20007, divide && f == 0 ? "FODT0002" : "FOCA0005", "invalid duration factor " + f);
		BigDecimal factorValue = Casting.toDecimal((Number) factor.getValue());
		// Division multiplies by the reciprocal at 34 digits, so dividing by 3 multiplies by
		// 0.333… to 34 digits.
		return d.multiply(divide ? BigDecimal.ONE.divide(factorValue, MathContext.DECIMAL128) : factorValue);
	}

	private static String name(int op) {
		return new String[] { "+", "-", "*", "div", "idiv", "mod" }[op];
	}

	private static Atomic numeric(int op, int rank, Atomic a, Atomic b) throws TLException {
		if (op == IDIV) {
			// Float and double idiv truncates the quotient toward zero: -7 idiv 2 is -3.5, giving
			// -3.
			if (rank >= 2) {
				double x = ((Number) a.getValue()).doubleValue(), y = ((Number) b.getValue()).doubleValue();
				// The zero check comes before the NaN check, so NaN idiv 0 is a division by zero.
				// An infinite divisor passes and gives 0.
				if (y == 0)
					throw DynamicException.divisionByZero();
				if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x))
					throw new DynamicException(20008, "FOAR0002", "idiv of " + x + " by " + y);
				return Atomic.of(Casting.toDecimal(x / y).toBigInteger());
			}
			BigDecimal x = Casting.toDecimal((Number) a.getValue()), y = Casting.toDecimal((Number) b.getValue());
			if (y.signum() == 0)
				throw DynamicException.divisionByZero();
			// divideToIntegralValue truncates toward zero, so 7 idiv -2 gives -3.
			return Atomic.of(x.divideToIntegralValue(y).toBigInteger());
		}
		// Integer division yields a decimal, so 1 div 2 gives 0.5.
		if (rank == 0 && op == DIV)
			rank = 1;
		Object x = promote(a, rank), y = promote(b, rank);
		switch (rank) {
		case 0: {
			BigInteger i = (BigInteger) x, j = (BigInteger) y;
			switch (op) {
			case PLUS: return Atomic.of(i.add(j));
			case MINUS: return Atomic.of(i.subtract(j));
			case TIMES: return Atomic.of(i.multiply(j));
			// Here only MOD remains: IDIV returned above, and DIV moved to rank 1. The sign
			// follows the dividend, so -7 mod 2 gives -1.
			default:
				if (j.signum() == 0)
					throw DynamicException.divisionByZero();
				return Atomic.of(i.remainder(j));
			}
		}
		case 1: {
			BigDecimal i = (BigDecimal) x, j = (BigDecimal) y;
			BigDecimal r;
			switch (op) {
			case PLUS: r = i.add(j); break;
			case MINUS: r = i.subtract(j); break;
			case TIMES: r = i.multiply(j); break;
			case DIV:
				if (j.signum() == 0)
					throw DynamicException.divisionByZero();
				// DECIMAL128 keeps 34 significant digits, so 1 div 3 gives 0.333… to 34 digits.
				r = i.divide(j, MathContext.DECIMAL128);
				break;
			default:
				if (j.signum() == 0)
					throw DynamicException.divisionByZero();
				r = i.remainder(j);
				break;
			}
			return new Atomic(DataTypes.DECIMAL, r);
		}
		default: {
			// Float and double are both computed in double and raise no error. 1.0 div 0 is
			// Infinity, and mod 0 is NaN.
			double i = ((Number) x).doubleValue(), j = ((Number) y).doubleValue(), r;
			switch (op) {
			case PLUS: r = i + j; break;
			case MINUS: r = i - j; break;
			case TIMES: r = i * j; break;
			case DIV: r = i / j; break;
			default: r = i % j; break;
			}
			// Rank 2 is narrowed back to float, and rank 3 goes through Atomic.of.
			return rank == 2 ? new Atomic(DataTypes.FLOAT, Float.valueOf((float) r)) : Atomic.of(r);
		}
		}
	}

	/** The negation of a numeric value. */
	public static Atomic negate(Atomic a) throws TLException {
		// Untyped operands are negated as doubles, as in arithmetic().
		if (a.isUntyped())
			a = Casting.cast(a, DataTypes.DOUBLE);
		Object v = a.getValue();
		if (v instanceof BigInteger)
			return Atomic.of(((BigInteger) v).negate());
		if (v instanceof BigDecimal)
			return new Atomic(DataTypes.DECIMAL, ((BigDecimal) v).negate());
		if (v instanceof Float)
			return new Atomic(DataTypes.FLOAT, Float.valueOf(-((Float) v)));
		if (v instanceof Double)
			return Atomic.of(-((Double) v));
		// Non-numeric operands give a type error, with "()" as the second operand.
		throw TypeException.operands("-", BaseAtomicType.getBaseAtomicType(a.getType()).toString(), "()");
	}
}
