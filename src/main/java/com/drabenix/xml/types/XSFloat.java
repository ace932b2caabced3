package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

/**
 * xs:float: an {@link XSDouble} whose value is rounded to single precision.
 */
public class XSFloat extends XSDouble {

	public XSFloat() {
	}

	public XSFloat(char[] array, int offset, int length) {
		attach(array, offset, length);
	}

	public int getTypeId() {
		return DataTypes.FLOAT;
	}

	public void attach(double value) {
		setValue(Float.valueOf((float) value));
	}

	/** Sets the value with a given lexical form. */
	public void attach(float value, CharSequence lexical) {
		setValue(Float.valueOf(value), lexical);
	}

	public float getFloatValue() {
		return ((Number) value()).floatValue();
	}

	protected Object parse(String lexical) {
		return Float.valueOf((float) parseDouble(lexical));
	}

	protected String format(Object value) {
		return formatDouble(((Number) value).floatValue(), true);
	}

	protected Object convert(XSAnySimpleType source) {
		Object d = super.convert(source);
		return d == null ? null : Float.valueOf(((Number) d).floatValue());
	}
}
