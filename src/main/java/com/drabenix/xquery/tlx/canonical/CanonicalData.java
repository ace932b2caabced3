package com.drabenix.xquery.tlx.canonical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;

/**
 * Handler for canonical data based on type.
 */
public interface CanonicalData {
    /**
     * Get size in characters of canonical field.
     * @param itemType item type of field
     * @return size in characters
     */
    int getSize(int itemType);

    /**
     * Interpret typed data.
     * This reads in the canonical data value and converts it to
     * the native data representation.
     * @param itemType item/type of field
     * @param data token values
     * @param offset offset to canonical field within data
     */
    void interpret(int itemType, char[] data, int offset);

    /**
     * Attach canonical value to the value container and
     * handle any post value processing that is required.
     * @param typedValue value to attach data to
     * @param charArrayReference data holder
     */
	void attach(TypedValue typedValue, CharArrayReference charArrayReference);

	/**
	 * Buffer canonical data to process when next payload arrives.
	 * @param data canonical data characters
	 * @param offset offset to canonical field
	 * @param length size of buffer in characters
	 */
    void buffer(char[] data, int offset, int length);
}
