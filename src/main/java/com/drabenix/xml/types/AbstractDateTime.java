package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared base of the date and time types (xs:dateTime, xs:date, xs:time and the g* types). The value
 * is a set of fields, those the type has, plus an optional time zone. Values of the same type compare
 * as points in time: fields a type lacks come from the reference date 1972-12-31T00:00:00, and a
 * value without time zone is taken as UTC (the implicit time zone).
 */
public abstract class AbstractDateTime extends XSAnySimpleType {

	private static final String TZ = "(?<tz>Z|[+-](?:(?:0\\d|1[0-3]):[0-5]\\d|14:00))?";
	private static final String YEAR = "(?<Y>-?(?:[1-9]\\d{4,}|\\d{4}))";
	private static final String TIME = "(?<h>[01]\\d|2[0-4]):(?<m>[0-5]\\d):(?<s>[0-5]\\d(?:\\.\\d+)?)";

	private final int m_typeId;

	protected AbstractDateTime(int typeId) {
		m_typeId = typeId;
	}

	public int getTypeId() {
		return m_typeId;
	}

	/** Field values: year, month, day, hour, minute (absent ones hold the reference date's), second, zone. */
	static final class Fields {
		final long m_year;
		final int m_month, m_day, m_hour, m_minute;
		final BigDecimal m_second;
		/** Time zone offset in minutes, or null for none. */
		final Integer m_zone;

		Fields(long year, int month, int day, int hour, int minute, BigDecimal second, Integer zone) {
			// 24:00:00 is the first instant of the next day
			if (hour == 24) {
				LocalDateTime next = LocalDateTime.of((int) year, month, day, 0, 0).plusDays(1);
				year = next.getYear();
				month = next.getMonthValue();
				day = next.getDayOfMonth();
				hour = 0;
			}
			m_year = year;
			m_month = month;
			m_day = day;
			m_hour = hour;
			m_minute = minute;
			m_second = second;
			m_zone = zone;
		}

		/** Seconds since 1970-01-01T00:00:00Z. */
		BigDecimal instant() {
			long s = LocalDateTime.of((int) m_year, m_month, m_day, m_hour, m_minute)
				.toEpochSecond(ZoneOffset.ofTotalSeconds(m_zone == null ? 0 : m_zone * 60));
			return m_second.add(BigDecimal.valueOf(s));
		}
	}

	private Pattern pattern() {
		String p;
		switch (m_typeId) {
		case DataTypes.DATE_TIME: p = YEAR + "-(?<M>\\d\\d)-(?<D>\\d\\d)T" + TIME; break;
		case DataTypes.DATE: p = YEAR + "-(?<M>\\d\\d)-(?<D>\\d\\d)"; break;
		case DataTypes.TIME: p = TIME; break;
		case DataTypes.GYEAR_MONTH: p = YEAR + "-(?<M>\\d\\d)"; break;
		case DataTypes.GYEAR: p = YEAR; break;
		case DataTypes.GMONTH_DAY: p = "--(?<M>\\d\\d)-(?<D>\\d\\d)"; break;
		case DataTypes.GDAY: p = "---(?<D>\\d\\d)"; break;
		default: p = "--(?<M>\\d\\d)"; break;
		}
		return Pattern.compile(p + TZ);
	}

	protected Object parse(String lexical) {
		Matcher m = pattern().matcher(lexical);
		if (!m.matches())
			throw new IllegalArgumentException("invalid xs:" + DataTypes.NAMES[m_typeId] + ": " + lexical);
		String p = m.pattern().pattern(), tz = m.group("tz");
		Integer zone = tz == null ? null : tz.equals("Z") ? 0
			: (tz.charAt(0) == '-' ? -1 : 1) * (Integer.parseInt(tz.substring(1, 3)) * 60 + Integer.parseInt(tz.substring(4)));
		long year = p.contains("<Y>") ? Long.parseLong(m.group("Y")) : 1972;
		int month = p.contains("<M>") ? Integer.parseInt(m.group("M")) : 12;
		int day = p.contains("<D>") ? Integer.parseInt(m.group("D")) : 31;
		boolean time = p.contains("<h>");
		int hour = time ? Integer.parseInt(m.group("h")) : 0;
		int minute = time ? Integer.parseInt(m.group("m")) : 0;
		BigDecimal second = time ? new BigDecimal(m.group("s")) : BigDecimal.ZERO;
		if (hour == 24 && (minute != 0 || second.signum() != 0) || month < 1 || month > 12
			|| day < 1 || day > (p.contains("<Y>") ? java.time.YearMonth.of((int) year, month).lengthOfMonth()
				: java.time.Month.of(month).maxLength()))
			throw new IllegalArgumentException("invalid xs:" + DataTypes.NAMES[m_typeId] + ": " + lexical);
		if (m_typeId == DataTypes.TIME && hour == 24)
			hour = 0;
		return new Fields(year, month, day, hour, minute, second, zone);
	}

	protected String format(Object value) {
		Fields f = (Fields) value;
		StringBuilder b = new StringBuilder();
		String p = pattern().pattern();
		if (p.contains("<Y>"))
			b.append(f.m_year < 0 ? "-" : "").append(pad(Math.abs(f.m_year), 4));
		if (p.contains("<M>"))
			b.append(p.contains("<Y>") ? "-" : "--").append(pad(f.m_month, 2));
		if (p.contains("<D>"))
			b.append(p.contains("<M>") ? "-" : "---").append(pad(f.m_day, 2));
		if (p.contains("<h>")) {
			if (b.length() > 0)
				b.append('T');
			BigDecimal s = f.m_second.stripTrailingZeros();
			String sec = s.scale() <= 0 ? pad(s.intValue(), 2) : (s.compareTo(BigDecimal.TEN) < 0 ? "0" : "") + s.toPlainString();
			b.append(pad(f.m_hour, 2)).append(':').append(pad(f.m_minute, 2)).append(':').append(sec);
		}
		if (f.m_zone != null) {
			int z = f.m_zone;
			b.append(z == 0 ? "Z" : (z < 0 ? "-" : "+") + pad(Math.abs(z) / 60, 2) + ':' + pad(Math.abs(z) % 60, 2));
		}
		return b.toString();
	}

	private static String pad(long n, int width) {
		String s = Long.toString(n);
		return s.length() >= width ? s : "0000".substring(0, width - s.length()) + s;
	}

	/** Casts between date/time types keep the fields both types have (dateTime to date, date to dateTime...). */
	protected Object convert(XSAnySimpleType source) {
		if (!(source instanceof AbstractDateTime))
			return null;
		Fields f = fields(source);
		String from = ((AbstractDateTime) source).pattern().pattern(), to = pattern().pattern();
		if (to.contains("<Y>") && !from.contains("<Y>") || to.contains("<M>") && !from.contains("<M>")
			|| to.contains("<D>") && !from.contains("<D>")
			|| to.contains("<h>") && !from.contains("<h>") && !(m_typeId == DataTypes.DATE_TIME && from.contains("<D>")))
			return null;
		boolean time = to.contains("<h>");
		return new Fields(to.contains("<Y>") ? f.m_year : 1972, to.contains("<M>") ? f.m_month : 12, to.contains("<D>") ? f.m_day : 31,
			time ? f.m_hour : 0, time ? f.m_minute : 0, time ? f.m_second : BigDecimal.ZERO, f.m_zone);
	}

	protected Integer compareValue(XSAnySimpleType other) {
		return other.getTypeId() == m_typeId ? fields(this).instant().compareTo(fields(other).instant()) : null;
	}

	private static Fields fields(XSAnySimpleType value) {
		return (Fields) value.value();
	}

	/** Sets the value to the instant {@code millis} (since 1970 UTC), expressed in UTC. */
	public void attach(long millis) {
		attach(millis, 0);
	}

	/** Sets the value to the instant {@code millis} expressed with the time zone offset {@code zoneMillis}. */
	public void attach(long millis, int zoneMillis) {
		LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(millis, 1000), 0, ZoneOffset.ofTotalSeconds(zoneMillis / 1000));
		BigDecimal second = BigDecimal.valueOf(t.getSecond() * 1000L + Math.floorMod(millis, 1000), 3);
		Fields f = new Fields(t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(), second, zoneMillis / 60000);
		setValue(convert(new XSDateTime(f)));
	}

	/** The instant in milliseconds since 1970 UTC (no time zone counts as UTC). */
	public long getDateTime() {
		return fields(this).instant().movePointRight(3).longValue();
	}

	public int getYears() {
		return (int) fields(this).m_year;
	}

	public int getMonths() {
		return fields(this).m_month;
	}

	public int getDays() {
		return fields(this).m_day;
	}

	public int getHours() {
		return fields(this).m_hour;
	}

	public int getMinutes() {
		return fields(this).m_minute;
	}

	public int getSeconds() {
		return fields(this).m_second.intValue();
	}

	/** The time zone offset in minutes, or null when the value has none. */
	public Integer getTimezone() {
		return fields(this).m_zone;
	}
}
