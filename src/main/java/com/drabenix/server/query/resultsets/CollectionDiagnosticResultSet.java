/*
 * Gathers diagnostic text, from both text nodes and attribute values, into String results until it
 * is marked complete. Text and attribute chunks feed one shared buffer, and a call carrying the
 * end flag turns the buffered text into one result. Once setComplete runs, further text and
 * attributes are dropped, and only reset reopens the set.
 */
package com.drabenix.server.query.resultsets;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.parser.markup.AttributeMarkup;

/**
 * A result set class that contains collection diagnostic text. The results are stored
 * in a list of String's.
 */
public class CollectionDiagnosticResultSet extends ResultSet
{
    private boolean m_isComplete;
    protected UnsyncStringBuffer m_chunkedData;

    public CollectionDiagnosticResultSet()
    {
        m_chunkedData = new UnsyncStringBuffer();
        m_isComplete = false;
    }

    /**
     * This message turns a deaf ear to all subsequent messages that come
     * to the queryresultset.
     */
    public void setComplete() throws TLException
    {
        // The guard makes repeated setComplete calls harmless, because only the first one
        // publishes the read-only result view.
        if(!m_isComplete)
        {
            m_isComplete = true;
            super.setComplete();
        }
    }

    public void storeText(int annot,CharArrayReference text,
                          int u,boolean lastMarkup ) throws TLException
    {
        if(!m_isComplete)
        {
            // Nothing is buffered after completion, so late chunks cannot leak into a result after
            // reset.
            m_chunkedData.append(text.toString());
            if (lastMarkup)
            {
                addResult(m_chunkedData.toString());
                m_chunkedData.clear();
            }
        }
    }

    public void storeAttribute(    int                   elementDepth,
                                   CharArrayReference    internedNamespaceURI,
                                   QName                 expandedAttributeName,
                                   CharArrayReference    attributeValue,
                                   int                   persistentNameIndex,
                                   TypeAnnotation        annotation,
                                   AttributeMarkup        markup,
                                   boolean               last          ) throws TLException
    {
        if(!m_isComplete)
        {
            // Attribute values and text share the buffer, so an attribute "ab" with last false
            // followed by text "cd" with lastMarkup true yields the one result "abcd".
            m_chunkedData.append(attributeValue.toString());
            if(last)
            {
                addResult(m_chunkedData.toString());
                m_chunkedData.clear();
            }
        }
    }
    public void reset() throws TLException
    {
        super.reset();
        m_chunkedData.clear();
        // Clearing the flag lets content be accepted again and lets the next setComplete publish a
        // fresh view.
        m_isComplete = false;
    }
}
