/*
 * Decodes xs:base64Binary lexical forms into bytes and encodes bytes back into the canonical
 * Base64 text.
 */
package com.drabenix.xml.types;

import com.drabenix.util.xml.DataTypes;

import java.util.Base64;

/**
 * xs:base64Binary; whitespace inside the lexical form is ignored.
 */
public class XSBase64Binary extends AbstractBinary {

	public int getTypeId() {
		return DataTypes.BASE64_BINARY;
	}

	protected Object parse(String lexical) {
		// Whitespace is stripped first because the decoder rejects it; malformed input throws
		// IllegalArgumentException, which validate reports as invalid.
		return Base64.getDecoder().decode(lexical.replaceAll("\\s", ""));
	}

	protected String format(Object value) {
		return Base64.getEncoder().encodeToString((byte[]) value);
	}
}
