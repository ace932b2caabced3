package com.drabenix.server.trigger;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.xquery.QueryRuntime;

////////////////////////////////////////////////////////////////////////////
//
/**
 * DelegatingTrigger forwards all calls to a target Trigger.
 */
//
////////////////////////////////////////////////////////////////////////////
public class
	DelegatingTrigger
	implements Trigger
{
	/**
	 * Stays null until target() is given a trigger. Until then getAction and newInstance throw
	 * NullPointerException.
	 */
	private Trigger				m_trigger;

	//
	/**
	 * Constructs a delegating trigger with no target.
	 */
	protected
		DelegatingTrigger()
	{
		this(null);
	}


	//
	/**
	 * Constructs a delegating trigger.
	 */
	protected
		DelegatingTrigger(
							final Trigger	target
						)
	{
		target(target);
	}


	/**
	 * Returns the action of the target trigger.
	 */
	@Override
	public String
		getAction()
	{
		return m_trigger.getAction();
	}


	/**
	 * Forwards unchanged, so any TLException from the target reaches the caller. Retargeting
	 * affects only calls made afterwards.
	 */
	@Override
	public Action
		newInstance(
						final QueryRuntime	runtime,
						final Renderable	renderable
					) throws TLException
	{
		return m_trigger.newInstance(runtime, renderable);
	}


	/**
	 * Returns the target trigger.
	 */
	public final Trigger
		getTrigger()
	{
		return m_trigger;
	}



	/**
	 * Sets the target trigger.
	 */
	public void
		target(
						final Trigger	trigger
				)
	{
		m_trigger = trigger;
	}

}
