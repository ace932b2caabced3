/*
 * Turns streamed text into String results, one per completed value. Chunks are appended to a
 * buffer, and when a call sets endOfChars the joined text becomes one entry in the inherited
 * result list. reset clears the list and any partial value.
 */
package com.drabenix.server.query.resultsets;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;

/**
 * A result set class that contains DocumentId's. The results are stored
 * in a list of String's.
 */
public class DocumentIdStringResultSet extends ResultSet
{
    /**
     * Protected, so subclasses can read or extend the pending text.
     */
    protected UnsyncStringBuffer m_chunkedData = new UnsyncStringBuffer();

    public void reset() throws TLException
    {
        super.reset();
        // Without this, chunks of an unfinished value would be prefixed to the first value
        // received after reset.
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

    public void storeText(int depth,CharArrayReference data,int annotation,boolean endOfChars) throws TLException
    {
        m_chunkedData.append(data.toString());
        if(endOfChars)
        {
            // The buffer is cleared only after the value is stored, ready for the next value's
            // first chunk.
            addResult(m_chunkedData.toString());
            m_chunkedData.clear();
        }
    }
}
