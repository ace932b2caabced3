package com.drabenix.xml.types;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * xs:integer and, through the type id given by a subclass, the integer types derived from it, each
 * checked against its range. Casts from other numbers truncate toward zero; a value outside the range
 * throws {@link OverflowException}.
 */
public class XSInteger extends XSDecimal {

	private final int m_typeId;

	public XSInteger() {
		this(DataTypes.INTEGER, true);
	}

	public XSInteger(int value) throws TLException {
		this();
		attachInteger(value);
	}

	public XSInteger(CharSequence lexical) {
		this();
		attach(lexical);
	}

	public XSInteger(char[] array, int offset, int length) {
		this();
		attach(array, offset, length);
	}

	/** An integer of the derived type {@code typeId}. */
	protected XSInteger(int typeId, boolean derived) {
		m_typeId = typeId;
	}

	/** An empty integer value of any integer type id. */
	static XSInteger ofType(int typeId) {
		return new XSInteger(typeId, true);
	}

	public int getTypeId() {
		return m_typeId;
	}

	public void attachInteger(int value) {
		setValue(check(BigDecimal.valueOf(value)));
	}

	public void attachLong(long value) {
		setValue(check(BigDecimal.valueOf(value)));
	}

	public Integer getInteger() {
		return Integer.valueOf(getIntegerValue());
	}

	/** Sets the value 0. */
	public void assumeZero() {
		setValue(BigDecimal.ZERO);
	}

	/** Casts {@code value} into this type; a value out of range is reported as a TLException. */
	public void coerceFrom(XSAnyType value) throws TLException {
		try {
			castFrom(value);
		} catch (RuntimeException e) {
			throw new TLException(e);
		}
	}

	/** The largest value of this type (null for xs:integer, which has none). */
	public com.drabenix.util.BigDecimal getMaxInclusiveValue() {
		BigDecimal[] range = range(m_typeId);
		if (range[1] == null)
			return null;
		XSInteger max = new XSInteger();
		max.setValue(range[1]);
		return new com.drabenix.util.BigDecimal(max);
	}

	protected Object parse(String lexical) {
		if (!lexical.matches("[+-]?\\d+"))
			throw new IllegalArgumentException("invalid xs:" + DataTypes.NAMES[m_typeId] + ": " + lexical);
		return check(new BigDecimal(lexical));
	}

	protected Object convert(XSAnySimpleType source) {
		Object d = super.convert(source);
		return d == null ? null : check(((BigDecimal) d).setScale(0, RoundingMode.DOWN));
	}

	protected String format(Object value) {
		return ((BigDecimal) value).toPlainString();
	}

	private BigDecimal check(BigDecimal value) {
		BigDecimal[] range = range(m_typeId);
		if (range[0] != null && value.compareTo(range[0]) < 0 || range[1] != null && value.compareTo(range[1]) > 0)
			throw OverflowException.outOfRange(value, DataTypes.NAMES[m_typeId]);
		return value;
	}

	/** {min, max} of an integer type; null for an open end. */
	private static BigDecimal[] range(int typeId) {
		switch (typeId) {
		case DataTypes.NON_POSITIVE_INTEGER: return bounds(null, 0L);
		case DataTypes.NEGATIVE_INTEGER: return bounds(null, -1L);
		case DataTypes.LONG: return bounds(Long.MIN_VALUE, Long.MAX_VALUE);
		case DataTypes.INT: return bounds((long) Integer.MIN_VALUE, (long) Integer.MAX_VALUE);
		case DataTypes.SHORT: return bounds((long) Short.MIN_VALUE, (long) Short.MAX_VALUE);
		case DataTypes.BYTE: return bounds((long) Byte.MIN_VALUE, (long) Byte.MAX_VALUE);
		case DataTypes.NON_NEGATIVE_INTEGER: return bounds(0L, null);
		case DataTypes.POSITIVE_INTEGER: return bounds(1L, null);
		case DataTypes.UNSIGNED_LONG: return new BigDecimal[] { BigDecimal.ZERO, new BigDecimal("18446744073709551615") };
		case DataTypes.UNSIGNED_INT: return bounds(0L, 0xFFFFFFFFL);
		case DataTypes.UNSIGNED_SHORT: return bounds(0L, 0xFFFFL);
		case DataTypes.UNSIGNED_BYTE: return bounds(0L, 0xFFL);
		default: return new BigDecimal[2];
		}
	}

	private static BigDecimal[] bounds(Long min, Long max) {
		return new BigDecimal[] { min == null ? null : BigDecimal.valueOf(min), max == null ? null : BigDecimal.valueOf(max) };
	}
}
