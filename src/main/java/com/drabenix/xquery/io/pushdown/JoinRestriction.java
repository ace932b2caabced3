package com.drabenix.xquery.io.pushdown;

import com.drabenix.xquery.io.InputSequence;

/**
 * Fields of one sequence compared with fields of another (the master sequence).
 */
public interface JoinRestriction extends Restriction {
	InputSequence getMasterSequence();

	int getMasterConditionSet();

	int getSlaveConditionSet();

	FieldSet getLeftHandSide();

	FieldSet getRightHandSide();
}
