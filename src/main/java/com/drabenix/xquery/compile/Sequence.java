package com.drabenix.xquery.compile;

import com.drabenix.error.TLException;
import com.drabenix.xquery.plan.ExecutionPlan;
import com.drabenix.xquery.plan.physical.Provider;

/**
 * A compiled expression as the compile-time hooks see it: the result of a built-in function's
 * {@link com.drabenix.xquery.functions.Simplifier}, an argument of an {@link ArgumentList} and the
 * base of extension expressions. Every node of the engine's expression tree ({@link Expression})
 * is one.
 */
public interface Sequence {

	/** The number of items the expression statically yields, or -1 when it is not known. */
	int getCount();

	/** A deep copy of the expression. */
	Sequence copy() throws TLException;

	/**
	 * Adds the steps evaluating this expression to a plan and returns the provider of its
	 * result; input is the provider of the enclosing steps.
	 */
	Provider translate(ExecutionPlan plan, Provider input) throws TLException;

	/** As {@link #translate}, for a plan composed into an enclosing one. */
	Provider compose(ExecutionPlan plan, Provider input) throws TLException;
}
