package com.drabenix.xquery.tlx.containment;

import com.drabenix.xquery.tlx.Node;
import com.drabenix.xquery.tlx.NodeIndex;

/**
 * Descendant axis is a multiple child axis.  Given the structure of the
 * data model, this can be optimized.  
 */
public class MultiChildContainment
    extends DescendantOrSelfContainment
{
    /**
     * Creates the containment test for the given context.
     */
    public MultiChildContainment( Context context )
    {
        // The context must be non-null, because contains() reads its next node index.
        super( context );
    }

    /*
     * Multi children contexts can be optimized by defining the possible range
     * that can be scanned for children.  Also, if the child is of a max index,
     * we must optimize the descendant search accordingly.
     * 
     * @see com.drabenix.xquery.tlx.containment.DescendantOrSelfContainment#contains(com.drabenix.xquery.tlx.Node, com.drabenix.xquery.tlx.containment.Context)
     * @see ContainmentTest#contains(Node, Context)
     */
    @Override
    public final boolean contains( Node candidate,
                                   Context candidateContext )
    {
        // This is the context's own next node index, not the candidate's.
        final NodeIndex candidateNextNode = m_context.getNextNodeIndex();
        // All three conditions must hold: the base containment, the candidate strictly before the
        // context's next index, and that next index not being the maximum. A context whose next
        // index is the maximum therefore never contains any candidate here.
        return super.contains( candidate, candidateContext ) &&
               candidate.getNodeIndex().isBefore( candidateNextNode ) &&
               !candidateNextNode.isMax();
    }
}
