package com.drabenix.xml.types;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

/**
 * Base of the numeric types. Values compare across the numeric types by promotion (decimal with
 * decimal exactly, anything with float or double as double); an xs:untypedAtomic is compared as a
 * double. Casts from xs:boolean give 1 or 0.
 */
public abstract class XSNumeric extends XSAnySimpleType {

	/** The value as a decimal; throws ArithmeticException for NaN and infinities. */
	public abstract BigDecimal getDecimalValue();

	public abstract double getDoubleValue();

	public float getFloatValue() {
		return (float) getDoubleValue();
	}

	/** The value truncated to a long. */
	public long getLongValue() {
		return getDecimalValue().longValue();
	}

	/** The value truncated to an int. */
	public int getIntegerValue() {
		return (int) getLongValue();
	}

	/** Whether the value is exact (a decimal or integer type). */
	protected boolean isExact() {
		return true;
	}

	protected Integer compareValue(XSAnySimpleType other) {
		if (other instanceof XSNumeric) {
			XSNumeric n = (XSNumeric) other;
			return isExact() && n.isExact() ? getDecimalValue().compareTo(n.getDecimalValue())
				: Double.compare(getDoubleValue(), n.getDoubleValue());
		}
		if (other instanceof XSUntypedAtomic)
			return Double.compare(getDoubleValue(), XSDouble.parseDouble(other.toString().trim()));
		return null;
	}

	public byte[] toNativeBytes() {
		return isExact() ? ByteBuffer.allocate(8).putLong(getLongValue()).array()
			: ByteBuffer.allocate(8).putDouble(getDoubleValue()).array();
	}
}
