package com.drabenix.xquery.tlx.containment;

import com.drabenix.xquery.tlx.NodeIndex;

/**
 * The containment tests treat the next node index as an exclusive upper bound. A node lies inside
 * a context when its index is at or after getNodeIndex() and strictly before getNextNodeIndex().
 */
public interface Context
{
    /**
     * Integer.MAX_VALUE, the largest int, so no int span can exceed it.
     */
    public static final int INFINITE_SPAN = Integer.MAX_VALUE;
    
    /**
     * Interface accessor for the node index.
     * 
     * @return the NodeIndex context information.
     */
    NodeIndex getNodeIndex();
    
    /**
     * Interface accessor for the node depth.
     * 
     * @return the node's depth context information.
     */
    int getDepth();
    
    /**
     * Returns the NextNodeIndex which indicates the boundary of the
     * root.
     * 
     * @return The NextNodeIndex in preparation for containment tests.
     */
    NodeIndex getNextNodeIndex();
    
    /**
     * This stub is available for implementers who wish to provide a
     * shortcut to Node.getNodeIndex().contains() by supplying the
     * interface locally.
     * 
     * @param index NodeIndex to determine containment within this root.
     * 
     * @return The result of getNodeIndex().contains(index).
     */
    boolean contains( NodeIndex index );
}
