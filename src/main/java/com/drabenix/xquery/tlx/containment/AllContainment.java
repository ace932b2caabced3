package com.drabenix.xquery.tlx.containment;

import com.drabenix.xquery.tlx.Node;

/**
 * A test that accepts every candidate and never reports a candidate as before or after. It
 * therefore gives the markers no chance to short circuit.
 */
public class AllContainment
    extends AbstractContainmentTest
{
    /**
     * Singleton instance.
     */
    private static final AllContainment INSTANCE = new AllContainment();
    
    /**
     * Private constructor for singleton.
     */
    private AllContainment()
    {
        // Null is acceptable only because none of the overrides reads m_context. getContext()
        // returns null for this instance.
        super( null );
    }
    
    /*
     * Implements ContainmentTest.contains().
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#contains(com.drabenix.xquery.tlx.Node, com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#contains(Node,Context)
     */
    @Override
    public final boolean contains( Node candidate, Context ancestor )
    {
        // Both arguments are ignored, so null candidates are accepted as well.
        return true;
    }

    /*
     * Returns false regardless of the ancestor provided.
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#before(com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#before(Context)
     */
    @Override
    public final boolean before( Context candidateContext )
    {
    	// Always false, so a scan is never skipped forward for this test.
    	return false;
    }

    /*
     * Always returns false as this predicate is always seen as true and, hence,
     * no opportunity to short circuit should be presented to the markers.
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#after(com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#after(Context)
     */
    @Override
    public final boolean after( Context candidateContext )
    {
    	// Always false, so a scan is never ended early for this test.
    	return false;
    }

    /**
     * Instance accessor for the singleton.
     * 
     * @return the a singleton instance for the containment test to use.
     */
    public static AllContainment getInstance()
    {
        // The same shared instance on every call. It has no state to change.
        return INSTANCE;
    }
}
