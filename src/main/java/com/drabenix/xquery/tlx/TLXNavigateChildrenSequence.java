package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * <code>
 * TLXNavigateChildrenSequence</code> is a special implementation of TLXNavigateAllSequence. <br>
 * <br>
 * 
 * <pre>
 *  &lt;Path&gt;
 *       &lt;Name&gt;
 *            TLXNavigateChildrenSequence
 *       &lt;/Name&gt;
 *       &lt;Purpose&gt;
 *            To provide any data for the nodes bound to the current query state
 *       &lt;/Purpose&gt;
 *       &lt;Preconditions&gt;
 *            &lt;NavigableParent&gt;
 *                     0 or more recursive children(0 or more of any type)
 *            &lt;/NavigableParent&gt;
 *            &lt;NavigableParent&gt;
 *                     0 or more children
 *            &lt;/NavigableParent&gt;
 *            &lt;NonNavigableParent&gt;
 *                     X
 *            &lt;/NonNavigableParent&gt;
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
 *                Name="TLXNavigateAllSequence"
 *            &lt;/PathSequence&gt;
 *       &lt;/Decorates&gt;
 *       &lt;Breakability&gt;
 *           Breakable
 *       &lt;/Breakability&gt;
 *  &lt;/Path&gt;
 * 
 * </pre>
 */
public class TLXNavigateChildrenSequence extends TLXNavigateAllSequence {

   /** true when the last call to next() found a value */
   private boolean m_hasNext;

   /** This is both a temp location and the return value */
   private TypedValue m_typedValue;

   protected static final int BYTE_BUFFER_SIZE = 4096;

   /**
    * Initializes the <Code>TLXNavigateChildrenSequence</Code>.
    */
   public TLXNavigateChildrenSequence(
      TLXQueryState tlxQueryState,
      DecoratorSequence decoratedSequence,
      int metaInfoIndex,
      int mergeStart,
      String variableType) {
      // mergeStart is passed to the base unchanged.
      super(tlxQueryState, decoratedSequence, metaInfoIndex, mergeStart, variableType);
   }

   /**
    * next - moves to the next value
    * @return true if there is a next value, false otherwise
    */

   public boolean next() throws TLException {
      // Remembered so that getTypedValue() knows whether the base has a current value.
      m_hasNext = super.next();
      return m_hasNext;
   }

   /**
    * get the typedValue that is stored at the current location.
    * @return the value of the current typedValue
    */

   public TypedValue getTypedValue() throws TLException {
      // The previously held value is released before the next one is fetched, so this sequence
      // holds at most one value at a time.
      if(m_hasNext) {
         if(m_typedValue != null) {
            m_typedValue.release();
            m_typedValue = null;
         }
         m_typedValue = super.getTypedValue();
      }
      else {
         // Past the end, an empty xs:untypedAtomic value is created once and reused on later calls.
         if(m_typedValue == null) {
            m_typedValue = TypedValueFactory.typedValueFor(DataTypes.UNTYPED_ATOMIC);
         }
         m_typedValue.makeEmpty();
      }
      return m_typedValue;
   }

   /**
    *  end - releases the held value.
    */

   public void end() {
      // The held value is released before super.end(), and nulling it keeps a later call from
      // releasing it twice.
      if(m_typedValue != null) {
         m_typedValue.release();
         m_typedValue = null;
      }
      super.end();

   }
}
