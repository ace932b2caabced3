package com.drabenix.server.trigger;

import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.xquery.QueryRuntime;

/////////////////////////////////////////////////////////////////////////////
//
/**
 * A generic {@code Trigger}-object.
 */
//
/////////////////////////////////////////////////////////////////////////////
public interface Trigger
{

	/**
	 * Returns the action.
	 */
	String
		getAction();


	/**
	 * Creates the action that executes this trigger.
	 */
	Action
		newInstance(
						QueryRuntime	queryRuntime,
						Renderable		renderable
					) throws TLException;

}
