package com.drabenix.xquery.join;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.pushdown.JoinRestriction;

/**
 * A sequence taking part in a join evaluated by its data source.
 */
public interface JoinRestrictable extends InputSequence {
	/** The sequence the join is evaluated on. */
	InputSequence getInputSequence();

	/** Restricts the sequence at the given step by the join condition. */
	void joinRestrict(int step, JoinRestriction restriction) throws TLException;
}
