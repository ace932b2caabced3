package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xml.io.OutputSequence;

/**
 * <code>
 * TLXNavigateContextSequence</code> is the lowest decorator sequence in a declaration
 * iterator. It gets the state of the query iterator and moves forward until that
 * node has been released from the parse tree.<br>
 * <br>
 * 
 * <pre>
 *  &lt;Path&gt;
 *       &lt;Name&gt;
 *            TLXNavigateContextSequence
 *       &lt;/Name&gt;
 *       &lt;Purpose&gt;
 *            To advance the decorated sequence in until the current node has required the value for the decorated sequence.
 *       &lt;/Purpose&gt;
 *       &lt;Preconditions&gt;
 *            &lt;NavigableParent&gt;
 *                     X
 *            &lt;/NavigableParent&gt;
 *            &lt;NonNavigableParent&gt;
 *                    X
 *            &lt;/NonNavigableParent&gt;
 *       &lt;/Preconditions&gt;
 *       &lt;Postconditions&gt;
 *               X
 *       &lt;/Postconditions&gt;
 *       &lt;NavigationChildren&gt;
 *                X
 *       &lt;/NavigationChildren&gt;
 *       &lt;Assertions&gt;
 *       &lt;/Assertions&gt;
 *       &lt;Decorates&gt;
 *            &lt;PathSequence&gt;
 *                Name="AbstractNavigatePositionSequence"
 *            &lt;/PathSequence&gt;
 *       &lt;/Decorates&gt;
 *       &lt;Breakability&gt;
 *           Breakable
 *       &lt;/Breakability&gt;
 *  &lt;/Path&gt;
 * 
 * </pre>
 */

public class TLXNavigateContextSequence extends TLXLockingSequence {
   /**
    * Initializes the <Code>TLXNavigateContextSequence</Code>
    */
   public TLXNavigateContextSequence(TLXQueryState tlxQueryState, DecoratorSequence decoratedSequence, int metaInfoIndex, String variableType) {
      // The constant 4 is this sequence's fixed code for the base constructor.
      super(
			   tlxQueryState,
			   decoratedSequence,
			   4,
			   metaInfoIndex,
			   variableType);
   }

   /**
    * Store the current value to the sequence.  The
    * stored item is always the current position.<p>
    * <Code>NavigatableSequences</code> net effect is
    * not necessarily the source of the input information.<p>
    * @param outputSequence the output sequence to store the data
    */

   public void storeAll(OutputSequence outputSequence, int output)
      throws TLException {
      // Stores the whole context node at the given output depth. The third argument is -1 here,
      // where the namespace sequence passes a computed maximum depth.
      m_contextNode.store(output, outputSequence, -1);
   }

}
