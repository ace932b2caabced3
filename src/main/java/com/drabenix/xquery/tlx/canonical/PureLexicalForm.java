package com.drabenix.xquery.tlx.canonical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;

/**
 * Canonical representation of lexical (non-canonical) form data.
 */
public class PureLexicalForm implements CanonicalData {
    /** Cached instance. */
    private static final CanonicalData s_readOnlyInstance = new PureLexicalForm();

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.tlx.canonical.CanonicalData#getSize(int)
	 */
	public final int getSize(final int itemType) {
		// No canonical field precedes the lexical data, so no chars are consumed. A partial field
		// cannot arise, and buffer() throws if called.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.tlx.canonical.CanonicalData#interpret(int, char[], int)
	 */
	public final void interpret(final int itemType, final char[] data, final int offset) {
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.tlx.canonical.CanonicalData#attach(com.drabenix.xml.types.TypedValue, com.drabenix.util.CharArrayReference)
	 */
	public final void attach(final TypedValue typedValue, final CharArrayReference charArrayReference) {
        // Only typedValue is asserted; charArrayReference is passed through unchecked.
        assert typedValue != null : "PureLexicalForm::attach(): typedValue is null.";

		typedValue.attach(charArrayReference);
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.tlx.canonical.CanonicalData#buffer(char[], int, int)
	 */
	public final void buffer(final char[] data, final int offset, final int length) {
	    // Lexical form data has no canonical field to buffer.
		throw new UnsupportedOperationException();
	}

    /**
     * Get the canonical data interpretation. There is no reason to allocate unique
     * instances here, so just share an instance among all callers that
     * want to use it.  Since it is immutable, there is no cause to make copies.
     * @return the purely lexical data implementation.
     */
    public static CanonicalData getInstance() {
        // Shared because the class holds no state.
        return s_readOnlyInstance;
    }
}
