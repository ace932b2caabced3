/*
 * Collects each text value streamed into it as one String result. storeText appends chunks to a
 * buffer and, when endOfStream is set, adds the joined text to the inherited result list and
 * empties the buffer. reset clears both, so the set can be reused.
 */
package com.drabenix.server.query.resultsets;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;

public class UserLogNameResultSet extends ResultSet
{
    /**
     * Holds the pending chunks of the current value; it is empty after each completed value and
     * after reset.
     */
    private UnsyncStringBuffer m_chunkedData = new UnsyncStringBuffer();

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

    public void storeText(int depth,CharArrayReference data,int annotation,boolean endOfStream) throws TLException
    {
        m_chunkedData.append(data.toString());
        if(endOfStream)
        {
            try
            {
                // Chunks "log" and "01" with endOfStream set on the second call yield one result
                // "log01".
                addResult(m_chunkedData.toString());
                m_chunkedData.clear();
            }
            catch (  NumberFormatException e )
            {
                throw new ChainableException("Malformed integer provided as result of query.",e);
            }
        }
    }
}
