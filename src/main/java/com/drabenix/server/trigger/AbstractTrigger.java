package com.drabenix.server.trigger;

/////////////////////////////////////////////////////////////////////////////
//
/**
 * A generic trigger that holds the action string it was constructed with.
 */
//
/////////////////////////////////////////////////////////////////////////////
abstract public class AbstractTrigger
	implements Trigger
{
	/**
	 * Set once by the constructor and never changed; it holds whatever was passed, including null.
	 */
	private final String				m_action;

	//
	/**
	 * Constructs a generic trigger with an action string.
	 */
	protected
		AbstractTrigger(
						final String	action
					)
	{
		m_action = action;
	}


	/**
	 * Returns the action.
	 */
	public String
		getAction()
	{
		return m_action;
	}

}
