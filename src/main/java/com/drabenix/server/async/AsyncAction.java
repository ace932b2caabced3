/*
 * Holds a native action pointer for a subclass: create stores what newNativeAction returns,
 * destroy frees a nonzero pointer once and resets it to 0, and execute is an empty hook for
 * subclasses to override.
 */
package com.drabenix.server.async;

import com.drabenix.error.TLException;

public abstract class AsyncAction 
{
	public long m_action = 0;
	
	public long getNativeAction()
	{
		return m_action;
	}
	
	public void execute()
	{
		return;
	}
	
	public final long create() throws TLException
	{
		m_action = newNativeAction();
		
		return m_action;
		
	}
	
	public final void destroy() throws TLException
	{
		if (m_action != 0)
		{
			deleteNativeAction(m_action);
			m_action = 0;
		}
	}
	
	protected abstract long newNativeAction() throws TLException;
	protected abstract void deleteNativeAction(long action) throws TLException;
}
