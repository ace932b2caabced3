package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.io.AbstractInputSequence;
import com.drabenix.xquery.io.NodeIterator;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds copies of nodes and writes them all out through storeAll. It offers no iterator, so
 * readers must use storeAll rather than getIterator.
 */
public class TLXSavedAllSequence
    extends AbstractInputSequence
    {
    /**
     * useIteration - instructs the input sequence whether
     *                use iteration over contents is needed.
     *                This implementation does nothing.
     *
     * @param value - false if iteration not needed, otherwise true
     */
    public void useIteration(
            boolean value)
            throws TLException
    {
     // do nothing
    }



    /**
     * getIterator - this sequence provides no iterator over its contents.
     *
     * @return - always null.
     */
    public NodeIterator getIterator()
    {
    return null;
    }



    /** isEmpty - tests for content.
     *
     * @return - true if the sequence does not contain any nodes.
     */
    public boolean isEmpty()
    {
    return m_nodes.isEmpty();
    }


    /**
     * storeAll - Stores  sequence content in a given OutputSequence.
     *
     * @param outputSequence - store(use output) stream.
     * @param depth          - unused.
     */
    public void storeAll(
           OutputSequence outputSequence, int depth)
           throws TLException
    {
    if (! isEmpty())
      {
      int size = m_nodes.size();
      // Each node is stored with the depth of the latest element node seen so far, or -1 before
      // the first element. The depth argument is never used.
      int prevDepth = -1;
      // just loop over nodes and store it in the outputSequence
      for(int i=0; i<size; i++)
        {
        Node t = m_nodes.get(i);
        if (t.m_nodeType == NodeTypes.ELEMENT)
          prevDepth = t.m_depth;
        t.store(0,outputSequence, prevDepth);
        }
      }
    }

    /**
     * add - adds a copy of the node to the sequence
     *
     * @param node - node to add
     */
    public void add(
           Node node)
    {
      // The sequence owns the copy and frees it in release.
      m_nodes.add(node.copy());
    }


     /**
     * release - release used resources.
     */
    public void release()
    {
    if (! isEmpty())
      {
      int size = m_nodes.size();
      //release all nodes
      for(int i=0; i<size; i++)
        {
        Node t = m_nodes.get(i);
        t.release();
        }
      // Clearing after the release loop leaves the sequence empty and ready for reuse.
      m_nodes.clear();
      }
    }


  /**
   * m_nodes - a list of nodes to store
   */
  protected List<Node> m_nodes = new ArrayList<>(DEFAULT_ARRAY_CAPACITY);

  /**
   * DEFAULT_ARRAY_CAPACITY - default array capacity of m_nodes array
   */
   private static final int DEFAULT_ARRAY_CAPACITY = 8;


}
