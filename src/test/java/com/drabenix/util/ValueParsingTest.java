/*
 * Checks parsing of text into values: ISODate for the ISO 8601 forms of XML Schema, the char-array
 * integer parsers of the datatype extensions, SimpleIntParser, and the Strings hex helpers. Each
 * test names valid inputs with their exact results, then a list of bad inputs, each of which must
 * throw.
 */
package com.drabenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.ParseException;
import java.util.Calendar;

import org.junit.Test;

import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.datatypes.LongExtension;

/**
 * Values read from text: ISO 8601 dates in their XML Schema forms, decimal and hexadecimal numbers.
 */
public class ValueParsingTest {

	@Test
	public void isoDatesInEveryForm() throws ParseException {
		ISODate utc = new ISODate("2004-05-12T10:30:15.25");
		assertFalse(utc.hasTimeZone());
		// Without a time zone, hasTimeZone is false and the value is still given as an absolute
		// time in millis.
		assertEquals(1084357815250L, utc.getCalendar().getTimeInMillis());

		ISODate zoned = new ISODate("2004-05-12T10:30:15+05:30".toCharArray());
		assertTrue(zoned.hasTimeZone());
		// The offset +05:30 is 330 minutes, so the expected instant is the same wall time less 330
		// * 60000 ms.
		assertEquals(1084357815000L - 330 * 60000L, zoned.getCalendar().getTimeInMillis());
		// The calendar keeps the local hour of the parsed zone, so the hour stays 10.
		assertEquals(10, zoned.getCalendar().get(Calendar.HOUR_OF_DAY));

		// a trailing "-hh:mm" is a time zone, not another date field
		ISODate yearMonth = new ISODate("2004-05-05:00");
		assertTrue(yearMonth.hasTimeZone());
		assertEquals(Calendar.MAY, yearMonth.getCalendar().get(Calendar.MONTH));
		// With only a year and a month, the day defaults to 1.
		assertEquals(1, yearMonth.getCalendar().get(Calendar.DAY_OF_MONTH));

		ISODate monthDay = new ISODate("--12-31Z");
		assertEquals(Calendar.DECEMBER, monthDay.getCalendar().get(Calendar.MONTH));
		assertEquals(31, monthDay.getCalendar().get(Calendar.DAY_OF_MONTH));
		// A bare time counts from zero: 10 * 3600000 + 20 * 60000 + 30 * 1000 = 37230000 ms.
		assertEquals(37230000L, new ISODate("10:20:30").getCalendar().getTimeInMillis());
		assertEquals(3, new ISODate("---03").getCalendar().get(Calendar.DAY_OF_MONTH));

		// Rejected, in order: month 13, a time without seconds, a two-digit year, trailing text,
		// and empty input.
		for (String bad : new String[] { "2004-13-01", "2004-05-12T10:30", "04-05-12", "2004-05-12x", "" }) {
			try {
				new ISODate(bad);
				fail(bad);
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void storedNumbersRefuseACharacterPastNine() {
		// The sign and 19 digits make the length 20. The parser must reach Long.MIN_VALUE without
		// overflowing on the way.
		assertEquals(-9223372036854775808L, LongExtension.parseLong("-9223372036854775808".toCharArray(), 0, 20));
		// ':' comes right after '9' in ASCII, and 'A' is not a decimal digit, so each parser must
		// check the upper bound of the digit range as well as the lower.
		for (String bad : new String[] { "12:", "1A" }) {
			try {
				LongExtension.parseLong(bad.toCharArray(), 0, bad.length());
				fail(bad);
			} catch (NumberFormatException expected) {
			}
			try {
				IntegerExtension.parseInt(bad.toCharArray(), 0, bad.length());
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
	}

	@Test
	public void numbers() {
		// Integer.MIN_VALUE is accepted, and a leading '+' is allowed.
		assertEquals(-2147483648, SimpleIntParser.parseInt(new CharString("-2147483648")));
		assertEquals(512, SimpleIntParser.parseInt(new UnsyncStringBuffer("+512")));
		// Rejected: empty input, a lone sign, 2147483648 (one past Integer.MAX_VALUE), and a
		// trailing letter.
		for (String bad : new String[] { "", "-", "2147483648", "12K" }) {
			try {
				SimpleIntParser.parseInt(bad);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
		// With true, the output is padded to 8 digits. With false, leading zeros are dropped, and
		// digits are uppercase either way.
		UnsyncStringBuffer hex = Strings.toHexString(new UnsyncStringBuffer(), 0xA1B2C3, true);
		assertEquals("00A1B2C3", hex.toString());
		assertEquals("A1B2C3", Strings.toHexString(new UnsyncStringBuffer(), 0xA1B2C3, false).toString());
		// parseHex ignores case and returns the full 32 bits, so 0xFFFFFFFE comes back as a
		// negative int.
		assertEquals(0xFFFFFFFE, Strings.parseHex("ffFFffFE"));
		// The range 1 to 8 skips the leading 'x' and reads the eight digits after it.
		assertEquals(0xA1B2C3, Strings.parseHex("x00A1B2C3", 1, 8));
		// The unpadded hex form of zero must still parse back to 0.
		assertEquals(0, Strings.parseHex(Strings.toHexString(new UnsyncStringBuffer(), 0, false)));
	}
}
