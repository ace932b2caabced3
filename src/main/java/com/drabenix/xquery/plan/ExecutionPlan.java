package com.drabenix.xquery.plan;

import com.drabenix.xquery.plan.physical.Provider;

/**
 * A physical plan under construction: the ordered steps an expression translates into (see
 * {@link com.drabenix.xquery.compile.Sequence#translate}).
 */
public interface ExecutionPlan {

	/** Appends a step. */
	void add(Provider step);
}
