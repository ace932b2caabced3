package com.drabenix.xquery.tlx.canonical;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.tlx.TLXAnalysisTools;

/**
 * Data that is in canonical form when encoded, but which
 * is actually left as a lexical form token.
 */
public class MixedCanonicalForm implements CanonicalData {
    /** Cached instance. */
    private static final CanonicalData s_canonicalData = new MixedCanonicalForm();

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#getSize(int)
     */
    public final int getSize(final int itemType) {
        // Unlike GeneralCanonicalData, the size comes from the item type on each call.
        return TLXAnalysisTools.getCanonicalSize(itemType);
    }

    /* Nothing to interpret; the data stays in lexical form. */
    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#interpret(int, char[], int)
     */
    public void interpret(final int itemType, final char[] data, final int offset) {
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#attach(com.drabenix.xml.types.TypedValue, com.drabenix.util.CharArrayReference)
     */
    public void attach(final TypedValue typedValue, final CharArrayReference charArrayReference) {
        assert typedValue != null : "MixedCanonicalForm::attach(): typedValue is null.";
        assert charArrayReference != null :
            "MixedCanonicalForm::attach(): charArrayReference is null.";

        // The chars are attached as a lexical token; no decoded value is produced.
        typedValue.attach(charArrayReference);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.canonical.CanonicalData#buffer(char[], int, int)
     */
    public void buffer(final char[] data, final int offset, final int length) {
    }

    /**
     * Get the canonical data interpretation. There is no reason to allocate unique
     * instances here, so just share an instance among all callers that
     * want to use it.  Since it is immutable, there is no cause to make copies.
     * @return the mixed canonical data implementation.
     */
    public static CanonicalData getInstance() {
        // The class has no fields, so one shared instance serves all callers.
        return s_canonicalData;
    }
}
