package com.drabenix.xquery.plan;

import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Sink;

import java.util.HashMap;
import java.util.Map;

/**
 * One run of a plan: the environment its steps evaluate in and the sink they write to. A
 * redirecting step replaces the sink for the steps that follow it until its end step.
 */
public final class PlanRun {

	private final Env m_env;
	private Sink m_sink;
	private final Map<Object, Object> m_state = new HashMap<Object, Object>();

	public PlanRun(Env env, Sink sink) {
		m_env = env;
		m_sink = sink;
	}

	public Env getEnv() {
		return m_env;
	}

	public Sink getSink() {
		return m_sink;
	}

	public void setSink(Sink sink) {
		m_sink = sink;
	}

	/** What a step keeps for its end step during the run. */
	public Object getState(Object step) {
		return m_state.get(step);
	}

	public void setState(Object step, Object state) {
		m_state.put(step, state);
	}
}
