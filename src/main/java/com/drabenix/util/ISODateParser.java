package com.drabenix.util;

import java.util.Calendar;

/**
 * Writes calendars in the ISO 8601 dateTime form, e.g. "2011-03-04T05:06:07+01:00".
 */
public final class ISODateParser {

	private static final ISODateParser INSTANCE = new ISODateParser();

	private ISODateParser() {
	}

	public static ISODateParser getInstance() {
		return INSTANCE;
	}

	/** The calendar's local date and time (whole seconds) and its offset from UTC ("Z" for none). */
	public String parse(Calendar calendar) {
		int offset = (calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET)) / 60000;
		String zone = offset == 0 ? "Z"
			: String.format("%c%02d:%02d", offset < 0 ? '-' : '+', Math.abs(offset) / 60, Math.abs(offset) % 60);
		return String.format("%04d-%02d-%02dT%02d:%02d:%02d%s", calendar.get(Calendar.YEAR),
			calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
			calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), zone);
	}
}
