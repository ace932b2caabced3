package com.drabenix.xquery.join;

import com.drabenix.xquery.io.InputSequence;

/**
 * A sequence taking part in a join evaluated by its data source.
 */
public interface JoinRestrictable extends InputSequence {
	/** The sequence the join is evaluated on. */
	InputSequence getInputSequence();
}
