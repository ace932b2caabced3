package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.TypedValueFactory;

/**
 * <code>TLXNavigateTextSequence</code> is the lowest decorator sequence that uses
 * index navigation.  All atomic nodes in the path <Code>Sequence</Code> do result in a
 * final value sequence. <br>
 * Atomic nodes do not return data for <Code>UtilityNavigateSequences</code>.
 * For a descriptor see <Code>AbstractContentSequence
 *</code>.
 * <pre>
 *  &lt;Path&gt;
 *       &lt;Name&gt;
 *            TLXNavigateTextSequence
 *       &lt;/Name&gt;
 *       &lt;Purpose&gt;
 *            To provide text data for document order dependent  navigation based on the position index.
 *       &lt;/Purpose&gt;
 *       &lt;Preconditions&gt;
 *            &lt;NavigableParent&gt;
 *            0 or more recursive children including 0 or 1text node
 *            &lt;/NavigableParent&gt;
 *            &lt;NavigableParent&gt;
 *            0 or more children including 0 .. 1 text node
 *            &lt;/NavigableParent&gt;
 *            &lt;Non-NavigableParent&gt;
 *            ANY PATH
 *            &lt;/Non-NavigableParent&gt;
 *       &lt;/Preconditions&gt;
 *       &lt;Postconditions&gt;
 *            &lt;NavigableSelf&gt;
 *            0 or more-leaf children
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

public class TLXNavigateTextSequence extends AbstractContentSequence {
	
	   /**
	    * Initializes the <Code>TLXNavigateTextSequence</Code> for
	    * s singular type as specified.
	    */
	   public TLXNavigateTextSequence(
		      TLXQueryState tlxQueryState,
		      DecoratorSequence decoratedSequence,
		      int metaInfoIndex,
		      String variableType) {
		      // The constant 6 is this sequence's fixed code for the base constructor.
		      super(tlxQueryState, decoratedSequence, 6, metaInfoIndex, variableType);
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
			// A null output sequence is a caller error. With assertions off it fails at
			// identifyNode.
			assert (outputSequence != null)
				  :"TLXNavigateTextSequence::storeAll(): outputSequence is null.";
			 
			 // The context node is identified before its text is stored under the node's position
			 // index.
			 outputSequence.identifyNode(m_contextNode.getUniqueId());
			 // Always stored as text, even when output is 0 or less and even when the value is
			 // empty. The content sequence stores a bare typed value in that case.
			 outputSequence.storeText(m_contextNode.m_index.getIndex(),m_typedValue,output,true);
		           }

		   /**
		    * Each call returns a new xs:untypedAtomic value.
		    */
		   protected final TypedValue createTypedValue() {
		      return TypedValueFactory.typedValueFor(DataTypes.UNTYPED_ATOMIC);
		   }
		}
