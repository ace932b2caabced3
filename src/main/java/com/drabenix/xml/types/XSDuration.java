/*
 * Parses, formats, converts and compares xs:duration values, and the year-month and day-time
 * subtypes selected by the type id a subclass passes in. parse matches PATTERN, rejects forms the
 * type id does not allow, and folds the fields into a Value of total months and total seconds with
 * one shared sign. format rebuilds the canonical form from that Value, convert keeps only the part
 * the target type holds, and compareValue orders two durations only when their month and second
 * parts agree.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * xs:duration, and through subclasses xs:yearMonthDuration and xs:dayTimeDuration. The value is a
 * signed number of months and of seconds. Durations order when both have only months or only
 * seconds; otherwise only equality is defined.
 */
public class XSDuration extends XSAnySimpleType {

	/**
	 * Groups: 1 sign, 2 years, 3 months, 4 days, 5 hours, 6 minutes, 7 seconds with an optional
	 * fraction.
	 */
	private static final Pattern PATTERN = Pattern.compile(
		"(-)?P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+(?:\\.\\d+)?)S)?)?");

	/**
	 * Decides which fields parse accepts, what convert keeps, and the zero form format writes.
	 */
	private final int m_typeId;

	public XSDuration() {
		this(DataTypes.DURATION);
	}

	protected XSDuration(int typeId) {
		m_typeId = typeId;
	}

	public int getTypeId() {
		return m_typeId;
	}

	/** Months and seconds of a duration. */
	static final class Value {
		final long m_months;
		final BigDecimal m_seconds;

		Value(long months, BigDecimal seconds) {
			m_months = months;
			m_seconds = seconds;
		}
	}

	protected Object parse(String lexical) {
		Matcher m = PATTERN.matcher(lexical);
		// The endsWith checks reject "P" and a trailing "T" with no fields after it, which the
		// all-optional pattern would otherwise match.
		if (!m.matches() || lexical.endsWith("P") || lexical.endsWith("T")
			|| m_typeId == DataTypes.YEAR_MONTH_DURATION && (m.group(4) != null || lexical.contains("T"))
			|| m_typeId == DataTypes.DAY_TIME_DURATION && (m.group(2) != null || m.group(3) != null))
			throw new IllegalArgumentException("invalid xs:" + DataTypes.NAMES[m_typeId] + ": " + lexical);
		// For example, "P1Y2M" gives 1 * 12 + 2 = 14 months.
		long months = number(m.group(2)) * 12 + number(m.group(3));
		// For example, "P1DT2H3M4.5S" gives ((1 * 24 + 2) * 60 + 3) * 60 = 93780, plus 4.5, which
		// is 93784.5 seconds.
		BigDecimal seconds = BigDecimal.valueOf(((number(m.group(4)) * 24 + number(m.group(5))) * 60 + number(m.group(6))) * 60)
			.add(m.group(7) == null ? BigDecimal.ZERO : new BigDecimal(m.group(7)));
		return m.group(1) == null ? new Value(months, seconds) : new Value(-months, seconds.negate());
	}

	/**
	 * An absent field counts as 0; digits beyond the long range make Long.parseLong throw
	 * NumberFormatException.
	 */
	private static long number(String s) {
		return s == null ? 0 : Long.parseLong(s);
	}

	protected String format(Object value) {
		Value v = (Value) value;
		long months = Math.abs(v.m_months);
		BigDecimal s = v.m_seconds.abs();
		StringBuilder b = new StringBuilder(v.m_months < 0 || v.m_seconds.signum() < 0 ? "-P" : "P");
		if (months / 12 > 0)
			b.append(months / 12).append('Y');
		if (months % 12 > 0)
			b.append(months % 12).append('M');
		// For example, 93784.5 splits into whole 93784 and fraction 0.5, which formats back as
		// "P1DT2H3M4.5S".
		long whole = s.longValue();
		BigDecimal fraction = s.subtract(BigDecimal.valueOf(whole));
		if (whole / 86400 > 0)
			b.append(whole / 86400).append('D');
		if (whole % 86400 > 0 || fraction.signum() > 0) {
			b.append('T');
			if (whole % 86400 / 3600 > 0)
				b.append(whole % 86400 / 3600).append('H');
			if (whole % 3600 / 60 > 0)
				b.append(whole % 3600 / 60).append('M');
			if (whole % 60 > 0 || fraction.signum() > 0)
				b.append(BigDecimal.valueOf(whole % 60).add(fraction).stripTrailingZeros().toPlainString()).append('S');
		}
		// Only "P" or "-P" is left when every field is zero, so a zero duration prints as "PT0S",
		// or as "P0M" for year-month.
		if (b.length() <= 2)
			b.append(m_typeId == DataTypes.YEAR_MONTH_DURATION ? "0M" : "T0S");
		return b.toString();
	}

	protected Object convert(XSAnySimpleType source) {
		if (!(source instanceof XSDuration))
			return null;
		Value v = (Value) source.value();
		return m_typeId == DataTypes.YEAR_MONTH_DURATION ? new Value(v.m_months, BigDecimal.ZERO)
			: m_typeId == DataTypes.DAY_TIME_DURATION ? new Value(0, v.m_seconds) : v;
	}

	protected Integer compareValue(XSAnySimpleType other) {
		if (!(other instanceof XSDuration))
			return null;
		Value a = (Value) value(), b = (Value) other.value();
		int months = Long.compare(a.m_months, b.m_months), seconds = a.m_seconds.compareTo(b.m_seconds);
		// For example, P1M against P30D gives months 1 and seconds -1, so null is returned and the
		// two are unordered.
		if (months == 0 || seconds == 0 || months == seconds)
			return months != 0 ? months : seconds;
		return null;
	}
}
