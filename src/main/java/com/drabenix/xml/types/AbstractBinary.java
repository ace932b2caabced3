package com.drabenix.xml.types;

import java.util.Arrays;
import java.util.HexFormat;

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

	/** A hex dump of the value: upper-case digits, each group of eight bytes followed by a space. */
	public String dumpString() {
		byte[] bytes = getBinaryValue();
		StringBuilder dump = new StringBuilder();
		for (int i = 0; i < bytes.length; i += 8)
			HexFormat.of().withUpperCase().formatHex(dump, bytes, i, Math.min(i + 8, bytes.length)).append(' ');
		return dump.toString();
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
