package com.drabenix.xquery.tlx.canonical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.NativeIO;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSFloat;

/**
 * Canonical float data.
 */
class FloatForm extends GeneralCanonicalData {
	/** Float value. */
	protected float m_float;

    /** Size of floating point value, in characters. */
    private static final int FLOAT_SIZE = 2;

    /**
     * Constructor.
     */
    FloatForm() {
        super(FLOAT_SIZE, true);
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
            // As in DoubleForm, the buffered head is topped up to exactly two chars from the new
            // payload.
            m_unsyncStringBuffer.append(data, offset, FLOAT_SIZE -
                                                      m_unsyncStringBuffer.length());
            dataArr = m_unsyncStringBuffer.getArray();
            dataOffset = m_unsyncStringBuffer.getOffset();
    	}

        // Interpret canonical data.
    	int floatAsInt = 0;
    	// Two 16-bit chars make the 32 float bits, with the first char low on little-endian and
    	// high on big-endian.
    	if (NativeIO.isLittleEndian()) {
	        floatAsInt |= (dataArr[dataOffset] & 0xFFFF);
	        dataOffset++;
	        // Shifting by 16 can set the int sign bit; that is intended, since the bits are
	        // reinterpreted, not used as a number.
	        floatAsInt |= ((dataArr[dataOffset] & 0xFFFF) << 16);
    	} else {
    	    floatAsInt |= ((dataArr[dataOffset] & 0xFFFF) << 16);
    	    dataOffset++;
    	    floatAsInt |= (dataArr[dataOffset] & 0xFFFF);
    	}
        // The bits are reinterpreted, not converted numerically.
        m_float = Float.intBitsToFloat(floatAsInt);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#attach(com.drabenix.xml.types.TypedValue, com.drabenix.util.CharArrayReference)
     */
    public void attach(final TypedValue typedValue, final CharArrayReference charArrayReference) {
        assert typedValue != null : "FloatForm::attach(): typedValue is null.";
        assert charArrayReference != null :
            "FloatForm::attach(): charArrayReference is null.";

        ((XSFloat)typedValue).attach(m_float, charArrayReference);
    }
}
