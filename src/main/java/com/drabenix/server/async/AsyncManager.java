/*
 * Runs one background thread that blocks on a native manager for the index of the next signalled
 * action, then calls that action's execute. The index is read as a position in m_actions, so add,
 * remove and removeAll change the list and the native manager together under this object's lock,
 * which run also takes while reading the list. getInstance builds the manager and starts the
 * thread on first use.
 */
package com.drabenix.server.async;

import com.drabenix.error.TLException;
import com.drabenix.error.server.RemoveAsyncActionFailException;
import com.drabenix.server.Server;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.ntask.Worker;

import java.util.ArrayList;
import java.util.List;

public class AsyncManager implements Runnable
{	
	private Thread m_thread;
	
	public long m_manager;
	public List<AsyncAction> m_actions;
	private volatile boolean bContinue = true;
	
	public static final String ASYNC_NOTIFICATION_LIBRARY_NAME = "tlasync";
	
	
	private static AsyncManager INSTANCE = null;
	
	private AsyncManager() throws TLException
	{
		m_actions = new ArrayList<AsyncAction>();
		
		{
			m_manager = AsyncManagerNative.createCAsyncManagerObjectNative();		
		}

	}
	
	/**
	 * If the native manager cannot be created, the constructor throws, INSTANCE stays null and the
	 * next call tries again.
	 */
	public static synchronized AsyncManager getInstance() throws TLException
	{
		if ( null == INSTANCE )
		{
		   INSTANCE = new AsyncManager();
		   INSTANCE.begin();
		}
		
		return INSTANCE;
	}
	
	public synchronized void add(AsyncAction action)
			throws TLException
	{
		m_actions.add(action);
		
		
		{
			AsyncManagerNative.addNative(m_manager, action.getNativeAction());	
		}

	}
	
	public synchronized void remove(AsyncAction action)
			throws TLException
	{
		if (m_actions.remove(action))
			
			{
				AsyncManagerNative.removeNative(m_manager, action.getNativeAction());
			}

		else
		{
			throw new RemoveAsyncActionFailException();
		}
	}
	
	public synchronized void removeAll()
	throws TLException
{
	m_actions.clear();
	
	
	{
		AsyncManagerNative.removeAllNative(m_manager);	
	}

}
	
	public void begin()
	{

		m_thread = new Thread(this, "asynchronous-action-manager");		
		m_thread.start();
	}

	/**
	 * Failures are logged and the loop goes on; execute runs outside the lock so a slow action
	 * does not block add or remove.
	 */
	public void run()
	{
		while(bContinue)
		{
			try 
			{
				int index;
				
				
				{
					index = AsyncManagerNative.waitNextActionNative(m_manager);
				}

				
				AsyncAction action;
				synchronized (this)
				{
				if (index < 0 || index >= m_actions.size())
				{
					// values below -100 ask for the lock of action (-index - 100) to be released
					index += 100;
					
					// For example, -103 becomes -3 and releases the action at position 3, while -1
					// becomes 99 and, like a position past the end, is skipped.
					if (index < 0){
						releaseLock(-index);
					}
						
					continue;
				}
				
				action = m_actions.get(index);
				}
				action.execute();
			}
			catch (Exception e) 
			{
				TraceLogMessage.error(e);
			}
		}
		
	}
	
	/**
	 * The flag is seen only after the current native wait returns, so join blocks until then.
	 */
	public void end()
	{
		bContinue = false;
		try 
		{
			m_thread.join();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return;
		}
		m_thread = null;		
	}


	/**
	 * The action is looked up now, under run's lock, but it is removed and destroyed later on the
	 * server's processor.
	 */
	private void releaseLock(final int actionIndex)
	{
		class ReleaseLock
				implements Worker
		{
			private AsyncAction asyncAction = m_actions.get(actionIndex);

			public void execute()
			{
				try
				{
					AsyncManager.getInstance().remove(asyncAction);
					asyncAction.destroy();
				}
				catch(Exception e)

				{
					TraceLogMessage.error(e);
				}
			}

			public java.lang.String getId()

			{
				return "AsycManager.releaseLock" + hashCode();
			}

		}

		Server.getInstance().getProcessor().execute(
			new ReleaseLock()
		);

	}

}
