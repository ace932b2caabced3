package com.drabenix.xquery.tlx.predicate;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.DynamicRestrictable;
import com.drabenix.xquery.io.pushdown.JoinRestriction;
import com.drabenix.xquery.io.pushdown.Restrictable;

/**
 * A <code>PredicateSet</code> is a <code>Restrictable</code> that is meant to
 * house all applicable steps and can apply simple operators (ie: greater than,
 * less than, equality operators and functions) applied to terminal schema nodes
 * without wildcards.
 */
public interface PredicateSet extends Restrictable, DynamicRestrictable {

	/**
	 * Adds a join restriction to the predicate by identifying which step should
	 * be used and appending the restriction to it.
	 * @param conditionSet the condition set to which this restriction belongs.
	 * @param leftHandSide an input sequence whose sequence profile shall be
	 * mapped to the step's field number(s).
	 * @param rightHandSide an input sequence of pre-existing steps being mapped
	 * for an INPUT join. Thus, the specified sequence contains valid step
	 * indices, not input sequence handles.
	 * @param joinRestriction the actual restriction.
	 * @throws TLException if an error occurred when attempting to add the
	 * predicate to the query.
	 */
    void restrict(int conditionSet, InputSequence leftHandSide, InputSequence
    	rightHandSide, JoinRestriction joinRestriction) throws TLException;


	/**
	 * Returns the step index corresponding to the specified field number.
	 * @param fieldNumber the applicable field number.
	 * @return the step index corresponding to the specified field number, or
	 * <code>-1</code> for no association.
	 */
	int getStepIndex(int fieldNumber);


	/**
	 * @return whether all applicable steps are for full text searches. If
	 * none were applied, it will be <code>true</code>.
	 */
	boolean isAllFullText();


	/**
	 * @return the number of fully constrained steps that have been entered into
	 * the query.
	 */
	int getStepCount();


	/**
	 * @return whether there exists only one constrained step in the query.
	 */
	boolean isSingleStep();


	/**
	 * If restrictions have been placed on any of the starting schema nodes,
	 * they shall be added as contexts when entering the query. To limit this,
	 * this method must be called to tell the predicate set all that have at
	 * least one constraint.
	 */
	void invalidateContext();

}
