package com.drabenix.xquery.tlx.containment;

import com.drabenix.xquery.tlx.Node;

/**
 * Containment for reverse axes. A candidate contains the context when the context index falls
 * within the candidate's half-open range.
 */
public class AncestorOrSelfContainment
    extends AbstractContainmentTest
{
    /**
     * Creates the containment test for the given context.
     */
    public AncestorOrSelfContainment( Context context )
    {
        // The context must be non-null, because every method dereferences it.
        super( context );
    }
    
    /*
     * Returns true if the candidate is an ancestor-or-self of the context node.
     * (a.k.a., it contains the context node index or is the context node).
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#contains(com.drabenix.xquery.tlx.Node, com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#contains(Node, Context)
     */
    @Override
    public final boolean contains( Node candidate,
                                   Context candidateContext )
    {
        // The candidate must start at or before the context index, and the candidate context's
        // next index must lie strictly past it. The first bound comes from the node and the second
        // from candidateContext, so both must describe the same node. For example, a candidate 4
        // with next 9 contains context 6 but not context 9.
        return candidate.getNodeIndex().isBeforeOrEqual( m_context.getNodeIndex() ) &&
               candidateContext.getNextNodeIndex().isAfter( m_context.getNodeIndex() );
    }

    /*
     * Returns true if the candidate's NextNodeIndex is less than the context
     * node's index;
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#before(com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#before(Context)
     */
    @Override
    public final boolean before( Context candidateContext )
    {
    	// The range has ended before the context starts. A candidate whose range spans the context
    	// is neither before nor after.
    	return candidateContext.getNextNodeIndex().isBefore( m_context.getNodeIndex() );
    }

    /*
     * Returns true if the candidate's NodeIndex is greater than or equal to the
     * context node's index.
     * 
     * @see com.drabenix.xquery.tlx.containment.ContainmentTest#after(com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#after(Context)
     */
    @Override
    public final boolean after( Context candidateContext )
    {
    	// A candidate starting at the context index itself counts as after.
    	return candidateContext.getNodeIndex().isAfterOrEqual( m_context.getNodeIndex() );
    }
}
