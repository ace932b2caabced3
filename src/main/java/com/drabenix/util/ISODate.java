package com.drabenix.util;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * An ISO 8601 date and/or time in the XML Schema lexical forms: dateTime
 * ({@code [-]yyyy-mm-ddThh:mm:ss[.s*]}), date, time ({@code hh:mm:ss[.s*]}), gYearMonth, gYear,
 * gMonthDay ({@code --mm-dd}), gMonth ({@code --mm}) and gDay ({@code ---dd}), each with an optional time zone
 * ({@code Z} or {@code +hh:mm}/{@code -hh:mm}). Missing fields default to 1970-01-01T00:00:00; a value
 * without a time zone is taken as UTC.
 */
public class ISODate {

	private final String m_text;
	private int m_position;
	private final Calendar m_calendar;
	private boolean m_hasTimeZone;

	/** @throws ParseException if the text is not one of the forms above */
	public ISODate(String text) throws ParseException {
		m_text = text.trim();
		m_calendar = parse();
	}

	/** @throws ParseException if the characters are not one of the forms above */
	public ISODate(char[] chars) throws ParseException {
		this(new String(chars));
	}

	/** The instant, in the value's own time zone (UTC when it has none). */
	public Calendar getCalendar() {
		return m_calendar;
	}

	/** Whether the text gave a time zone. */
	public boolean hasTimeZone() {
		return m_hasTimeZone;
	}

	private Calendar parse() throws ParseException {
		int year = 1970, month = 1, day = 1, hour = 0, minute = 0, second = 0, millis = 0;
		boolean time = false;
		if (m_text.startsWith("---")) {
			m_position = 3;
			day = number(2, 1, 31);
		} else if (m_text.startsWith("--")) {
			m_position = 2;
			month = number(2, 1, 12);
			if (dateSeparatorFollows())
				day = number(2, 1, 31);
		} else if (m_text.length() > 2 && m_text.charAt(2) == ':') {
			time = true;
		} else {
			boolean negative = m_text.startsWith("-");
			m_position = negative ? 1 : 0;
			int start = m_position;
			while (m_position < m_text.length() && Character.isDigit(m_text.charAt(m_position)))
				m_position++;
			if (m_position - start < 4)
				throw error("year");
			year = Integer.parseInt(m_text.substring(start, m_position)) * (negative ? -1 : 1);
			if (dateSeparatorFollows()) {
				month = number(2, 1, 12);
				if (dateSeparatorFollows()) {
					day = number(2, 1, 31);
					if (m_position < m_text.length() && m_text.charAt(m_position) == 'T') {
						m_position++;
						time = true;
					}
				}
			}
		}
		if (time) {
			hour = number(2, 0, 24);
			expect(':');
			minute = number(2, 0, 59);
			expect(':');
			second = number(2, 0, 60);
			if (m_position < m_text.length() && m_text.charAt(m_position) == '.') {
				int start = ++m_position;
				while (m_position < m_text.length() && Character.isDigit(m_text.charAt(m_position)))
					m_position++;
				if (m_position == start)
					throw error("fraction");
				millis = Integer.parseInt((m_text.substring(start, m_position) + "00").substring(0, 3));
			}
		}
		TimeZone zone = parseTimeZone();
		if (m_position != m_text.length())
			throw error("end of value");
		GregorianCalendar calendar = new GregorianCalendar(zone);
		calendar.clear();
		if (year <= 0) {
			calendar.set(Calendar.ERA, GregorianCalendar.BC);
			year = 1 - year;
		}
		calendar.set(year, month - 1, 1);
		if (day > (m_text.startsWith("--") && month == 2 ? 29 : calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
			throw error("day of month");
		calendar.set(year, month - 1, day, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, millis);
		calendar.getTimeInMillis();
		return calendar;
	}

	private TimeZone parseTimeZone() throws ParseException {
		if (m_position == m_text.length())
			return TimeZone.getTimeZone("UTC");
		m_hasTimeZone = true;
		char c = m_text.charAt(m_position);
		if (c == 'Z') {
			m_position++;
			return TimeZone.getTimeZone("UTC");
		}
		if (c != '+' && c != '-')
			throw error("time zone");
		m_position++;
		int hours = number(2, 0, 14);
		expect(':');
		int minutes = number(2, 0, 59);
		return TimeZone.getTimeZone(String.format("GMT%c%02d:%02d", c, hours, minutes));
	}

	/** Consumes a '-' that starts another date field (not a time zone "-hh:mm"). */
	private boolean dateSeparatorFollows() {
		int p = m_position;
		if (p < m_text.length() && m_text.charAt(p) == '-' && !(p + 3 < m_text.length() && m_text.charAt(p + 3) == ':')) {
			m_position++;
			return true;
		}
		return false;
	}

	private int number(int digits, int min, int max) throws ParseException {
		int end = m_position + digits;
		if (end > m_text.length())
			throw error("digits");
		int value = 0;
		for (; m_position < end; m_position++) {
			char c = m_text.charAt(m_position);
			if (c < '0' || c > '9')
				throw error("digit");
			value = value * 10 + (c - '0');
		}
		if (value < min || value > max)
			throw error("value in " + min + ".." + max);
		return value;
	}

	private void expect(char c) throws ParseException {
		if (m_position >= m_text.length() || m_text.charAt(m_position) != c)
			throw error("'" + c + "'");
		m_position++;
	}

	private ParseException error(String expected) {
		return new ParseException("not an ISO 8601 date: \"" + m_text + "\" (expected " + expected + " at "
			+ m_position + ")", m_position);
	}
}
