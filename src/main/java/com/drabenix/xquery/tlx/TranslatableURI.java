/*
 * Declares a holder that gives a URI in external and internal forms, lets a query runtime reset
 * both, can be cloned, and says whether it names a wildcard collection.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * URI Holder.
 */
public interface TranslatableURI {
    CharArrayReference getExternalURI();
    CharArrayReference getInternalURI();
    void resetURI(QueryRuntime queryRuntimeEnv,
                      CharArrayReference _relativeExternalURI,
                      CharArrayReference _internalURI) throws TLException;
    Object clone();
    boolean isWildcardCollection();
}
