package com.drabenix.xquery.tlx.containment;

import com.drabenix.xquery.tlx.Node;

/**
 * Containment for forward axes. A candidate is contained when the context's own contains() accepts
 * the candidate's node index.
 */
public class DescendantOrSelfContainment
    extends AbstractContainmentTest
{
    /**
     * Creates the containment test for the given context.
     */
    public DescendantOrSelfContainment( Context context )
    {
        // The context must be non-null, because every method dereferences it.
        super( context );
    }

    /*
     * Checks if the candidate is a descendant or self of the context's
     * node.
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#contains(com.drabenix.xquery.tlx.Node, com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#contains(Node, Context)
     */
    @Override
    public boolean contains( Node candidate,
                             Context candidateContext )
    {
        // candidateContext is ignored. Only the candidate's node index is tested against this
        // context.
        return m_context.contains( candidate.getNodeIndex() );
    }
    
    /*
     * Checks if candidate context's NodeIndex is before this context's node
     * index.
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#before(com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#before(Context)
     */
    public final boolean before( Context candidateContext )
    {
    	// A strict comparison, so a candidate at the context's own index is not before it.
    	return candidateContext.getNodeIndex().isBefore( m_context.getNodeIndex() );
    }

    /*
     * Checks if candidate context's NodeIndex is greater than or equal to this
     * context's node index.
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#after(com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#after(Context)
     */
    public final boolean after( Context candidateContext )
    {
    	// An inclusive comparison, so a candidate at exactly the context index counts as after.
    	return candidateContext.getNodeIndex().isAfterOrEqual( m_context.getNodeIndex() );
    }
}
