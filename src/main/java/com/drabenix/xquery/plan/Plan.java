package com.drabenix.xquery.plan;

import com.drabenix.error.TLException;
import com.drabenix.xquery.plan.physical.Provider;
import com.drabenix.xquery.plan.physical.conversion.GeneralRedirect;

import java.util.ArrayList;
import java.util.List;

/**
 * A plan as an expression translates into it: its steps, run in order.
 */
public final class Plan implements ExecutionPlan {

	private final List<Provider> m_steps = new ArrayList<Provider>();

	public void add(Provider step) {
		m_steps.add(step);
	}

	/**
	 * Runs the steps. When one fails, the steps after it that end a redirection
	 * ({@link GeneralRedirect#getEnd()}) are told so before the error is passed on.
	 */
	public void run(PlanRun run) throws TLException {
		int i = 0;
		try {
			for (; i < m_steps.size(); i++)
				m_steps.get(i).run(run);
		} catch (TLException e) {
			for (int j = i + 1; j < m_steps.size(); j++)
				if (m_steps.get(j) instanceof GeneralRedirect.End)
					((GeneralRedirect.End) m_steps.get(j)).abort(run, e);
			throw e;
		}
	}
}
