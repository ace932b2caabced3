package com.drabenix.server.transaction;

import java.sql.Connection;
import java.sql.SQLException;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/***
 * <p>
 * Provides a dummy (non-persisting) XAResource impl.
 * </p> 
 * 
 * Controls the underlying connection object's commit behaviour and turns SQL failures into XA exceptions.
 * An exception is thrown on any failure encountered.
 */
public class NonXAResource
	implements XAResource
{
	//
	//ivars
	//
	/**
	 * Set based on the end calls, this would be useful for default heuristics, if necessary.
	 */
	private boolean m_success;
	
	/**
	 * A generic connection object which will behave in some way after each start/commit call. 
	 */
	private Connection m_connection;

	/**
	 * Whether a transaction has been started on the connection.
	 */
	private boolean m_isStarted;
	
	/**
	 * Constructs a resource without an underlying connection.
	 */
	public NonXAResource() 
	{
		// The cast selects the Connection constructor. With no connection, start, commit and
		// rollback do nothing.
		this((Connection) null);
	}
	
	/***
	 * Set members
	 * @param sourceConnection
	 */
	public NonXAResource(Connection sourceConnection)
	{
		m_connection = sourceConnection;		
		m_isStarted = false;
		m_success = false;
	}
	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#getTransactionTimeout()
	 */
	/**
	 * Timeouts not implemented
	 */
	public int getTransactionTimeout() throws XAException
	{
		// 0 is returned and setTransactionTimeout returns false, so callers can tell that timeouts
		// are never applied.
		return 0;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#setTransactionTimeout(int)
	 */
	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#isSameRM(javax.transaction.xa.XAResource)
	 */
	public boolean isSameRM(XAResource resource) throws XAException
	{
		// Any two NonXAResources count as the same resource manager, even over different
		// connections.
		return (resource instanceof NonXAResource);
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#recover(int)
	 */
	public Xid[] recover(int flag) throws XAException
	{
		/**
		 * Made it empty as we don't maintain this xares after a transaction is completed.
		 */
		return new Xid[0];
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#prepare(javax.transaction.xa.Xid)
	 */
	public int prepare(Xid xid) throws XAException
	{
		// Always votes XA_OK without doing any work; the real commit happens in commit().
		return XA_OK;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#forget(javax.transaction.xa.Xid)
	 */
	public void forget(Xid xid) throws XAException
	{
		// Only clears the started flag; no transaction state is kept to discard.
		m_isStarted = false;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#rollback(javax.transaction.xa.Xid)
	 */
	public void rollback(Xid xid) throws XAException
	{
		//if we are started (begin() called)
		if (m_isStarted)
		{
			//and have a valid connection object
			if (m_connection != null)
			{
				//reset first, then roll back the work
				m_isStarted = false;
				
				try
				{
					// The started flag was cleared first, so a failing rollback still leaves the
					// resource not started.
					m_connection.rollback();
				}
				catch (SQLException sqlException)
				{
					// The SQL vendor error code becomes the XA error code, and the SQLException is
					// kept as cause.
					final XAException xException = new XAException(sqlException.getErrorCode());
					xException.initCause(sqlException);	//Turn the SQLException into an XA Exception
					throw xException;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#end(javax.transaction.xa.Xid, int)
	 */
	public void end(Xid xid,
					int flags)
	 throws XAException
	{
		switch (flags)
		{
			case XAResource.TMSUSPEND:
			{
				// Suspending only clears the started flag and leaves m_success as it was. A later
				// commit then does nothing, and a later start turns autocommit off again.
				m_isStarted = false;
				break;
			}
			case XAResource.TMFAIL:
			{
				m_success = false;
				break;
			}
			case XAResource.TMSUCCESS:
			{
				// Only TMSUCCESS lets the next commit reach the connection.
				m_success = true;
				break;
			}
			default:
			{
				// Any other flag counts as failure.
				m_success = false;
				break;
			}
		}			
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#start(javax.transaction.xa.Xid, int)
	 */
	public void start(Xid xid, int flags) throws XAException
	{
		//if we aren't started yet
		if (!m_isStarted)
		{
			//and we have a valid connection object
			if (m_connection != null)
			{
				//set the start flag before switching off autocommit
				m_isStarted = true;
				
				try 
				{
					// With autocommit off, statements are held until commit or rollback. If this
					// throws, the started flag stays set, so a following rollback still reaches
					// the connection.
					m_connection.setAutoCommit(false);
				} 
				catch (SQLException sqlException)
				{
					final XAException xException = new XAException(sqlException.getErrorCode());
					xException.initCause(sqlException);
					
					throw xException;
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see javax.transaction.xa.XAResource#commit(javax.transaction.xa.Xid, boolean)
	 */
	public void commit(Xid anXid,
					   boolean bOnePhase)
	 throws XAException
	{
		//if we've started
		if (m_isStarted)
		{		
			//and have a valid connection object
			if (m_connection != null)
			{
				//previously succeeded
				if (m_success)
				{
					// Commits only after end(TMSUCCESS). Otherwise nothing is committed and the
					// started flag stays set. bOnePhase is ignored.
					try
					{
						//commit the work remembered
						m_connection.commit();
					}
					catch (SQLException sqlException)
					{
						final XAException xException = new XAException(sqlException.getErrorCode());
						xException.initCause(sqlException);
						
						// On failure the started flag is still set, so a later rollback still
						// calls the connection.
						throw xException;
					}
					
					//reset our started state
					m_isStarted = false;
				}
			}
		}
	}	
}
