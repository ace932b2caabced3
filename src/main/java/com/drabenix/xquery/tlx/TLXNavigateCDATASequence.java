package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * <code>TLXNavigateCDATASequence</code> is the lowest decorator sequence that uses
 * index navigation and returns a CDATA <Code>TypedValue</Code>.
 * <br><br>
 * <pre>
 *  &lt;Path&gt;
 *       &lt;Name&gt;
 *            TLXNavigateCDATASequence
 *       &lt;/Name&gt;
 *       &lt;Purpose&gt;
 *            To provide CDATA data for document order dependent navigation based on the position index.
 *       &lt;/Purpose&gt;
 *       &lt;Preconditions&gt;
 *            &lt;NavigableParent&gt;
 *                     1 or more recursive children including 0 or 1 processing instruction
 *            &lt;/NavigableParent&gt;
 *            &lt;NavigableParent&gt;
 *                     0 or more recursive children including 0 or 1 processing instruction
 *            &lt;/NavigableParent&gt;
 *            &lt;NavigableParent&gt;
 *                     attribute parent
 *            &lt;/NavigableParent&gt;
 *            &lt;Non-NavigableParent&gt;
 *                     ANY PATH
 *            &lt;/Non-NavigableParent&gt;
 *       &lt;/Preconditions&gt;
 *       &lt;Postconditions&gt;
 *            &lt;NavigableSelf&gt;
 *                     0 or more recursive children including 0 or 1 processing instruction
 *            &lt;/NavigableSelf&gt;
 *            &lt;NavigableSelf&gt;
 *                     0 or more children including 0 or 1 processing instruction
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

public class TLXNavigateCDATASequence extends AbstractContentSequence {
   /**
    * Initializes the <Code>TLXNavigateCDATASequence</Code>
    */
   public TLXNavigateCDATASequence(
      TLXQueryState tlxQueryState,
      DecoratorSequence decoratedSequence,
      int metaInfoIndex,
      String variableType) {
      // The constant 10 is this sequence's fixed code for the base constructor.
      super(tlxQueryState, decoratedSequence, 10,
         metaInfoIndex, variableType);
   }

   /**
    * Store the current value to the sequence.  The
    * stored item is always the current position.<p>
    * <Code>NavigatableSequences</code> net effect is
    * not necessarily the source of the input information.<p>
    * @param outputSequence the output sequence to store the data
    */

   public final void storeAll(OutputSequence outputSequence, int output)
      throws TLException {
      // A null output sequence is a caller error. With assertions off it fails at identifyNode.
      assert(outputSequence != null)
         : "TLXNavigateCDATASequence::storeAll(): outputSequence is null.";
      // The context node is identified first, so the CDATA that follows is stored under that
      // node's position index.
      outputSequence.identifyNode(m_contextNode.getUniqueId());
      // The value is stored even when empty, unlike the atomize sequence.
      outputSequence.storeCData(m_contextNode.m_index.getIndex(), m_typedValue, output, true);
   }

   /**
    * Each call returns a new xs:string value, used for all CDATA content of this sequence.
    */
   protected final TypedValue createTypedValue() {
      return TypedValueFactory.typedValueFor(DataTypes.STRING);
   }

}
