package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * <code>TLXNavigateCommentSequence</code> is the lowest decorator sequence that uses
 * index navigation for comment nodes.
 * <pre>
 *  &lt;Path&gt;
 *       &lt;Name&gt;
 *            TLXNavigateCommentSequence
 *       &lt;/Name&gt;
 *       &lt;Purpose&gt;
 *            To provide comment data for document order independent navigation based on the position index.
 *       &lt;/Purpose&gt;
 *       &lt;Preconditions&gt;
 *            &lt;NavigableParent&gt;
 *                     0 or more recursive children including 0 or 1 processing instruction
 *            &lt;/NavigableParent&gt;
 *            &lt;NavigableParent&gt;
 *                     0 or more children including 0 or 1 processing instruction
 *            &lt;/NavigableParent&gt;
 *            &lt;Non-NavigableParent&gt;
 *                     ANY PATH
 *            &lt;/Non-NavigableParent&gt;
 *       &lt;/Preconditions&gt;
 *       &lt;Postconditions&gt;
 *            &lt;NavigableSelf&gt;
 *                     1 or more recursive or flat children comment children.
 *            &lt;/NavigableSelf&gt;
 *       &lt;/Postconditions&gt;
 *       &lt;NavigationChildren&gt;
 *                ANY PATH EXCEPT elements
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
 * </pre>
 */

public class TLXNavigateCommentSequence extends AbstractContentSequence {
   /**
    * Initializes the <Code>TLXNavigateCommentSequence</Code>.
    */
   public TLXNavigateCommentSequence(
      TLXQueryState tlxQueryState,
      DecoratorSequence decoratedSequence,
      int metaInfoIndex,
      String variableType) {
      // The constant 3 is this sequence's fixed code for the base constructor.
      super(tlxQueryState, decoratedSequence, 3,
         metaInfoIndex, variableType);
   }

   /**
    * Store the current value to the sequence.  The
    * stored item is always the current position.<p>
    * <Code>NavigatableSequences</code> net effect is
    * not necessarily the source of the input information.<p>
    */

   public final void storeAll(OutputSequence outputSequence, int output)
      throws TLException {
      // A null output sequence is a caller error. With assertions off it fails at identifyNode.
      assert(outputSequence != null) : "TLXNavigateCommentSequence::storeAll(): outputSequence is null.";
      // The context node is identified before its comment is stored under the node's position
      // index.
      outputSequence.identifyNode(m_contextNode.getUniqueId());
      // The comment is stored even when its value is empty.
      outputSequence.storeComment(m_contextNode.m_index.getIndex(), m_typedValue, output, true);
   }

   /**
    * Each call returns a new xs:untypedAtomic value, the same type used by the text and PI
    * sequences.
    */
   protected final TypedValue createTypedValue() {
      return TypedValueFactory.typedValueFor(DataTypes.UNTYPED_ATOMIC);
   }
}
