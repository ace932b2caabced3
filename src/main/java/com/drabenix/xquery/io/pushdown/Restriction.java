package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xquery.operator.Operator;

/**
 * A predicate handed to a sequence that can evaluate it itself: its comparison and the condition
 * set it belongs to; the sequence reports whether it used an index for it.
 */
public interface Restriction {
	int getGlobalConditionSet();

	Operator getOperator();

	/** The type id the values are compared as. */
	int getDataType();

	/** Whether it is a general (existential) comparison. */
	boolean isGeneral();

	void notifyOfIndexUsage(String index, int field) throws TLException;

	void notifyOfIndexNonUsage(String index, int field, String reason) throws TLException;
}
