package com.drabenix.xquery.io.pushdown;

import com.drabenix.error.TLException;
import com.drabenix.xml.types.TypedValue;

/**
 * A sequence taking predicates whose values are known only when the query runs: the predicate is
 * set up once (an id) and its value defined before each evaluation.
 */
public interface DynamicRestrictable {
	/** Sets up the predicate; its id. */
	int restrictDynamic(int conditionSet, SimpleRestriction restriction) throws TLException;

	void resetRestriction(int id) throws TLException;

	/** Defines the value of a predicate set up before. */
	void defineRestriction(int id, int reference, TypedValue value) throws TLException;
}
