/*
 * Decodes a canonical double, stored as four 16-bit chars, into a Java double and passes it to an
 * XSDouble value. interpret first joins any partial field kept by buffer with the newly arrived
 * chars. It then builds the 64 bits in the host's byte order. attach must come after interpret,
 * because it only hands on the stored m_double.
 */
package com.drabenix.xquery.tlx.canonical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.NativeIO;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSDouble;

/**
 * Canonical double data.
 */
class DoubleForm extends GeneralCanonicalData {
	/** Double value. */
	protected double m_double;

    /** Size of a double, in characters. */
    private static final int DOUBLE_SIZE = 4;

    /**
     * Constructor.
     */
    DoubleForm() {
        // The true flag lets buffer keep a field that is split across payloads.
        super(DOUBLE_SIZE, true);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#interpret(int, char[], int)
     */
    public void interpret(final int itemType, final char[] data, final int offset) {
        // Handle buffered data.
        char[] dataArr = data;
        int dataOffset = offset;

        // If we have buffered data, make sure we create a contiguous sequence
    	// of valid data + newly arrived data.
    	if (m_isDataBuffered) {
            // Appends only the chars still missing. With 1 char buffered, 3 are taken from the new
            // data, so the buffer then holds the full 4-char field.
            m_unsyncStringBuffer.append(data, offset, DOUBLE_SIZE -
                                                      m_unsyncStringBuffer.length());
            dataArr = m_unsyncStringBuffer.getArray();
            dataOffset = m_unsyncStringBuffer.getOffset();
    	}

        // Interpret canonical data.
    	long doubleAsLong = 0;
    	// On little-endian hosts the first char holds the lowest 16 bits. The other branch puts it
    	// in the highest 16 bits instead.
    	if (NativeIO.isLittleEndian()) {
            doubleAsLong |= ((long)dataArr[dataOffset] & 0xFFFF);
            dataOffset++;
            doubleAsLong |= (((long)dataArr[dataOffset] & 0xFFFF) << 16);
            dataOffset++;
            doubleAsLong |= (((long)dataArr[dataOffset] & 0xFFFF) << 32);
            dataOffset++;
            doubleAsLong |= (((long)dataArr[dataOffset] & 0xFFFF) << 48);
    	} else {
    		doubleAsLong |= (((long)dataArr[dataOffset] & 0xFFFF) << 48);
    		dataOffset++;
    		doubleAsLong |= (((long)dataArr[dataOffset] & 0xFFFF) << 32);
    		dataOffset++;
    		doubleAsLong |= (((long)dataArr[dataOffset] & 0xFFFF) << 16);
    		dataOffset++;
    		doubleAsLong |= (((long)dataArr[dataOffset] & 0xFFFF));
    	}
        m_double = Double.longBitsToDouble(doubleAsLong);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#attach(com.drabenix.xml.types.TypedValue, com.drabenix.util.CharArrayReference)
     */
    public void attach(final TypedValue typedValue, final CharArrayReference charArrayReference) {
        assert typedValue != null : "AbstractCanonicalData::attach(): typedValue is null.";
        assert charArrayReference != null :
            "AbstractCanonicalData::attach(): charArrayReference is null.";

        ((XSDouble)typedValue).attach(m_double, charArrayReference);
    }
}
