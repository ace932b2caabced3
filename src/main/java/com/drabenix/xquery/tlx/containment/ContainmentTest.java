package com.drabenix.xquery.tlx.containment;

import com.drabenix.xquery.tlx.Node;

/**
 * Implementations answer contains, before and after against their own context. before and after
 * are not complements in general. For ancestor-or-self, a candidate whose range spans the context
 * is neither. AllContainment answers false to both. Implementations may read either the
 * candidate's node index or its next node index.
 */
public interface ContainmentTest
{
    /**
     * Determines if the candidate is contained within this tests context.
     * The context should be a Node for descendants to reference the node
     * index.  This can be called two ways.  By the child that needs its
     * parent/ancestor or a child with the parent/ancestor providing context.
     * This method is responsible for using the appropriate context.
     * 
     * @param candidate The node to check for containment.
     * @param candidateContext the context provided for the candidate.  This
     *            can be a node or other marker depending on the context.
     * 
     * @return true if the candidate context is in this context.
     */
    boolean contains( Node candidate, Context candidateContext );
    
    /**
     * Determines if this context is before the candidate context.  This call
     * does not imply nested nodes.  For example, a candidate context could be
     * a next node index.  The same nextNodeIndex on a subsequent node indicates
     * that the second index is a child and not after the context in question.
     * However, back to back indexes can still be on the same level. 
     * (e.g. foobar/foo /bar) 
     * 
     * @param candidateContext The context to compare against to see if it is
     *            before this one.
     * 
     * @return true if the candidateContext is before the context
     */
    boolean before( Context candidateContext );
    
    /**
     * This content is after the candidate context.  The NextNodeIndex is used
     * to ascertain nesting.  When the candidate does not apply otherwise, so
     * as not to confuse the marks short caricuit, this method should be used.
     * 
     * @param candidateContext The context to compare against to see if it is
     *            after this one.
     * 
     * @return true if the candidateContext is after the context
     */
    boolean after( Context candidateContext );
}
