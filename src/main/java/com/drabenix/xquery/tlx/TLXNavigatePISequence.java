package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * <code>TLXNavigatePISequence</code> is the lowest decorator sequence that uses
 * index navigation.  All processing instructions in the path <Code>Sequence</Code> do result in a
 * final value sequence. <br>
 * Processing instruction nodes do not return data for <Code>UtilityNavigateSequences</code>  For a descriptor see <Code>AbstractContentSequence
 *</code>.
 *  <pre>
 *  &lt;Path&gt;
 *       &lt;Name&gt;
 *            TLXNavigatePISequence
 *       &lt;/Name&gt;
 *       &lt;Purpose&gt;
 *            To provide processing instruction data for document order dependent  navigation based on the position index.
 *       &lt;/Purpose&gt;
 *       &lt;Preconditions&gt;
 *            &lt;NavigableParent&gt;
 *            0 or more recursive children stopping at the first processing instruction
 *            &lt;/NavigableParent&gt;
 *            &lt;NavigableParent&gt;
 *            0 or more children stopping at the first processing instruction
 *            &lt;/NavigableParent&gt;
 *            &lt;Non-NavigableParent&gt;
 *            ANY PATH
 *            &lt;/Non-NavigableParent&gt;
 *       &lt;/Preconditions&gt;
 *       &lt;Postconditions&gt;
 *            &lt;NavigableSelf&gt;
 *            0 or more recursive hierarchicals children stopping at no more processing instructions  
 *            &lt;/NavigableSelf&gt;
 *            &lt;NavigableSelf&gt;
 *            0 or more children stopping at no more processing instructions
 *            &lt;/NavigableSelf&gt;
 *       &lt;/Postconditions&gt;
 *       &lt;NavigationChildren&gt;
 *            ANY PATH EXCEPT elements
 *       &lt;/NavigationChildren&gt;
 *       &lt;Assertions&gt;
 *       &lt;/Assertions&gt;
 *       &lt;Decorates&gt;
 *            &lt;PathSequence&gt;
 *            Name="AbstractNavigatePositionSequence"
 *            &lt;/PathSequence&gt;
 *       &lt;/Decorates&gt;
 *       &lt;Breakability&gt;
 *           Breakable
 *       &lt;/Breakability&gt;
 *  &lt;/Path&gt;
 * </pre>
 */
public class TLXNavigatePISequence extends AbstractContentSequence {
   /**
    * Raw PI content kept by bind() so that storeAll() can split it again.
    */
   private CharArrayReference m_value;

   /**
    * Initializes the <Code>TLXNavigatePISequence</Code> for
    * s singular type as specified.
    */
   public TLXNavigatePISequence(
      TLXQueryState tlxQueryState,
      DecoratorSequence decoratedSequence,
      int metaInfoIndex,
      String variableType) {
      // The constant 5 is this sequence's fixed code for the base constructor.
      super(tlxQueryState, decoratedSequence, 5, metaInfoIndex, variableType);
   }

   /**
    * Store the current value to the sequence.  The
    * stored item is always the current position.<p>
    * <Code>NavigatableSequences</code> net effect is
    * not necessarily the source of the input information.<p>
    * @param outputSequence the output sequence to store the data
    * @param output the a boolean flag specifying whether atomic item are in the results 
    */
   public final void storeAll(OutputSequence outputSequence, int output)
      throws TLException {
      assert(outputSequence != null)
         : "TLXNavigatePISequence::storeAll(): outputSequence is null.";
      // The parts start as NULL_REFERENCE so the finally block can release all three whatever the
      // tokenizer returns.
      CharArrayReference target = CharArrayReference.NULL_REFERENCE;
      CharArrayReference whiteSpace = CharArrayReference.NULL_REFERENCE;
      CharArrayReference data = CharArrayReference.NULL_REFERENCE;
      try {
         CharArrayReferenceTokenizer tok =
            new CharArrayReferenceTokenizer(m_value, true);
         CharArrayReference value;
         value = tok.nextToken();
         if(value != null) {
            target = value;
            value = tok.nextToken();
            if(value != null) {
               whiteSpace = value;
               value = tok.getRemainder();
               if(value != null)
                  data = value;
            }
         }
         // Target, whitespace and data are stored separately under the context node's position
         // index.
         outputSequence.identifyNode(m_contextNode.getUniqueId());
         outputSequence.storePI(
            m_contextNode.m_index.getIndex(),
            target,
            data,
            output,
            whiteSpace,
            true);
      }
      finally {
         // The parts are released even if storePI throws.
         target.release();
         whiteSpace.release();
         data.release();
      }
   }

   /**
    * The value is the PI content after the target name and the whitespace that follows it.
    * Example: "tgt  a b" gives "a b"; "tgt" alone leaves valueRef as NULL_REFERENCE.
    */
   protected TypedValue bind(int tokenTypeId, CharArrayReference value) {
      assert(value != null)
         : "TLXNavigatePISequence::bind(): value is null.";
      // Kept for storeAll(), so bind() must run before storeAll().
      m_value = value;

      int len = value.length();

      // Store the data portion of PI as its string value
      CharArrayReference valueRef = CharArrayReference.NULL_REFERENCE;
      try {
         int i;
         // Skip over the PI's target name
         for(i = 0; i < len && !CharacterClasses.isWhitespace(value.charAt(i)); i++) {
            ; // intentional
         }

         // Skip over whitespace delimiter
         for(; i < len && CharacterClasses.isWhitespace(value.charAt(i)); i++) {
            ; // intentional
         }

         if(i < len)
            valueRef = value.getSubSequence(i, len);
      }
      finally {
         // Attached in finally, so a value is attached even if getSubSequence throws; the local
         // reference is then released.
         m_typedValue.attach(valueRef);
         valueRef.release();
      }

      return m_typedValue;
   }

   protected final TypedValue createTypedValue() {
      // Each call returns a new xs:untypedAtomic value.
      return TypedValueFactory.typedValueFor(DataTypes.UNTYPED_ATOMIC);
   }
}
