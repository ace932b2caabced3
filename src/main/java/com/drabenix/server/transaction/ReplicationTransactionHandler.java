package com.drabenix.server.transaction;

import com.drabenix.error.server.SessionException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * Replication Transaction Handler provides a wrapper for a replication transactions 
 * inside of a nested procedures.  This class extends {@link TLUserTransaction}. 
 */
public class ReplicationTransactionHandler
	extends TLUserTransaction
{
	//
	//Member Data
	//
	
	/**
	 * The session that was active before the replication session was set, one per thread, as each
	 * thread has its own transaction
	 */
	private final ThreadLocal<Session> m_currentSession = new ThreadLocal<Session>();
		
	/**
	 * Singleton 
	 */
	private static final ReplicationTransactionHandler TRANSACTION_HANDLER_INSTANCE = new ReplicationTransactionHandler();
	
	//
	//Accessors
	//
	public static ReplicationTransactionHandler getInstance()
	{
		// One shared instance holds the saved session of each thread, so each begin/commit or
		// begin/rollback pair restores its own thread's session.
		return TRANSACTION_HANDLER_INSTANCE;
	}
	
	//
	// TLUserTransaction implementation
	//
	/**
	 * Begin a transaction within a new replication session.
	 */
	public void begin()
	throws NotSupportedException, SystemException
	{
	    
		//Need to create replication session
		try
		{
			// The caller's session is saved before it is replaced, so commit or rollback can
			// restore it.
			m_currentSession.set(RequestStateManager.getInstance().getUserSession());
			// The replication session becomes the thread's session before super.begin, so the
			// transaction starts under it.
			RequestStateManager.getInstance().setSession(SessionFactory.createReplicationSession());
		}
		catch (SessionException anException)
		{
			// If creating the session fails, no transaction is begun and the thread's session is
			// left unchanged.
			SystemException sysException = new SystemException("failed to create system session at Transaction.begin");
			sysException.initCause(anException);
			throw sysException;
		}
		
        super.begin();
	}
	/**
	 * Commit the internal transaction associated with the current thread.
	 * 
	 * @throws RollbackException
	 * @throws HeuristicMixedException
	 * @throws HeuristicRollbackException
	 */
	public void commit()
	throws RollbackException, HeuristicMixedException, HeuristicRollbackException, 
			SecurityException, IllegalStateException, SystemException
	{
		// Commits while the replication session is still the current one, before it is released.
		super.commit();
		
		//Release the replication session
		try
		{
		    // The current session here is the replication session set in begin. It is flagged and
		    // released so it is not reused. The finally block restores the saved session whether
		    // or not this succeeds.
		    Session userSession = RequestStateManager.getInstance().getUserSession();
		    userSession.flagForTermination();
		    userSession.release();
		}
		catch (SessionException sessionException)
		{
		    //If it fails, attempt to rollback the contained transaction as well
		    super.rollback();
		    
			SystemException sysException = new SystemException("failed to release the system session at Transaction.commit");
			sysException.initCause(sessionException);
			throw sysException;
		}
		finally
		{
		    //Restore our session as the active one
		    RequestStateManager.getInstance().setSession(m_currentSession.get());
		}
	}
	
	/**
	 * Rollback an internal transaction assocated with this Thread.
	 */
	public void rollback() 
	throws IllegalStateException, SecurityException, SystemException
	{			
		try 
		{
		    // Release and restore run even if the rollback throws. An exception from release then
		    // replaces the rollback's exception.
		    super.rollback();
		}
		finally 
		{
		    try 
		    {
	            //Release the replication session
	            Session userSession = RequestStateManager.getInstance().getUserSession();
	            // Same release sequence as commit: flag the replication session, then release it.
	            userSession.flagForTermination();
	            userSession.release();
	        }
	        catch (SessionException anException) 
	        {
	            SystemException sysException = new SystemException("failed to release the system session at Transaction.rollback");
	            sysException.initCause(anException);
	            throw sysException;
		    }
		    finally 
		    {
		        //Restore the session to the one active at the start of this call
		        RequestStateManager.getInstance().setSession(m_currentSession.get());
		    }
		}
	}
	
	   
	/* (non-Javadoc)
	 * @see com.drabenix.server.transaction.TLUserTransaction#bindToJNDI(javax.naming.Context)
	 */
	public void bindToJNDI(Context context)	
	throws NamingException
	{
		// Not bindable through JNDI. It always throws the unchecked UnsupportedOperationException,
		// not NamingException.
		throw new UnsupportedOperationException("This operation is not supported for this type of transaction");
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.transaction.TLUserTransaction#getReference()
	 */
	public Reference getReference()	
	throws NamingException
	{
		// No JNDI reference is available for this handler.
		throw new UnsupportedOperationException("This operation is not supported for this type of transaction");
	}
	
	public int getStatus()
	throws SystemException{
		// Status comes unchanged from TLUserTransaction.
		return super.getStatus();
	}

	
	/* (non-Javadoc)
	 * @see com.drabenix.server.transaction.TLUserTransaction#setRollbackOnly()
	 */
	public void setRollbackOnly()
	throws IllegalStateException, SystemException
	{
		// Unsupported for replication transactions. To abandon one, callers must use rollback().
		throw new UnsupportedOperationException("This operation is not supported for this type of transaction");
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.transaction.TLUserTransaction#setTransactionTimeout(int)
	 */
	public void setTransactionTimeout(int seconds)	
	throws SystemException
	{
		// Timeouts cannot be set on replication transactions.
		throw new UnsupportedOperationException("This operation is not supported for this type of transaction");
	}
	
}
