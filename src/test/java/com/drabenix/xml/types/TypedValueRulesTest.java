/*
 * Checks value, cast and comparison rules of the typed value classes, built from lexical forms by
 * TypedValueFactory. The tests cover numeric promotion in comparisons, cast truncation and
 * overflow, canonical forms, dateTime comparison as instants, boolean lexical forms, and casts the
 * target type's fields do not allow.
 */
package com.drabenix.xml.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drabenix.util.xml.DataTypes;

import org.junit.Test;

/**
 * Value, cast and comparison rules of the XML Schema value classes.
 */
public class TypedValueRulesTest {

	private static TypedValue value(int typeId, String lexical) {
		return TypedValueFactory.typedValueFor(typeId, lexical);
	}

	@Test
	public void numbersCompareByPromotionAndCastByTruncation() {
		// Mixed numeric types compare after promotion, so integer 1 equals double 1.0.
		assertEquals(0, value(DataTypes.INTEGER, "1").compareTo(value(DataTypes.DOUBLE, "1.0E0")));
		assertTrue(value(DataTypes.DECIMAL, "1.5").compareTo(value(DataTypes.FLOAT, "2")) < 0);
		assertTrue(value(DataTypes.LONG, "10").compareTo(value(DataTypes.DECIMAL, "9.99")) > 0);
		// The untypedAtomic " 9 " has its whitespace trimmed and is compared as the number 9.
		assertTrue(value(DataTypes.DOUBLE, "10").compareTo(value(DataTypes.UNTYPED_ATOMIC, " 9 ")) > 0);

		XSInteger integer = new XSInteger();
		// Casting to integer drops the fraction toward zero, so -3.9 becomes -3 rather than -4.
		integer.castFrom(value(DataTypes.DOUBLE, "-3.9"));
		assertEquals(-3, integer.getIntegerValue());
		TypedValue d = value(DataTypes.DOUBLE, "1e2");
		d.canonicalize();
		assertEquals("100", d.toString());
		d = value(DataTypes.DOUBLE, "12345678");
		d.canonicalize();
		// A double of 12345678 is shown in exponent form, while 1e2 above came out as plain 100.
		assertEquals("1.2345678E7", d.toString());
		d = value(DataTypes.DECIMAL, "+01.500");
		d.canonicalize();
		assertEquals("1.5", d.toString());
		try {
			// 300 is past the xs:byte maximum of 127, so the cast throws OverflowException.
			new XSByte().castFrom(value(DataTypes.INTEGER, "300"));
			fail("300 is not an xs:byte");
		} catch (OverflowException expected) {
		}
	}

	@Test
	public void dateTimesCompareAsInstants() {
		// Both are the same instant: 12:00 at -01:00 and 17:00 at +04:00 are each 13:00 UTC.
		assertEquals(0, value(DataTypes.DATE_TIME, "2002-04-02T12:00:00-01:00")
			.compareTo(value(DataTypes.DATE_TIME, "2002-04-02T17:00:00+04:00")));
		assertTrue(value(DataTypes.DATE_TIME, "2002-04-02T12:00:00Z")
			.compareTo(value(DataTypes.DATE_TIME, "2002-04-02T12:00:01")) < 0);
		// Hour 24 is accepted and canonicalizes to midnight of the following day.
		TypedValue midnight = value(DataTypes.DATE_TIME, "2002-12-31T24:00:00Z");
		midnight.canonicalize();
		assertEquals("2003-01-01T00:00:00Z", midnight.toString());
		XSDate date = new XSDate();
		date.castFrom(value(DataTypes.DATE_TIME, "1999-05-31T13:20:00.5+05:00"));
		// The cast to date keeps the date and timezone and drops the time.
		assertEquals("1999-05-31+05:00", date.toString());
		XSDateTime time = new XSDateTime();
		// One day plus 1.5 seconds past the epoch, shown at a +01:00 offset, which adds one hour
		// to the printed time while getDateTime() still returns the same milliseconds.
		time.attach(86400000L + 1500, 60 * 60000);
		assertEquals("1970-01-02T01:00:01.5+01:00", time.toString());
		assertEquals(86400000L + 1500, time.getDateTime());
		// 2001 is not a leap year, so February 29 does not validate.
		assertFalse(value(DataTypes.DATE, "2001-02-29").validate());
	}

	@Test
	public void booleanLexicalFormsAndCasts() {
		assertTrue(new XSBoolean("1".toCharArray(), 0, 1).getBooleanValue());
		assertFalse(((XSBoolean) value(DataTypes.BOOLEAN, " false ")).getBooleanValue());
		assertFalse(value(DataTypes.BOOLEAN, "yes").validate());
		XSBoolean b = new XSBoolean();
		// NaN casts to false, and any nonzero number, such as -2 below, casts to true.
		b.castFrom(value(DataTypes.DOUBLE, "NaN"));
		assertFalse(b.getBooleanValue());
		b.castFrom(value(DataTypes.INTEGER, "-2"));
		assertEquals("true", b.toString());
		XSInteger one = new XSInteger();
		one.castFrom(XSBoolean.TRUE);
		assertEquals(1, one.getIntegerValue());
	}

	@Test
	public void timeOfMidnightAndCastsWithoutTheTargetsFields() {
		// 24:00:00 is the same time as 00:00:00, so it sorts before 23:00:00.
		assertEquals(0, value(DataTypes.TIME, "24:00:00").compareTo(value(DataTypes.TIME, "00:00:00")));
		assertTrue(value(DataTypes.TIME, "24:00:00").compareTo(value(DataTypes.TIME, "23:00:00")) < 0);
		try {
			new XSTime().castFrom(value(DataTypes.DATE, "2020-01-01"));
			fail("an xs:date is not cast to xs:time");
		} catch (IllegalArgumentException expected) {
		}
		try {
			new XSGMonth().castFrom(value(DataTypes.GYEAR, "2020"));
			fail("an xs:gYear is not cast to xs:gMonth");
		} catch (IllegalArgumentException expected) {
		}
	}
}
