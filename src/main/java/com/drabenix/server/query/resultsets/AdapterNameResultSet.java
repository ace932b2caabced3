/*
 * Collects each text value streamed into it as one String result. storeText gathers the chunks in
 * a buffer and hands the joined string to the inherited result list once the end flag is set.
 * reset empties both the list and any partial text, so the instance can be reused.
 */
package com.drabenix.server.query.resultsets;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;

/**
 * A result set class that contains AdapterName's. The results are stored
 * in a list of String's.
 */
public class AdapterNameResultSet extends ResultSet
{
    /**
     * Holds the chunks of the value still being received; it is empty after each completed value
     * and after reset.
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

    public void storeText(int depth,CharArrayReference data,int annotation,boolean endofStream) throws TLException
    {
        m_chunkedData.append(data.toString());
        if(endofStream)
        {
            try
            {
                // A value split as "ad" then "min", with the flag set only on the second call,
                // becomes the single result "admin".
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
