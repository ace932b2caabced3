package com.drabenix.xquery.tlx.containment;

/**
 * Base for the containment tests. It holds the context that every test compares candidates
 * against.
 */
abstract class AbstractContainmentTest
    implements ContainmentTest
{
    /**
     * The context to use for idenitfying descendants.
     */
    protected final Context m_context;
    
    /**
     * Protected constructor.  General usage forbidden for descendants.
     */
    protected AbstractContainmentTest( Context context )
    {
        // The context may be null, as AllContainment passes. Subclasses that dereference m_context
        // need a non-null context.
        m_context = context;
    }

    /**
     * Get the context for this containment test.
     * 
     * @return The context defining a node.
     */
    public Context getContext()
    {
        // Returns null for AllContainment.
        return m_context;
    }
}
