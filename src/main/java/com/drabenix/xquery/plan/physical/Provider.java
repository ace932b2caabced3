package com.drabenix.xquery.plan.physical;

import com.drabenix.error.TLException;
import com.drabenix.xquery.plan.PlanRun;

/**
 * A step of a physical plan. Running a plan runs its steps in order; a step evaluates into, or
 * redirects, the output of the run.
 */
public interface Provider {

	void run(PlanRun run) throws TLException;
}
