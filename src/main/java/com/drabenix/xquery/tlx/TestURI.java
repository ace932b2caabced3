/*
 * Holds one character reference and returns it as both the external and the internal URI, so the
 * two never differ. It always reports that it is not a wildcard collection.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * Concrete URI holder used by our tests.
 */
class TestURI implements TranslatableURI {
    private CharArrayReference m_uri;

    TestURI(CharArrayReference uri) {
        m_uri = uri;
    }

    public final CharArrayReference getExternalURI() {
        return m_uri;
    }

    public final CharArrayReference getInternalURI() {
        return m_uri;
    }

    /**
     * The external URI wins over the internal one. If both are null, the held URI becomes null.
     */
    public void resetURI(QueryRuntime _queryRuntimeEnv, CharArrayReference externalURI, CharArrayReference internalURI) {
        if (externalURI != null)
            m_uri = externalURI;
        else if (internalURI != null)
            m_uri = internalURI;
        else
            m_uri = null;
    }

    public Object clone() {
        return new TestURI(m_uri.copy(true));
    }

    public boolean isWildcardCollection() {
        return false;
    }
}
