package com.drabenix.server.query.resultsets;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.AbstractOutputSequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This result set class contains idea how to retrieve and store results
 * of ExternalQuery's, so that it can be queried. Derived classes will derive
 * from this behavior
 */
public abstract class ResultSet extends AbstractOutputSequence
{
    /**
     * Collects items in the order producers add them.
     */
    private List<Object> m_internalWorkingResults;
    /**
     * Stays null until setComplete, and becomes null again on reset.
     */
    private List<Object> m_publicExposedResults;

    protected ResultSet()
    {
        m_internalWorkingResults = new ArrayList<Object>();
    }

    /**
     * This message indicates that the producer is done producing a resultset.
     * It is allowed to then make the <code>getResults()</code> message call.
     */
    public void setComplete() throws TLException
    {
        // Wraps rather than copies the working list, so later addResult calls remain visible
        // through the list returned earlier.
        m_publicExposedResults = Collections.unmodifiableList(m_internalWorkingResults);
    }

    /**
     * This enables the consumer of this result set to access or otherwise work the retrieved
     * items in the result set. Returns null until the <code>setComplete()</code> message has
     * been invoked.
     */
    public List<Object> getResults() throws TLException
    {
        // Callers must handle null before completion. The returned list throws
        // UnsupportedOperationException on modification.
        return m_publicExposedResults;
    }

    /**
     * This method will reset the result set and will enable the set to accept all over again.
     */
    public void reset() throws TLException
    {
        // The working list is cleared in place, so a list obtained earlier from getResults becomes
        // empty too.
        m_internalWorkingResults.clear();
        m_publicExposedResults = null;
    }

    /**
     * Since we are implementing our result sets via what is essentially a list of Java objects
     * (the object type depends on the particular subclass), there is no need for a TLE-specific
     * per-resultset scoped name table. Hence return null.
     */
    public QNameTable getNameTable()
    {
        return null;
    }

    /**
     * Insertion order is kept, so results appear in the order the producer emitted them.
     */
    protected void addResult( Object item )
    {
        m_internalWorkingResults.add(item);
    }
}
