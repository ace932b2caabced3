/*
 * Parses, holds, prints and computes with XML Schema date and time values. parse matches the
 * type's pattern, fills the components the type lacks with defaults (year 1972, month and day 1,
 * midnight), checks ranges, reads the time zone and turns hour 24 into midnight. instant maps a
 * value to seconds since the epoch, and compareTo, equals and hashCode all rest on it, so values
 * of different types or zones are equal when they name the same moment. plus adds months by
 * calendar and then seconds by epoch-day arithmetic. toString rebuilds the lexical form.
 */
package com.drabenix.xquery.dynamic;

import com.drabenix.util.xml.DataTypes;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The value of an xs:dateTime, xs:date, xs:time or one of the xs:g* types: its components and an
 * optional time zone (minutes east of UTC). Values compare on the time line, a value without a
 * time zone taken in UTC (the implicit time zone).
 */
public final class Temporal implements Comparable<Temporal> {

	/**
	 * The zone is always the last capturing group of each pattern, so parse reads it by the group
	 * index each case sets.
	 */
	private static final String TZ = "(Z|[+-]\\d\\d:\\d\\d)?";
	/**
	 * Years may be negative or longer than four digits; seconds may carry a fraction.
	 */
	private static final String YEAR = "(-?\\d{4,})", TIME = "(\\d\\d):(\\d\\d):(\\d\\d(?:\\.\\d+)?)";
	private static final Pattern DATE_TIME = Pattern.compile(YEAR + "-(\\d\\d)-(\\d\\d)T" + TIME + TZ);
	private static final Pattern DATE = Pattern.compile(YEAR + "-(\\d\\d)-(\\d\\d)" + TZ);
	private static final Pattern TIME_ONLY = Pattern.compile(TIME + TZ);
	private static final Pattern G_YEAR_MONTH = Pattern.compile(YEAR + "-(\\d\\d)" + TZ);
	private static final Pattern G_YEAR = Pattern.compile(YEAR + TZ);
	private static final Pattern G_MONTH_DAY = Pattern.compile("--(\\d\\d)-(\\d\\d)" + TZ);
	private static final Pattern G_DAY = Pattern.compile("---(\\d\\d)" + TZ);
	private static final Pattern G_MONTH = Pattern.compile("--(\\d\\d)" + TZ);

	private final int m_type;
	private final long m_year;
	private final int m_month, m_day, m_hour, m_minute;
	private final BigDecimal m_second;
	/**
	 * Minutes east of UTC, or null when the lexical form had no zone.
	 */
	private final Integer m_timezone;

	public Temporal(int type, long year, int month, int day, int hour, int minute, BigDecimal second, Integer timezone) {
		m_type = type;
		m_year = year;
		m_month = month;
		m_day = day;
		m_hour = hour;
		m_minute = minute;
		m_second = second;
		m_timezone = timezone;
	}

	/** Parses a lexical form of the type; null when it is not valid. */
	public static Temporal parse(int type, String lexical) {
		String s = lexical.trim();
		Matcher m;
		long year = 1972;
		int month = 1, day = 1, hour = 0, minute = 0, group;
		BigDecimal second = BigDecimal.ZERO;
		switch (type) {
		case DataTypes.DATE_TIME:
			if (!(m = DATE_TIME.matcher(s)).matches())
				return null;
			year = Long.parseLong(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = Integer.parseInt(m.group(3));
			hour = Integer.parseInt(m.group(4));
			minute = Integer.parseInt(m.group(5));
			second = new BigDecimal(m.group(6));
			// Six groups of components come first, so the zone is group 7; each case sets this
			// index the same way.
			group = 7;
			break;
		case DataTypes.DATE:
			if (!(m = DATE.matcher(s)).matches())
				return null;
			year = Long.parseLong(m.group(1));
			month = Integer.parseInt(m.group(2));
			day = Integer.parseInt(m.group(3));
			group = 4;
			break;
		case DataTypes.TIME:
			if (!(m = TIME_ONLY.matcher(s)).matches())
				return null;
			hour = Integer.parseInt(m.group(1));
			minute = Integer.parseInt(m.group(2));
			second = new BigDecimal(m.group(3));
			group = 4;
			break;
		case DataTypes.GYEAR_MONTH:
			if (!(m = G_YEAR_MONTH.matcher(s)).matches())
				return null;
			year = Long.parseLong(m.group(1));
			month = Integer.parseInt(m.group(2));
			group = 3;
			break;
		case DataTypes.GYEAR:
			if (!(m = G_YEAR.matcher(s)).matches())
				return null;
			year = Long.parseLong(m.group(1));
			group = 2;
			break;
		case DataTypes.GMONTH_DAY:
			if (!(m = G_MONTH_DAY.matcher(s)).matches())
				return null;
			month = Integer.parseInt(m.group(1));
			day = Integer.parseInt(m.group(2));
			group = 3;
			break;
		case DataTypes.GDAY:
			if (!(m = G_DAY.matcher(s)).matches())
				return null;
			// December has 31 days, so any gDay up to 31 passes the daysIn check below; the
			// default year 1972 is a leap year, so --02-29 passes too.
			month = 12;
			day = Integer.parseInt(m.group(1));
			group = 2;
			break;
		case DataTypes.GMONTH:
			if (!(m = G_MONTH.matcher(s)).matches())
				return null;
			month = Integer.parseInt(m.group(1));
			group = 2;
			break;
		default:
			return null;
		}
		// Seconds must stay below 60. Hour 24 is accepted only as exactly 24:00:00, so 24:00:01
		// and 24:30:00 return null.
		if (month < 1 || month > 12 || day < 1 || day > daysIn(year, month) || minute > 59
			|| second.compareTo(BigDecimal.valueOf(60)) >= 0 || hour > 24 || hour == 24 && (minute > 0 || second.signum() > 0))
			return null;
		Integer tz = null;
		String zone = m.group(group);
		if (zone != null) {
			// For "-05:30" this gives -1 * (5 * 60 + 30) = -330; zones beyond 14 hours (840
			// minutes) either way are rejected.
			tz = zone.equals("Z") ? 0 : (zone.charAt(0) == '-' ? -1 : 1)
				* (Integer.parseInt(zone.substring(1, 3)) * 60 + Integer.parseInt(zone.substring(4, 6)));
			if (Math.abs(tz) > 14 * 60)
				return null;
		}
		// For a time, hour 24 simply becomes 00:00. For the other types it becomes the next day:
		// 2000-12-31T24:00:00 becomes 2000-12-31T00:00:00 plus 86400 seconds, which is
		// 2001-01-01T00:00:00.
		if (hour == 24) {
			Temporal t = new Temporal(type, year, month, day, 0, minute, second, tz);
			return type == DataTypes.TIME ? t : t.plus(0, BigDecimal.valueOf(86400));
		}
		return new Temporal(type, year, month, day, hour, minute, second, tz);
	}

	/**
	 * Gregorian leap years: 1900 gives 28 days in February, 2000 and 1972 give 29.
	 */
	private static int daysIn(long year, int month) {
		switch (month) {
		case 2: return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0) ? 29 : 28;
		case 4: case 6: case 9: case 11: return 30;
		default: return 31;
		}
	}

	public int getType() {
		return m_type;
	}

	public long getYear() {
		return m_year;
	}

	public int getMonth() {
		return m_month;
	}

	public int getDay() {
		return m_day;
	}

	public int getHour() {
		return m_hour;
	}

	public int getMinute() {
		return m_minute;
	}

	public BigDecimal getSecond() {
		return m_second;
	}

	/** The time zone in minutes, or null. */
	public Integer getTimezone() {
		return m_timezone;
	}

	/** The same moment as another type (casting between date/time types). */
	public Temporal as(int type) {
		switch (type) {
		// Components the target type lacks are reset to the same defaults parse uses, so a cast
		// value compares like a parsed one.
		case DataTypes.DATE: return new Temporal(type, m_year, m_month, m_day, 0, 0, BigDecimal.ZERO, m_timezone);
		case DataTypes.TIME: return new Temporal(type, 1972, 1, 1, m_hour, m_minute, m_second, m_timezone);
		case DataTypes.GYEAR_MONTH: return new Temporal(type, m_year, m_month, 1, 0, 0, BigDecimal.ZERO, m_timezone);
		case DataTypes.GYEAR: return new Temporal(type, m_year, 1, 1, 0, 0, BigDecimal.ZERO, m_timezone);
		case DataTypes.GMONTH_DAY: return new Temporal(type, 1972, m_month, m_day, 0, 0, BigDecimal.ZERO, m_timezone);
		case DataTypes.GDAY: return new Temporal(type, 1972, 12, m_day, 0, 0, BigDecimal.ZERO, m_timezone);
		case DataTypes.GMONTH: return new Temporal(type, 1972, m_month, 1, 0, 0, BigDecimal.ZERO, m_timezone);
		default: return new Temporal(type, m_year, m_month, m_day, m_hour, m_minute, m_second, m_timezone);
		}
	}

	/** This value with another time zone (null removes it), keeping the local components. */
	public Temporal withTimezone(Integer timezone) {
		return new Temporal(m_type, m_year, m_month, m_day, m_hour, m_minute, m_second, timezone);
	}

	/** The seconds since 1970-01-01T00:00:00Z of the value (UTC when it has no time zone). */
	public BigDecimal instant() {
		// Example: 1970-01-02T00:00:00+01:00 is 86400 seconds locally, minus 60 minutes of zone,
		// which gives 82800.
		long days = LocalDate.of((int) m_year, m_month, m_day).toEpochDay();
		BigDecimal seconds = BigDecimal.valueOf(days * 86400L + m_hour * 3600L + m_minute * 60L).add(m_second);
		return m_timezone == null ? seconds : seconds.subtract(BigDecimal.valueOf(m_timezone * 60L));
	}

	/** Adds months, then seconds (date/time plus duration). */
	public Temporal plus(long months, BigDecimal seconds) {
		// floorDiv and floorMod keep negative month totals right. The day is clamped to the new
		// month: 2001-01-31 plus one month gives 2001-02-28.
		long totalMonths = m_year * 12 + (m_month - 1) + months;
		long year = Math.floorDiv(totalMonths, 12);
		int month = Math.floorMod(totalMonths, 12) + 1;
		int day = Math.min(m_day, daysIn(year, month));
		if (seconds.signum() == 0)
			return new Temporal(m_type, year, month, day, m_hour, m_minute, m_second, m_timezone);
		BigDecimal local = BigDecimal.valueOf(LocalDate.of((int) year, month, day).toEpochDay() * 86400L + m_hour * 3600L
			+ m_minute * 60L).add(m_second).add(seconds);
		// divideAndRemainder truncates toward zero, so a negative total leaves a negative rest,
		// which the next lines repair by taking one day back. Example: a total of -1 gives day 0
		// and rest -1, which becomes day -1 and rest 86399, that is 1969-12-31T23:59:59.
		BigInteger[] dayAndRest = local.toBigInteger().divideAndRemainder(BigInteger.valueOf(86400));
		long epochDay = dayAndRest[0].longValue();
		BigDecimal rest = local.subtract(new BigDecimal(dayAndRest[0].multiply(BigInteger.valueOf(86400))));
		if (rest.signum() < 0) {
			epochDay--;
			rest = rest.add(BigDecimal.valueOf(86400));
		}
		LocalDate date = LocalDate.ofEpochDay(epochDay);
		int secs = rest.intValue();
		// The fraction stays in the seconds: rest 3725.5 gives secs 3725, hour 1, minute 2 and
		// second 3725.5 - 3720 = 5.5.
		BigDecimal second = rest.subtract(BigDecimal.valueOf(secs - secs % 60));
		return new Temporal(m_type, date.getYear(), date.getMonthValue(), date.getDayOfMonth(), secs / 3600, secs % 3600 / 60,
			second, m_timezone);
	}

	/**
	 * Ordering is by instant only, with zone-less values taken as UTC; the type is not compared.
	 */
	public int compareTo(Temporal other) {
		return instant().compareTo(other.instant());
	}

	public boolean equals(Object o) {
		return o instanceof Temporal && compareTo((Temporal) o) == 0;
	}

	/**
	 * BigDecimal hash codes depend on scale, so the zeros are stripped to give 1.0 and 1.00 the
	 * same hash, as equals already treats them as equal.
	 */
	public int hashCode() {
		return instant().stripTrailingZeros().hashCode();
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		switch (m_type) {
		case DataTypes.DATE_TIME: date(s).append('T'); time(s); break;
		case DataTypes.DATE: date(s); break;
		case DataTypes.TIME: time(s); break;
		case DataTypes.GYEAR_MONTH: year(s).append('-'); two(s, m_month); break;
		case DataTypes.GYEAR: year(s); break;
		case DataTypes.GMONTH_DAY: s.append("--"); two(s, m_month).append('-'); two(s, m_day); break;
		case DataTypes.GDAY: s.append("---"); two(s, m_day); break;
		default: s.append("--"); two(s, m_month); break;
		}
		// A zone of 0 prints as Z; -330 prints as -05:30.
		if (m_timezone != null) {
			int tz = m_timezone;
			if (tz == 0)
				s.append('Z');
			else {
				s.append(tz < 0 ? '-' : '+');
				two(s, Math.abs(tz) / 60).append(':');
				two(s, Math.abs(tz) % 60);
			}
		}
		return s.toString();
	}

	/**
	 * The sign is written before the zero padding, so year -5 prints as -0005 and 12345 stays as
	 * it is.
	 */
	private StringBuilder year(StringBuilder s) {
		String y = Long.toString(Math.abs(m_year));
		if (m_year < 0)
			s.append('-');
		for (int i = y.length(); i < 4; i++)
			s.append('0');
		return s.append(y);
	}

	private StringBuilder date(StringBuilder s) {
		year(s).append('-');
		two(s, m_month).append('-');
		return two(s, m_day);
	}

	private void time(StringBuilder s) {
		two(s, m_hour).append(':');
		two(s, m_minute).append(':');
		// Adds the leading zero that seconds below ten need, so the field has two integer digits.
		if (m_second.compareTo(BigDecimal.TEN) < 0)
			s.append('0');
		s.append(Atomic.decimalString(m_second));
	}

	private static StringBuilder two(StringBuilder s, int value) {
		if (value < 10)
			s.append('0');
		return s.append(value);
	}
}
