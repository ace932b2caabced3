/*
 * Turns streamed text into String results, one per completed value. Chunks passed to storeText
 * pile up in a buffer until a call sets endOfSequence. At that point the joined text is added to
 * the inherited result list and the buffer is emptied, while reset clears both.
 */
package com.drabenix.server.query.resultsets;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;

/**
 * A result set class that contains CollectionName's. The results are stored
 * in a list of String's.
 */
public class CollectionNameResultSet extends ResultSet
{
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
        // Element events pass straight to the inherited handler unchanged; only text produces
        // results here.
        super.storeElement(depth,internURI,expandedName,persistentNameIndex,annotation,isEmpty);
    }

    public void storeText(int depth,CharArrayReference data,int annotation,boolean endOfSequence) throws TLException
    {
        m_chunkedData.append(data.toString());
        if(endOfSequence)
        {
            // Chunks "a", "b", "c" with the flag set on the last call give one result "abc".
            addResult(m_chunkedData.toString());
            m_chunkedData.clear();
        }
    }
}
