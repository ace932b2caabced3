/*
 * Base for replication query results that give the query engine a single generated item. next
 * returns true only on its first call, and provide then runs the subclass's serialize and marks
 * the output complete. The store helpers keep a running depth: opening an element moves one level
 * down, writing text moves one level back up, and attributes use the current depth. So an element
 * followed by its text leaves the depth where it started. Subclasses that open an element without
 * text adjust the depth themselves.
 */
package com.drabenix.server.replication.provider;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

/**
 * This defines the base class for supporting replication queries.
 */
public abstract class ReplicationProvider implements OutputSequenceProvider
{
    /**
     * Private and set only in next, so a second round of next on the same instance yields nothing.
     */
    private boolean m_hasBeenRead = false;
    private int m_currentDepth = 0;
	
    //
    //instance methods
    //
    public boolean isAggregated()
    {
        return false;
    }

    public boolean next( QueryRuntime queryRuntime ) throws TLException
    {
        if ( !m_hasBeenRead )
        {
            m_hasBeenRead = true;
            return  true;
        }
        else
        {
            return  false;
        }
    }

    public void provide( QueryRuntime queryRuntime,
                         OutputSequence destination ) throws TLException
    {
        serialize( destination, queryRuntime );
        // Marks the sequence done only after the whole tree has been written.
        destination.setComplete();
    }

    protected abstract void serialize( OutputSequence destination,
                                       QueryRuntime queryRuntime ) throws TLException;

    public CharArrayReference getDocumentURI() throws TLException
    {
        return null;
    }

    public void release() throws TLException
    {
    }
    
    /**
     * Writes the element at the current depth and then raises the depth by one, so text,
     * attributes or child elements that follow land beneath it. The name is taken from the name
     * table under Namespaces.TIG_URI and written with TIG_PREFIX.
     */
    protected void  storeElement( QueryRuntime queryRuntime, 
            OutputSequence destination, 
            String elementName ) throws TLException
    {
        destination.storeElement( 1,
                                  Namespaces.TIG_PREFIX,
                                  queryRuntime.getNameTable().getName( Namespaces.TIG_URI, elementName),
                                  m_currentDepth, 
                                  null, 
                                  false );
        incrementDepth();
    }

    /**
     * Writes at the current depth and then lowers it. After storeElement at depth d, this puts the
     * text at d+1 and restores d.
     */
    protected void  storeText( OutputSequence destination, 
                              CharArrayReference textValue ) throws TLException
    {
        destination.storeText( 1,
                               textValue,
                               m_currentDepth, 
                               true );
        decrementDepth();
    }
    
    /**
     * Writes at the current depth without changing it. After storeElement, that depth is one level
     * below the element the attribute belongs to.
     */
    protected void storeAttribute( OutputSequence destination, 
            QName qName, CharArrayReference value ) throws TLException
    {
        destination.storeAttribute( 1,
                                    null, 
                                    qName, 
                                    value, 
                                    m_currentDepth, 
                                    null, 
                                    null, 
                                    true );
    }
    
    protected void incrementDepth()
    {
        m_currentDepth++;
    }
    
    protected void decrementDepth()
    {
        m_currentDepth--;
    }
    
    protected int getCurrentDepth()
    {
        return m_currentDepth;
    }
    
    protected void setCurrentDepth( int depth )
    {
        m_currentDepth = depth;
    }

}
