package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharArrayReferenceTokenizer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.common.MetaNode;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.tlx.canonical.CanonicalDataFactory;
import com.drabenix.xquery.tlx.canonical.MixedCanonicalForm;

/**
 * <code>TLXNavigateContentSequence</code> is the lowest decorator sequence that uses
 * index navigation for most nodes.  All atomic nodes in the path <Code>Sequence</Code>
 * result in indefinite sequences. <br>
 * The most important part is it can be used to skip intermediate tokens that do
 * not have child axes that involve the node.
 * <pre>
 *  &lt;Path&gt;
 *       &lt;Name&gt;
 *            TLXNavigateContentSequence
 *       &lt;/Name&gt;
 *       &lt;Purpose&gt;
 *            To provide any data for document order dependent navigation based on the position 
 *            index.  This may return atomic, non-atomic or combinations of tokens.
 *       &lt;/Purpose&gt;
 *       &lt;Preconditions&gt;
 *            &lt;NavigableParent&gt;
 *                     X
 *            &lt;/NavigableParent&gt;
 *            &lt;Non-NavigableParent&gt;
 *                     X
 *            &lt;/Non-NavigableParent&gt;
 *       &lt;/Preconditions&gt;
 *       &lt;Postconditions&gt;
 *       &lt;/Postconditions&gt;
 *       &lt;NavigationChildren&gt;
 *                ANY PATH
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

public class TLXNavigateContentSequence extends AbstractContentSequence {
   /**
    * Stays null until includeMetaNode sees a second, different data type. After that it holds one
    * value per data type code.
    */
   private TypedValue[] m_typedValues;

   /**
    * Initializes the <Code>TLXNavigateContentSequence</Code>.
    */
   public TLXNavigateContentSequence(
      TLXQueryState tlxQueryState,
      DecoratorSequence decoratedSequence,
      int metaInfoIndex,
      String variableType) {
      // The constant 1 is this sequence's fixed code for the base constructor.
      super(tlxQueryState, decoratedSequence, 1,
         metaInfoIndex, variableType);
   }

   public ItemType getItemType() throws TLException {
      ItemType type = (m_contextNode != null) ? m_contextNode.getItemType(true) : null;
      if(type != null) type = type.fnDataItemType(getQueryState().getQueryRuntime(), m_lexical);
      return type;
   }

   /**
    * Store the current value to the sequence.  The
    * stored item is always the current position.<p>
    * @param stream the output sequence to store the data
    */

   public final void storeAll(OutputSequence stream, int output)
      throws TLException {
      // The id and index come from m_node, not the context node. When output is 0 or less only the
      // bare typed value is stored.
      if(output > 0) {
         stream.identifyNode(m_node.getUniqueId());
         stream.storeText(m_node.m_index.getIndex(), m_typedValue, output, true);
      }
      else
         stream.storeTypedValue(m_typedValue);
   }

   /**
    * Update the meta info's for the current token stream.
    * This method is used to adjust the typed value of the current
    * sequence for the possibly new target.<p>
    * @param summaryCount the number of targets
    * @param metaNodeIndex the index of the included meta node
    */

   public void includeMetaNode(int summaryCount, int metaNodeIndex) throws TLException {
      assert(metaNodeIndex >= 0) : "TLXNavigateContentSequence::includeMetaNode(): index is invalid.";
      super.includeMetaNode(summaryCount, metaNodeIndex);
      MetaNode metaNode = m_tlxQueryState.getMetaNode(metaNodeIndex);
      int newDataType = metaNode.getDataType();
      // The first data type creates a single value and its own canonical form. Repeats of that
      // same type change nothing.
      if((m_typedValue == null) && (m_typedValues == null)) {
         m_typedValue = TypedValueFactory.typedValueFor(newDataType);
         setCanonicalForm(CanonicalDataFactory.getCanonicalData(newDataType));
      }
      else if((m_typedValue != null) && (m_typedValues == null) && (m_typedValue.getTypeId() != newDataType)) {
         m_typedValues = new TypedValue[DataTypes.NAMES.length];
         // The existing value is kept in its own slot so it is not lost in the switch.
         m_typedValues[m_typedValue.getTypeId()] = m_typedValue;
         m_typedValues[newDataType] = TypedValueFactory.typedValueFor(newDataType);
         // With the array in use, m_typedValue starts null and bind() chooses the slot per token.
         m_typedValue = null;
         setCanonicalForm(MixedCanonicalForm.getInstance());
      }
      else if((m_typedValues != null) && (m_typedValues[newDataType] == null)) {
         m_typedValues[newDataType] = TypedValueFactory.typedValueFor(newDataType);
      }

   }

   public void end() {
      super.end();

      // Every per-type value is released, and the array is dropped so includeMetaNode starts over.
      if(m_typedValues != null) {
         for(int i = 0; i < m_typedValues.length; i++) {
            if(m_typedValues[i] != null) {
               m_typedValues[i].release();
               m_typedValues[i] = null;
            }
         }
         m_typedValues = null;
      }
   }

   /**
    * The slot for the token's type is selected when no value is current, or when either type code
    * is 10 or above. Example: current 4 with token 6 keeps 4; token 12 switches to slot 12.
    */
   protected TypedValue bind(int tokenTypeId, CharArrayReference value) {
      if(m_typedValue == null)
         m_typedValue = m_typedValues[tokenTypeId];
      else if(
         (m_typedValue.getTypeId() != tokenTypeId)
            && ((tokenTypeId >= 10
               || m_typedValue.getTypeId() >= 10))) {
         m_typedValue = m_typedValues[tokenTypeId];
      }
      assert(m_typedValue != null)
         : "TLXNavigateContentSequence::bind(): m_typedValue is still null.";

      return super.bind(tokenTypeId, value);
   }

   protected final TypedValue createTypedValue() {
      // No value exists yet; includeMetaNode creates it once the data type is known.
      return null; //created during include metaInfo
   }

   /**
    * Only what is left after the first two tokens becomes the value. With fewer tokens,
    * NULL_REFERENCE is attached.
    */
   protected void attachProcessingInstructionData(Node node) {
      CharArrayReference target = CharArrayReference.NULL_REFERENCE;
      CharArrayReference whiteSpace = CharArrayReference.NULL_REFERENCE;
      CharArrayReference data = CharArrayReference.NULL_REFERENCE;
      try {
         CharArrayReferenceTokenizer tok = new CharArrayReferenceTokenizer(node.m_value, true);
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
         m_typedValue.attach(data);
      }
      finally {
         target.release();
         whiteSpace.release();
         data.release();
      }
   }

}
