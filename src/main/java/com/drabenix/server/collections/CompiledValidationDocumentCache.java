/*
 * Holds one compiled validation document together with the general version it was built for and
 * the time it was stored; that time is what staleness checks compare source changes against.
 */
package com.drabenix.server.collections;

import com.drabenix.validation.ValidationDocument;

public class CompiledValidationDocumentCache
{
    private ValidationDocument m_compiledValidationDocument;
    private int m_generalVersion;
    /**
     * Milliseconds, as supplied by the caller.
     */
    private long m_lastModified;

    public CompiledValidationDocumentCache(ValidationDocument compiledValidationDocument, int generalVersion, long lastModified)
    {
        m_compiledValidationDocument = compiledValidationDocument;
        m_generalVersion = generalVersion;
        m_lastModified = lastModified;
    }

    public ValidationDocument getCompiledValidationDocument()
    {
        return m_compiledValidationDocument;
    }

    public long getLastModified()
    {
        return m_lastModified;
    }

    public int getVersion()
    {
        return m_generalVersion;
    }

}
