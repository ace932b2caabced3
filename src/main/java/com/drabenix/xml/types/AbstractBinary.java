package com.drabenix.xml.types;

import java.util.Arrays;

/**
 * Shared base of xs:hexBinary and xs:base64Binary: the value is a byte array, the lexical form its
 * encoding. The two types cast into each other through the bytes.
 */
public abstract class AbstractBinary extends XSAnySimpleType {

	/** Sets the value to a copy of {@code bytes}. */
	public void attach(byte[] bytes) {
		setValue(bytes.clone());
	}

	/** The bytes of the value (not a copy). */
	public byte[] getBinaryValue() {
		return (byte[]) value();
	}

	/** The lexical form. */
	public String dumpString() {
		return toString();
	}

	protected Object convert(XSAnySimpleType source) {
		return source instanceof AbstractBinary ? ((AbstractBinary) source).getBinaryValue() : null;
	}

	protected Integer compareValue(XSAnySimpleType other) {
		return other instanceof AbstractBinary && Arrays.equals(getBinaryValue(), ((AbstractBinary) other).getBinaryValue()) ? 0 : null;
	}

	public byte[] toNativeBytes() {
		return getBinaryValue().clone();
	}
}
