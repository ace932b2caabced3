/*
 * Supplies thread-pool settings that are read once from the JNDI property set
 * ServerConfiguration.Globals.ServerThreadPooling, falling back to built-in defaults. The
 * ProcessorContext getters report these settings. Threads are reported as non-daemon, and both log
 * callbacks discard their input.
 */
package com.drabenix.server;

import com.drabenix.util.Home;
import com.drabenix.util.ntask.ProcessorContext;

import java.util.Properties;

import javax.naming.event.EventContext;

public class ServerProcessorContext implements ProcessorContext
{
	private int m_maxPoolSize;
	private int m_minPoolSize;
	private long m_maxIdleTime;

	/*
	 * Default max and min pool sizes and max idle time (ms) if initialization
	 * from JNDI fails.
	 */
	private static final int DEFAULT_MAX_POOL_SIZE = 30;
	private static final int DEFAULT_MIN_POOL_SIZE = 5;
	private static final long DEFAULT_MAX_IDLE_MSECS = Long.MAX_VALUE;

	/**
	 * Compared ignoring case, so a maxCapacity or maxIdleTime of unlimited or Unlimited also maps
	 * to the type's maximum value.
	 */
	private static final String UNLIMITED = "UNLIMITED";

	//-------------------------------------------------------------------------------//
	// Constructor
	//-------------------------------------------------------------------------------//
	public ServerProcessorContext()
	{
		try
		{
			EventContext context = Home.getInitialContext();
			// The looked-up value is cast to Properties; a different bound type throws
			// ClassCastException, which the catch below handles like any other failure.
			Properties props = (Properties)context.lookup("ServerConfiguration.Globals.ServerThreadPooling");
			String maxSize = props.getProperty("maxCapacity");
			if (UNLIMITED.equalsIgnoreCase(maxSize))
			{
				m_maxPoolSize = Integer.MAX_VALUE;
			}
			else
			{
				m_maxPoolSize = Integer.parseInt(maxSize);
			}
			// A missing minCapacity makes parseInt throw, and control lands in the catch below.
			m_minPoolSize = Integer.parseInt(props.getProperty("minCapacity"));
			String maxIdle = props.getProperty("maxIdleTime");
			if (UNLIMITED.equalsIgnoreCase(maxIdle))
			{
				m_maxIdleTime = Long.MAX_VALUE;
			}
			else
			{
				m_maxIdleTime = Long.parseLong(maxIdle);
			}
		}
		catch (Throwable e)
		{
			// All three values are reset together, even those already parsed. With maxCapacity
			// UNLIMITED and minCapacity abc, parsing abc fails and the pool gets max 30, min 5 and
			// idle time Long.MAX_VALUE, instead of max Integer.MAX_VALUE.
			m_maxPoolSize = DEFAULT_MAX_POOL_SIZE;
			m_minPoolSize = DEFAULT_MIN_POOL_SIZE;
			m_maxIdleTime = DEFAULT_MAX_IDLE_MSECS;
		}
	}

	//-------------------------------------------------------------------------------//
	// Methods
	//-------------------------------------------------------------------------------//

	/* (non-Javadoc)
	 * @see com.drabenix.util.ntask.ProcessorContext#getMaximumPoolSize()
	 */
	public int getMaximumPoolSize()
	{
		return m_maxPoolSize;
	}
	
	public int getMinimumPoolSize()
	{
		return m_minPoolSize;
	}

	public long getMaximumIdleTime()
	{
		return m_maxIdleTime;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.ntask.ProcessorContext#isDaemon()
	 */
	public boolean isDaemon()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.util.ntask.ProcessorContext#logInfo(java.lang.Object, java.lang.String)
	 */
	public void logInfo(Object source, String msg)
	{
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.util.ntask.ProcessorContext#logException(java.lang.Exception, java.lang.String)
	 */
	public void logException(Exception e, String msg)
	{
	}
}
