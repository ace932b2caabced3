/*
 * Collects query results as InternalEntryId objects built from streamed text. Text chunks gather
 * in a buffer until the last one arrives. The buffer is then wrapped in an ExternalEntryId
 * together with the query runtime given at construction, and that in turn is wrapped in an
 * InternalEntryId that is appended to the results.
 */
package com.drabenix.server.query.resultsets;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.xquery.QueryRuntime;

/**
 * A result set class that records only InternalEntryId's.
 */
public class InternalEntryIdResultSet extends ResultSet
{
    /**
     * Fixed at construction and handed to every ExternalEntryId this set builds.
     */
    private final QueryRuntime m_queryRuntime;
    protected UnsyncStringBuffer m_chunkedData;

    public InternalEntryIdResultSet( QueryRuntime queryRuntime )
    {
        m_queryRuntime = queryRuntime;
        m_chunkedData = new UnsyncStringBuffer();
    }

    public void reset() throws TLException
    {
        super.reset();
        m_chunkedData.clear();
    }

    public void storeElement(    int                depth,
                                 CharArrayReference internURI,
                                 QName              expandedName,
                                 int                persistentNameIndex,
                                 ElementAnnotation  annotation,
                                 boolean            isEmpty          ) throws TLException
    {
        super.storeElement(depth,internURI,expandedName,persistentNameIndex,annotation,isEmpty);
    }

    public void storeText(int annotation,CharArrayReference data,int u,boolean lastText)throws TLException
    {
        m_chunkedData.append(data.toString());
        if(lastText)
        {
            // The buffer object itself, not a String, is passed, and it is cleared only after both
            // constructors have returned.
            addResult(new InternalEntryId(new ExternalEntryId(m_queryRuntime,m_chunkedData)));
            m_chunkedData.clear();
        }
    }
}
