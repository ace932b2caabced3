package com.drabenix.xquery.tlx.canonical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.types.TypedValue;

/**
 * General handling of canonical data.
 */
class GeneralCanonicalData implements CanonicalData {
    /** Buffer for caching initial data. */
    protected UnsyncStringBuffer m_unsyncStringBuffer;

    /** Number of characters in canonical representation of data. */
    protected final int m_canonicalSize;

    /** True iff canonical data should be buffered. */
    protected final boolean m_shouldBufferData;

    /** True iff we have buffered canonical data. */
    protected boolean m_isDataBuffered;

    /**
     * Constructor.
     * @param size size, in characters, of canonical field
     */
    GeneralCanonicalData(final int size) {
        // This constructor never buffers, which lets CanonicalDataFactory share these instances;
        // buffer() is then a no-op.
        m_canonicalSize = size;
        m_shouldBufferData = false;
    }

    /**
     * Constructor.
     * @param size size, in characters, of canonical field
     * @param bufferable true iff data can be buffered for interpretation
     */
    protected GeneralCanonicalData(final int size, final boolean bufferable) {
        // Bufferable instances keep per-value buffer state, so each one must serve a single
        // consumer.
        m_canonicalSize = size;
        m_shouldBufferData = bufferable;
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#getSize(int)
     */
    public final int getSize(final int itemType) {
        // The item type is ignored; the size is fixed at construction.
        return m_canonicalSize;
    }

    /* Common header to interpret method to clear buffered data flag. */
    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#interpret(int, char[], int)
     */
    public void interpret(final int itemType, final char[] data, final int offset) {
        // Overrides replace this body, so the flag is cleared only where this method actually
        // runs.
        m_isDataBuffered = false;
    }

    /* We don't do much here, so provide a common implementation. */
    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#attach(com.drabenix.xml.types.TypedValue, com.drabenix.util.CharArrayReference)
     */
	public void attach(final TypedValue typedValue, final CharArrayReference charArrayReference) {
        assert typedValue != null :
            "AbstractCanonicalData::attach(): typedValue is null.";
        assert charArrayReference != null :
            "AbstractCanonicalData::attach(): charArrayReference is null.";

        typedValue.attach(charArrayReference);
	}

    /**
     * Buffer canonical data that spanned two or more payloads.
     */
    public final void buffer(final char[] data, final int offset, final int length) {
        // A length at or above the field size would already be a whole field and needs no
        // buffering. This is checked only with assertions on.
        assert length < m_canonicalSize :
        	"GeneralCanonicalForm::buffer(): length matches or exceeds canonical size.";

        if (m_shouldBufferData) {
            // Create the buffer when needed.
            if (m_unsyncStringBuffer == null) {
                // Created lazily with room for one full field, so non-buffering instances never
                // allocate.
                m_unsyncStringBuffer = new UnsyncStringBuffer(m_canonicalSize);
            }
            // Appends to what is already held, so pieces from successive payloads accumulate.
            m_unsyncStringBuffer.append(data, offset, length);
            m_isDataBuffered = true;
        }
    }
}
