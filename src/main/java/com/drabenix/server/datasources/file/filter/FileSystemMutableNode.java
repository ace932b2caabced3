/*
 * Wraps one attribute's name and value so a filter selector can read both and swap in a new value.
 * The name stays fixed, and calls for the node index or a rename throw.
 */
package com.drabenix.server.datasources.file.filter;

import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.tlx.NodeIndex;
import com.drabenix.xquery.tlx.filter.MutableNode;

public class FileSystemMutableNode implements MutableNode
{
    private final QName m_name;
    private CharArrayReference m_value;
    
    /**
     * Constructor.
     */
    public FileSystemMutableNode(final QName name, final CharArrayReference value)
    {
        m_name = name;
        m_value = value;
    }
    
    public int getFieldNumber()
    {
        return 0;
    }
    
    public QName getName()
    {
        return m_name;
    }

    public NodeIndex getNodeIndex()
    {
        throw new UnsupportedOperationException("getNodeIndex()");
    }

    public void setName(final CharArrayReference prefix, final QName name)
    {
        throw new UnsupportedOperationException("setName(final CharArrayReference prefix, final QName name)");
    }
    
    public CharArrayReference getValue()
    {
        return m_value;
    }
    
    /**
     * A null value is ignored. Otherwise the current value is released before a copy of the new
     * one is stored, so getValue then returns the copy rather than the argument.
     */
    public void setValue(CharArrayReference value)
    {
        if (value != null)
        {
            if (m_value != null)
            {
                m_value.release();
            }
            
            m_value = value.copy(false);
        }
    }
}
