/*
 * Lets a thread wait until a backup or restore completion arrives for a token named by key and
 * type, joined with "*" as its id. waitForNotification blocks on m_lock until notifyCompletion
 * stores the context, then the optional metadata provider set through setMetaData is
 * post-processed. Error and exception codes read -1 until a context has arrived.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.backup.metadata.MetaDataProvider;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.notification.backup.BackupNotifiedContext;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

/**
 * Backup/Restore Status notifications
 */
public class BackupRestoreNotification
{
	private String m_tokenKey;
	private String m_tokenType;
	/**
	 * Milliseconds to wait; zero or negative waits with no timeout, and the two-argument
	 * constructor uses -1.
	 */
	private long m_waitTime;
	private final Object m_lock;
	private BackupNotifiedContext m_notifiedContext;
	protected MetaDataProvider m_metaDataProvider;

	public BackupRestoreNotification(String tokenKey, String tokenType, long waitTime)
	{
		m_tokenKey = tokenKey;
		m_tokenType = tokenType;
		m_waitTime = waitTime;
		m_lock = new Object();
		m_metaDataProvider = null;
		m_notifiedContext = null;
	}

	public BackupRestoreNotification(String tokenKey, String tokenType)
	{
		this(tokenKey, tokenType, -1);
	}

	public void setMetaData(MetaDataProvider metaDataProvider)
	{
		m_metaDataProvider = metaDataProvider;
	}

	private void postProcess(QueryRuntime runtime)
	{
		if (m_metaDataProvider != null)
		{
			try
			{
				m_metaDataProvider.postProcess(runtime);
			}
			catch (TLException e)
			{
				// Post-processing failures are logged and never reach the notifier.
				TraceLogMessage.error("Exception caught in post process notification " + e.getMessage(), e);
			}
		}
	}

	public String getKey()
	{
		return m_tokenKey;
	}

	public String getType()
	{
		return m_tokenType;
	}

	public String getId()
	{
		// Same shape as getNotificationId, so a token with key "nightly" and type "S" matches a
		// context for tape set "nightly" and operation "S".
		return m_tokenKey + "*" + m_tokenType;
	}

	public void setKey(String tokenKey)
	{
		m_tokenKey = tokenKey;
	}

	public void setType(String tokenType)
	{
		m_tokenType = tokenType;
	}

	public void waitForNotification()
	{
		try
		{
			synchronized (m_lock)
			{
				// a negative wait time means waiting without a timeout
				long deadline = System.currentTimeMillis() + m_waitTime;
				// The loop re-checks the context after every wake-up, so a spurious wake-up does
				// not end the wait early.
				while (m_notifiedContext == null)
				{
					// With a timeout of 5000 and 1200 ms gone, it waits 3800 more; without a
					// timeout it passes 0, which waits until notified.
					long remaining = m_waitTime <= 0 ? 0 : deadline - System.currentTimeMillis();
					if (m_waitTime > 0 && remaining <= 0)
					{
						break;
					}
					m_lock.wait(remaining);
				}
			}
		}
		catch (InterruptedException e)
		{
			// interrupted: stop waiting
			Thread.currentThread().interrupt();
		}
	}

	public synchronized void notifyCompletion(BackupNotifiedContext notifiedContext)
	{
		synchronized (m_lock)
		{
			m_notifiedContext = notifiedContext;
			// Wakes only one waiting thread.
			m_lock.notify();

			// Runs while m_lock is still held, so the waiter cannot return from wait until
			// post-processing has finished.
			postProcess(ServerRuntime.getInstance());
		}
	}

	public int getErrorCode()
	{
		// Stays -1 until a notification has arrived.
		int ret = -1;
		if (m_notifiedContext != null)
		{
			ret = m_notifiedContext.getErrorCode();
		}
		return ret;
	}

	public int getExceptionCode()
	{
		int ret = -1;
		if (m_notifiedContext != null)
		{
			ret = m_notifiedContext.getExceptionCode();
		}
		return ret;
	}

	public static String getNotificationId(BackupNotifiedContext notifiedContext) throws Exception
	{
		return notifiedContext.getTapeSetName() + "*" + notifiedContext.getNotifyOperation();
	}
}
