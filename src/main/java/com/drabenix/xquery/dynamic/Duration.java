/*
 * Holds a duration as a total count of months, a total BigDecimal of seconds and its type code,
 * and never changes it after construction. parse matches the whole lexical form with one pattern
 * and folds years and months into months, and days, hours, minutes and seconds into seconds.
 * Arithmetic, comparison and equality work on these two totals. getComponent, getSecondsPart and
 * toString split the totals back into canonical components.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.util.xml.DataTypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The value of an xs:duration, xs:yearMonthDuration or xs:dayTimeDuration: a signed number of
 * months and a signed number of seconds (both with the same sign).
 */
public final class Duration implements Comparable<Duration> {

	/**
	 * Group 1 is the sign, groups 2 to 7 are years, months, days, hours, minutes and seconds (with
	 * optional fraction). Every component is optional, so "P" and "PT" match and parse rejects
	 * them.
	 */
	private static final Pattern LEXICAL = Pattern.compile(
		"(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d*)?|\\.\\d+)S)?)?");
	private static final BigDecimal SIXTY = BigDecimal.valueOf(60), DAY = BigDecimal.valueOf(86400),
		HOUR = BigDecimal.valueOf(3600);

	private final int m_type;
	private final long m_months;
	private final BigDecimal m_seconds;

	public Duration(int type, long months, BigDecimal seconds) {
		m_type = type;
		m_months = months;
		// A zero of any scale becomes BigDecimal.ZERO, so "PT0.000S" stores plain zero.
		m_seconds = seconds.signum() == 0 ? BigDecimal.ZERO : seconds;
	}

	/** Parses a lexical form of the type; null when it is not valid. */
	public static Duration parse(int type, String lexical) {
		Matcher m = LEXICAL.matcher(lexical.trim());
		// Also rejects a T with no time part after it, as in "P1DT", and a sign or P with no
		// component.
		if (!m.matches() || lexical.trim().endsWith("T") || lexical.trim().equals("P") || lexical.trim().equals("-P"))
			return null;
		boolean hasYM = m.group(2) != null || m.group(3) != null;
		boolean hasDT = m.group(4) != null || m.group(5) != null || m.group(6) != null || m.group(7) != null;
		// E.g. "P1Y2D" is rejected for both restricted types but parses as xs:duration.
		if (type == DataTypes.YEAR_MONTH_DURATION && hasDT || type == DataTypes.DAY_TIME_DURATION && hasYM)
			return null;
		// E.g. "P1Y14M" gives 26 months. A component too long for a long makes Long.parseLong
		// throw NumberFormatException, which Casting reports as a cast error.
		long months = num(m.group(2)) * 12 + num(m.group(3));
		// E.g. "P1DT2H3M4.5S" gives 86400 + 7200 + 180 + 4.5 = 93784.5 seconds. A fraction written
		// ".5" gets a leading zero first.
		BigDecimal seconds = BigDecimal.valueOf(num(m.group(4))).multiply(DAY)
			.add(BigDecimal.valueOf(num(m.group(5))).multiply(HOUR)).add(BigDecimal.valueOf(num(m.group(6))).multiply(SIXTY))
			.add(m.group(7) == null ? BigDecimal.ZERO : new BigDecimal(m.group(7).startsWith(".") ? "0" + m.group(7) : m.group(7)));
		// The one sign applies to both totals, which keeps them of the same sign.
		if (m.group(1) != null)
			return new Duration(type, -months, seconds.negate());
		return new Duration(type, months, seconds);
	}

	private static long num(String digits) {
		return digits == null ? 0 : Long.parseLong(digits);
	}

	public int getType() {
		return m_type;
	}

	public long getMonths() {
		return m_months;
	}

	public BigDecimal getSeconds() {
		return m_seconds;
	}

	public int signum() {
		// Months decide the sign when nonzero; otherwise the seconds do.
		return m_months != 0 ? Long.signum(m_months) : m_seconds.signum();
	}

	/** The same duration as another duration type (casting between duration types). */
	public Duration as(int type) {
		// E.g. P1Y2DT3H becomes P1Y as yearMonthDuration and P2DT3H as dayTimeDuration.
		if (type == DataTypes.YEAR_MONTH_DURATION)
			return new Duration(type, m_months, BigDecimal.ZERO);
		if (type == DataTypes.DAY_TIME_DURATION)
			return new Duration(type, 0, m_seconds);
		return new Duration(type, m_months, m_seconds);
	}

	public Duration add(Duration other, boolean subtract) {
		// The result keeps this duration's type.
		long months = subtract ? m_months - other.m_months : m_months + other.m_months;
		BigDecimal seconds = subtract ? m_seconds.subtract(other.m_seconds) : m_seconds.add(other.m_seconds);
		return new Duration(m_type, months, seconds);
	}

	public Duration multiply(BigDecimal factor) {
		if (m_type == DataTypes.YEAR_MONTH_DURATION)
			return new Duration(m_type, new BigDecimal(m_months).multiply(factor).setScale(0, BigDecimal.ROUND_HALF_UP).longValue(),
				BigDecimal.ZERO);
		return new Duration(m_type, 0, m_seconds.multiply(factor));
	}

	/** The ratio of two durations of the same kind. */
	public BigDecimal divide(Duration other) {
		if (m_type == DataTypes.YEAR_MONTH_DURATION)
			return BigDecimal.valueOf(m_months).divide(BigDecimal.valueOf(other.m_months), 18, BigDecimal.ROUND_HALF_EVEN);
		return m_seconds.divide(other.m_seconds, 18, BigDecimal.ROUND_HALF_EVEN);
	}

	/** Orders durations of one kind (months first, then seconds). */
	public int compareTo(Duration other) {
		int c = Long.compare(m_months, other.m_months);
		return c != 0 ? c : m_seconds.compareTo(other.m_seconds);
	}

	public boolean equals(Object o) {
		// Seconds compare by value, so 1.0 and 1.00 are equal. The type is not compared.
		return o instanceof Duration && ((Duration) o).m_months == m_months
			&& ((Duration) o).m_seconds.compareTo(m_seconds) == 0;
	}

	public int hashCode() {
		// stripTrailingZeros gives equal hashes for values equal under compareTo, such as 1.0 and
		// 1.00.
		return Long.hashCode(m_months) ^ m_seconds.stripTrailingZeros().hashCode();
	}

	/** Component values (years, months, days, hours, minutes; seconds through getSecondsPart). */
	public long getComponent(char unit) {
		// Day, hour and minute parts come from whole absolute seconds, with the sign put back.
		// Years and months keep their sign through Java's division and remainder, e.g. -14 months
		// gives -1 and -2.
		BigInteger whole = m_seconds.abs().toBigInteger();
		long sign = signum() < 0 ? -1 : 1;
		switch (unit) {
		case 'Y': return m_months / 12;
		case 'M': return m_months % 12;
		// E.g. 93784.5 seconds gives 1 day, 7384 mod-day seconds and so 2 hours, and 184 mod-hour
		// seconds and so 3 minutes.
		case 'D': return sign * whole.divide(BigInteger.valueOf(86400)).longValue();
		case 'h': return sign * whole.mod(BigInteger.valueOf(86400)).longValue() / 3600;
		default: return sign * whole.mod(BigInteger.valueOf(3600)).longValue() / 60;
		}
	}

	/** The seconds component (with fraction). */
	public BigDecimal getSecondsPart() {
		BigDecimal abs = m_seconds.abs();
		// Subtracts the whole minutes, e.g. 93784.5 - 93780 = 4.5.
		BigDecimal part = abs.subtract(new BigDecimal(abs.toBigInteger().divide(BigInteger.valueOf(60)).multiply(BigInteger.valueOf(60))));
		return m_seconds.signum() < 0 ? part.negate() : part;
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		if (signum() < 0)
			s.append('-');
		s.append('P');
		long months = Math.abs(m_months);
		if (months / 12 != 0)
			s.append(months / 12).append('Y');
		if (months % 12 != 0)
			s.append(months % 12).append('M');
		BigDecimal secs = m_seconds.abs();
		BigInteger whole = secs.toBigInteger();
		long days = whole.divide(BigInteger.valueOf(86400)).longValue();
		long rest = whole.mod(BigInteger.valueOf(86400)).longValue();
		// The fraction plus the whole seconds within the last minute, e.g. 0.5 + 4 = 4.5.
		BigDecimal sec = secs.subtract(new BigDecimal(whole)).add(BigDecimal.valueOf(rest % 60));
		if (days != 0)
			s.append(days).append('D');
		// Zero components are left out, so 93784.5 seconds prints as P1DT2H3M4.5S.
		if (rest != 0 || sec.signum() != 0) {
			s.append('T');
			if (rest / 3600 != 0)
				s.append(rest / 3600).append('H');
			if (rest % 3600 / 60 != 0)
				s.append(rest % 3600 / 60).append('M');
			if (sec.signum() != 0)
				s.append(Atomic.decimalString(sec)).append('S');
		}
		// Only "P" written means a zero duration, printed "P0M" for yearMonthDuration and "PT0S"
		// otherwise.
		if (s.charAt(s.length() - 1) == 'P')
			s.append(m_type == DataTypes.YEAR_MONTH_DURATION ? "0M" : "T0S");
		return s.toString();
	}
}
