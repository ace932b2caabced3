package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.util.xml.NodeTypes;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;
import com.drabenix.xquery.common.SchemaIterator;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.tlx.canonical.CanonicalDataFactory;
import com.drabenix.xquery.tlx.canonical.MixedCanonicalForm;
import com.drabenix.xquery.tlx.canonical.PureLexicalForm;

/**
 * <code>
 * TLXNavigateAtomizeSequence</code> is the lowest decorator sequence that uses index navigation. <br>
 * <br>
 * 
 * <pre>
 *  &lt;Path&gt;
 *       &lt;Name&gt;
 *            TLXNavigateAtomizedContentSequence
 *       &lt;/Name&gt;
 *       &lt;Purpose&gt;
 *            To provide atomized values for document order dependent navigation based on the position index.
 *       &lt;/Purpose&gt;
 *       &lt;Preconditions&gt;
 *            &lt;NavigableParent&gt;
 *                     0 or more recursive children (1 of any type for non-attributes)
 *            &lt;/NavigableParent&gt;
 *            &lt;NavigableParent&gt;
 *                     0 or more children (0 of any type for non-attributes)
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
 *                     0 or more recursive children (1 of any type for non-attributes)
 *            &lt;/NavigableSelf&gt;
 *            &lt;NavigableSelf&gt;
 *                     0 or more children (0 of any type for non-attributes)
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
 * 
 * </pre>
 */

class TLXNavigateAtomizeSequence extends TLXLockingSequence {

   /** This is both a temp location and the return value */
   protected TypedValue m_typedValue = null;

   /** used to produce TypedValues for different types */
   private TypedValue[] m_typedValues;

   /** Used to gather strings from a non-element source */
   protected final UnsyncStringBuffer m_valueBuffer = new UnsyncStringBuffer();

   /** <Code>true</code> when no child axes are needed */
   protected boolean m_isAtomic = true;

   /**
    * A temporary <Code>Node</Code> used to look ahead for boundaries.
    */
   protected final Node m_node = new Node(m_tlxQueryState);

   /** 
    * Indicates whether the CanonicalForm has been bound to an appropriate value
    */
   private boolean m_isTypedValueSound = true;

   /** true when this sequence' type is not statically bounded */
   private boolean m_hasGeneralType;

   /**
    * Initializes a singular type of <Code>TLXNavigateAtomizeSequence</Code>.
    */
   public TLXNavigateAtomizeSequence(
      TLXQueryState tlxQueryState,
      DecoratorSequence decoratedSequence,
      int metaInfoIndex,
      String variableType) {
      // The constant 8 is this sequence's fixed code for the locking base. Other sequences in this
      // package pass their own codes.
      super(tlxQueryState, decoratedSequence, 8, metaInfoIndex, variableType);
   }

   /**
    * Returns null when there is no context node or it has no item type. Otherwise returns the
    * fnDataItemType of the context type, using m_lexical.
    */
   public ItemType getItemType() throws TLException {
      ItemType type = (m_contextNode != null) ? m_contextNode.getItemType(true) : null;
      if(type != null) type = type.fnDataItemType(getQueryState().getQueryRuntime(), m_lexical);
      return type;
   }

   /**
    * Picks the typed value and canonical form from the static targets before super.start(). It
    * also decides whether values are read atomically or atomized.
    */
   public final void start() throws TLException {
      boolean isContextElement = m_sequenceProfile.hasChildren();
      SchemaIterator targets = m_sequenceProfile.getNodes();
      int numTargets = targets.getCount();
      // At least one target is required. With assertions off, an empty iterator takes the
      // multi-target branch and leaves m_typedValue null.
      assert numTargets > 0
         : "TLXNavigateContentSequence::start(): count is 0.";

      // A single target fixes one typed value for the whole run, so computeAtomized never switches
      // it to getAnyType().
      if(numTargets == 1) {
         int dataType = targets.next().getDataType();
         m_typedValue = TypedValueFactory.typedValueFor(dataType);
         m_hasGeneralType = true;
         // An element context combines child text, so the mixed form is used whatever the data
         // type.
         if(isContextElement)
            setCanonicalForm(MixedCanonicalForm.getInstance());
         else
            setCanonicalForm(CanonicalDataFactory.getCanonicalData(dataType));
      }
      else {
         // Holds one slot per data type code, indexed directly by dataType, so every code must be
         // below DataTypes.NAMES.length. A repeated type reuses the first instance.
         m_typedValues = new TypedValue[DataTypes.NAMES.length];
         boolean isNotLexical = isContextElement;
         while(targets.hasNext()) {
            int dataType = targets.next().getDataType();
            if(m_typedValues[dataType] == null) {
               m_typedValues[dataType] = TypedValueFactory.typedValueFor(dataType);
               // The first distinct type seen becomes the initial current value.
               if(m_typedValue == null) m_typedValue = m_typedValues[dataType];
               // Any type with a non-zero canonical size rules out the pure lexical form.
               if(TLXAnalysisTools.getCanonicalSize(dataType) > 0) {
                  if(!isNotLexical) isNotLexical = true;
               }
            }
         }
         if(isNotLexical)
            setCanonicalForm(MixedCanonicalForm.getInstance());
         else
            setCanonicalForm(PureLexicalForm.getInstance());
      }

      // Only non-element contexts read atomically. forceInputMode(1) must be applied before
      // super.start().
      m_isAtomic = !isContextElement;
      if(m_isAtomic) forceInputMode(1);
      super.start();
    }

   /**
    * store - store a whole sequence from the input stream.
    * @param outputSequence the output sequence to store the data
    */

   public final void storeAll(OutputSequence outputSequence, int output)
      throws TLException {
      // Nothing is written for an empty value. When output > 0 the value is stored as text tied to
      // the context node; otherwise it is stored as a bare typed value.
      if(!m_typedValue.isEmpty()) {
         if(output > 0) {
            outputSequence.identifyNode(m_contextNode.getUniqueId());
            outputSequence.storeText(m_contextNode.m_index.getIndex(), m_typedValue, output, true);
         }
         else
            outputSequence.storeTypedValue(m_typedValue);
      }
   }

   /**
    * The items are the typed values of the nodes.
    */
   @Override
   public boolean isAtomic() {
      return true;
   }

   /**
    * get the typedValue that is stored at the current location.
    * @return the value of the current typedValue
    */

   public final TypedValue getTypedValue() throws TLException {
      // After an iterated next() the value is computed here on demand. A failed computation gives
      // an empty value, never the previous one.
      if(!m_isTypedValueSound) {
         if(m_isAtomic) {
            if(!computeAtomic())
               m_typedValue.makeEmpty();
         }
        else {
            m_valueBuffer.clear();
            if(!computeAtomized())
               m_typedValue.makeEmpty();
        }
        m_isTypedValueSound = true;
       }
      return m_typedValue;
   }

   /**
    * next - moves to the next value
    * @return true if there is a next value, false otherwise
    */

   public final boolean next() throws TLException {

      // Iterated mode defers computation to getTypedValue(); the other modes compute the value
      // now.
      if(m_isIterated) {
         m_isTypedValueSound = false;
         return super.next();
      }
      else {
         return m_isAtomic ? nextAtomic() : nextAtomize();
      }
   }

   /**
    *  end - releases the held values.
    */

   public void end() {
      super.end();
      // m_node is released after the base has ended, and the typed value too if one was created.
      m_node.release();
      if(m_typedValue != null)
         m_typedValue.release();
   }

   public void refresh() throws TLException {
      super.refresh();
      if(m_typedValue != null) {
         // Released and then emptied, so the next read starts with no value; the gathered
         // characters are cleared as well.
         m_typedValue.release();
         m_typedValue.makeEmpty();
      }
      m_valueBuffer.clear();
   }

   /**
    * Gets the next atomic string 
    * @throws TLException if an error occurs.
    * @return true if a string is found, false otherwise.
    */

   private boolean nextAtomic() throws TLException {
      // The previous value is dropped before scanning, so a false return leaves it empty.
      m_typedValue.release();
      m_typedValue.makeEmpty();

      // INVARIANT: type must only match certain sets of the child.
      // Therefore, if an error occurs due to mismatching the
      // type constraints, we can request the next token anyway.
      // We do not have to reset the iterator.
      while(super.next()) {
         // Tokens that produce no characters are skipped instead of ending the sequence.
         if(computeAtomic())
            return true;
      }
      return false;
   }

   /**
    * Gets the next atomized string 
    * @throws TLException if an error occurs.
    * @return true if a string is found, false otherwise.
    */

   private boolean nextAtomize() throws TLException {
      m_typedValue.release();
      m_typedValue.makeEmpty();
      // computeAtomized appends to the buffer, so the buffer must start empty.
      m_valueBuffer.clear();

      // Nodes that produce no characters are skipped instead of ending the sequence.
      while(super.next()) {
         if(computeAtomized())
            return true;
      }
      // At end of input this returns false with the value already emptied.
      return false;
   }

   /**
    * Joins a value split over several incomplete nodes. Example: parts "ab" (incomplete) and "cd"
    * (complete) give "abcd".
    */
   private boolean computeAtomic() throws TLException {
      Node node = this.m_contextNode;

      NodeIndex index = this.m_contextNode.getNodeIndex();
      this.m_dataModel.setNextIndex(node, index);

      // value refers either to the buffer or to node.m_value;
      // hasValue tells whether any characters were found.
      CharArrayReference value = null;
      boolean hasValue;

      // If not a terminator, then concatenate characters
      if(!node.m_isComplete) {
         this.m_valueBuffer.clear();
         this.m_valueBuffer.append(
            node.m_value); // concat first value
         // Looks ahead with m_node, assumed from the context node, so m_contextNode stays on the
         // first part.
         m_node.assume(this.m_contextNode);
         node = this.m_node;
         while(!node.m_isComplete && loadNextNode(node, true)) {
            this.m_valueBuffer.append(node.m_value);
         }
         value = m_valueBuffer;
         // An incomplete node whose parts are all empty yields no value.
         hasValue = m_valueBuffer.length() > 0;
      }
      else {
         value = node.m_value;
         // A complete node counts as a value even when its text is empty.
         hasValue = true;
      }

      // With several target types, the value for the data type of the last node read is used.
      if(m_typedValues != null) {
         m_typedValue = m_typedValues[node.m_dataType];
         if(m_typedValue == null) m_typedValue = getAnyType();
      }

      attachCanonical(m_typedValue, value);
      return hasValue;
   }

   /**
    * Concatenates the context text node with every following node that m_node loads.
    */
   private boolean computeAtomized() throws TLException {
      Node node = this.m_contextNode;
      // Only text and CDATA nodes may reach this method.
      assert(
         (node.m_nodeType == NodeTypes.TEXT)
            || (node.m_nodeType == NodeTypes.CDATA))
         : "TLXNavigateAtomizeSequence::next(): should only see text.";

      // The switch to getAnyType() is decided locally, so a later value starts again from
      // m_hasGeneralType.
      boolean hasGeneralType = m_hasGeneralType;
      if(m_typedValues != null) {
         m_typedValue = m_typedValues[node.m_dataType];
         // A data type not registered in start() falls back to getAnyType().
         if((m_typedValue == null) && m_typedValues[node.m_dataType] == null) {
            hasGeneralType = true;
            m_typedValue = getAnyType();
         }
      }

      CharArrayReference rc;
      CharArrayReference value = rc = node.m_value;
      int count = 0;
      boolean lastTag = false;
      // Each loaded node is released once its characters have been appended.
      while(loadNextNode(m_node, false)) {
         // The context value enters the buffer only when a second node exists, so a lone node is
         // attached directly from node.m_value.
         if(count == 0) {
            m_valueBuffer.append(value);
            lastTag = m_node.m_isComplete;
         }
         else if(!hasGeneralType) {
            // A second complete node after the first switches the value to getAnyType(), whether
            // or not incomplete parts lie between them. The switch holds for the rest of this
            // value.
            if(lastTag) {
               if(m_node.m_isComplete) {
                  hasGeneralType = true;
                  m_typedValue = getAnyType();
               }
            }
            else
              lastTag = m_node.m_isComplete;
         }
         m_valueBuffer.append(m_node.m_value);
         ++count;

         m_node.release();
      }

      if(count > 0)
         rc = m_valueBuffer;
      // An empty result attaches nothing and returns false.
      if(rc.length() > 0) {
         m_canonicalData.attach(m_typedValue, rc);
         return true;
      }
      return false;
   }

   /**
    * Slot 1 always holds typedValueFor(DataTypes.ANY_TYPE). A two-slot array is created only when
    * start() made no array.
    */
   private TypedValue getAnyType() {
      if(m_typedValues == null)
         m_typedValues = new TypedValue[2];
      if(m_typedValues[1] == null)
         m_typedValues[1] = TypedValueFactory.typedValueFor(DataTypes.ANY_TYPE);
      return m_typedValues[1];
   }

}
