/*
 * Runs a two-phase commit over the transaction branches held by a branch controller, tracking the
 * lifecycle in a CurrentStatus object and notifying registered synchronizations. The constructor
 * registers one native branch. When the server is a replication publisher, it also creates a redo
 * log entry whose header status follows the prepare, commit or rollback. commit runs
 * beforeCompletion and rolls back if the transaction is marked rollback-only. Otherwise inCommit
 * prepares the redo log and the branches, commits the branches, then the redo log and caches, and
 * finally calls complete. complete releases branches, ends the resource manager transaction, runs
 * afterCompletion and clears the session's active xid, using nested finally blocks so later steps
 * still run when an earlier one throws.
 */
package com.drabenix.server.transaction;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.DisableReplicationException;
import com.drabenix.error.server.JmsmessageException;
import com.drabenix.error.server.LocalSessionException;
import com.drabenix.server.Server;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.replication.redo.io.TransactionalRedoLogEntry;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.exceptions.IllegalTransitionException;
import com.drabenix.server.transaction.exceptions.ServerShuttingDownException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.server.transaction.status.CurrentStatus;
import com.drabenix.server.transaction.tlx.TLXResourceManager;
import com.drabenix.server.transaction.tlx.TLXXAResource;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.component.TransactionComponentLog;
import com.drabenix.util.xml.QName;

import java.io.IOException;
import java.util.Iterator;

import javax.transaction.HeuristicCommitException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Implements base transaction functionality in the system. The transaction can be superseded to provide additional
 * functionality if necessary.
 */
public class TLTransaction implements TIGTransaction
{
	/** 
	 * transaction identifier associated with this transaction 
	 */
	protected final TLXid m_baseTLXid;
	/** 
	 * keep a boolean denoting whether this transaction is internal to the system or not
	 */
	private final boolean m_isInternalTransaction;
	/** 
	 * manages all the transaction branches associated with this transaction
	 */
	protected TLBranchController m_transactionBranchList;
	/** 
	 * keep track of the current status.
	 */
	protected CurrentStatus m_currentStatus;
	/** 
	 * indicates whether this transaction must be rolled back
	 */
	private boolean m_rollbackOnly;
	/** 
	 * keeps track of all the synchronization objects associated with this transaction
	 */
	protected final SynchronizationList m_synchronizationList;
	/** 
	 * tracks the start time of this object
	 */
	private final long m_startTimeI;
	
	/**
	 * Id supplied by the caller (0 from the no-argument constructor). It is written into the redo
	 * log header and, on a publisher commit, becomes the transaction manager's last committed id.
	 */
	private final long m_transactionId;
	
	/**
	 * Stays null unless the publisher role was captured at construction; it is created in the
	 * constructor or lazily by prepareTransactionRedoLog.
	 */
	private TransactionalRedoLogEntry m_redoLogEntry;
	
	/**
	 * Read once from Server.isPublisher() in the constructor, so every redo log step of this
	 * transaction follows the role at creation time.
	 */
	private boolean m_isPublisherRole;
	
	/**
	 * Construct a non-internal transaction object with transaction id 0.
	 */
	protected TLTransaction () throws SystemException {
		// Delegates with isInternal false and transaction id 0.
		this(false, 0L);
	}
	
	/** 
	 * Construct the transaction object. 
	 */
	public TLTransaction (boolean isInternal, long transactionId)
		throws SystemException
	{
	        // Checked before anything is allocated, so a shutting-down server never creates an
	        // xid, branch or redo log entry.
	        if ( Server.getInstance().isShuttingDown())
        		throw new ServerShuttingDownException();
	
		m_baseTLXid = new TLXid();
		m_isInternalTransaction = isInternal;
		m_transactionBranchList = new TLBranchController (m_baseTLXid);
		m_currentStatus = new CurrentStatus();
		m_rollbackOnly = false;
		m_synchronizationList = new SynchronizationList();
		m_startTimeI = System.currentTimeMillis();
		// The status must be active before the redo log is created, because
		// initializeRedoLogForPublisher reads getStatus() into the header as its initial status.
		m_currentStatus.transition(BaseStatus.STATUS_ACTIVE);
		
		m_transactionId = transactionId;
		m_isPublisherRole = Server.isPublisher();  
		if (m_isPublisherRole) {
		    // Passes m_startTimeI so the header's start time equals getStartTime(), unlike the
		    // lazy path, which uses the current time.
		    initializeRedoLogForPublisher(m_startTimeI);
		}
		else {
		    m_redoLogEntry = null;
		}
		
		// Adds the native branch. A failure here makes the whole constructor fail with a
		// SystemException.
		initNativeTransaction();
		
		// With the component log enabled, this reads the user session from RequestStateManager, so
		// a session must be bound to the current request.
		if (TransactionComponentLog.getInstance().isEnabled()) {
			TransactionComponentLog.getInstance().log(
					new String[]{ "::TLTransaction()-- BEGIN" + 
						"isInternal? " + m_isInternalTransaction,
						"transaction-id: " + m_transactionId,
					    "xid: "+m_baseTLXid,
					    "session-id:" + RequestStateManager.getUserSession().getSessionId(),
					    "request-id: " + RequestStateManager.getRequestId() });
		}
	}


	/**
	 * @return the transactionRedoLogEntry
	 */
	public final TransactionalRedoLogEntry getTransactionRedoLogEntry() {
	    return m_redoLogEntry;
	}
	
	/**
	 * Set up transactions on the native data storage layer during construction.
	 */
	private void initNativeTransaction() throws SystemException 
	{
		try
		{
			// The branch name is "TL_100_" followed by the database engine's server name; for a
			// server named "alpha" the name is "TL_100_alpha".
			final UnsyncStringBuffer tdbXidString = new UnsyncStringBuffer();
			tdbXidString.append("TL_100_")
                        		.append(Server.getInstance().getDatabaseEngine().getServerName());
			final Resource resource = new Resource (new TLXXAResource(), tdbXidString.toString());
			m_transactionBranchList.createAndAddTransactionBranch(
				resource);
		}
		catch (TLXAException exception)
		{
			// The TLXAException handler keeps the XA error code in the SystemException. Any other
			// TLException is wrapped with its cause only.
			final SystemException systemExceptionEx
				= new SystemException(exception.getErrorCode());
			systemExceptionEx.initCause(exception);
			throw systemExceptionEx;
		}
		catch ( TLException ex ) {
			final SystemException systemEx = new SystemException();
			systemEx.initCause(ex);
			throw systemEx;
		}
	}


	/****************************************************************************************
	 * Determine the appropriate end transaction or suspend transaction functionality to utilize
	 * based on the input flags. Note, as part of the function, the indicate resource is 
	 * passed to the underlying branches.
	 */
	private static void callAppropriateEndVariation (final TransactionBranch branch, 
		final XAResource resource, final int actionCode) 
		throws TLXAException, SystemException
	{
		// Maps the XA end flag to a branch action: TMFAIL fails the branch, TMSUSPEND suspends it,
		// and TMSUCCESS dissociates the resource. Any other flag, such as TMJOIN, raises a
		// SystemException.
		switch (actionCode)
		{
			case XAResource.TMFAIL:
				branch.fail (resource);
				break;

			case XAResource.TMSUSPEND:
				branch.suspend(resource);
				break;
				
			case XAResource.TMSUCCESS:
				branch.dissassociateResourceWithBranch(resource);
				break;

			default:
				throw new SystemException (
					"The action code [" + actionCode + 
					"] passed into the deenlist method was " +
					"not valid ");
		}
	}


	/** 
	 * Determines whether this transaction can still commit or rollback depending where in the 
	 * life cycle the algorithm is in.
	 */
	private boolean canStillCommitOrRollback ()
	{
		// True only while the status can still move to rolling back or preparing, that is, before
		// completion has started. registerSynchronization relies on this to reject late
		// registrations.
		BaseStatus statusEx = m_currentStatus.getCurrentStatus();
		return statusEx.canTransition(BaseStatus.STATUS_ROLLING_BACK) ||
			   statusEx.canTransition(BaseStatus.STATUS_PREPARING);
	}


	/** 
	 * @see com.drabenix.server.transaction.TIGTransaction
	 *      #commit
	 */
	public void commit() 
		throws RollbackException, HeuristicMixedException, 
		HeuristicRollbackException, SecurityException, 
		IllegalStateException, SystemException 
	{
		// Runs before the rollback-only check, so a synchronization that marks the transaction
		// rollback-only during beforeCompletion is seen by that check.
		m_synchronizationList.beforeCompletion();
		if(isMarkedRollbackOnly()) {
			// The caller gets a RollbackException after a successful forced rollback. If the
			// rollback itself fails, its SystemException propagates instead.
			forceToRollback();
			
			if (TransactionComponentLog.getInstance().isEnabled()) {
				TransactionComponentLog.getInstance().log(
						new String[]{ "TLTransaction::commit()-- has forced to rollbacked on mark for read only.", 
							"isInternal? " + m_isInternalTransaction,
							"transaction-id: " + m_transactionId,
						    "xid: " + m_baseTLXid,
						    "session-id:" + RequestStateManager.getUserSession().getSessionId(),
						    "request-id: " + RequestStateManager.getRequestId()});
			}
			throw new RollbackException ("The transaction [" + getXid() + "] was marked rollback only and has been rolled back.");
		}
		else {
			// With replication on, commits are serialized on the transaction manager's monitor.
			// This keeps the read and update of the last committed id in commitTransactionRedoLog
			// atomic across concurrent commits.
			if ( ReplicationImpl.getInstance().isReplicationEnabled() ) {
				synchronized ( Server.getInstance().getTransactionManager() ) {
			    	inCommit();
				}
			}
			else {
			    inCommit();
			}
		}
	}
	
	/**
	 * Prepare the child redo log with associated status of given base status.
	 * @param status
	 * @throws SystemException
	 */
	private void prepareTransactionRedoLog(final BaseStatus status) 
	    throws SystemException {
	    if (m_isPublisherRole) {
    	    // Creates the entry with the current time as start time if the constructor did not
    	    // create one.
    	    if (m_redoLogEntry == null) {
    	        initializeRedoLogForPublisher();
    	    }
    	    
    	    final TransactionLogEntryHeader header 
    	        = m_redoLogEntry.getTransactionLogEntryHeader();
    	    header.setTransactionStatus(status.getStatusCode());
    	    
    	    try {
    	        // Only the PREPARED call passes true. The earlier PREPARING call from inCommit
    	        // passes false.
    	        final boolean isCommitting = (status == BaseStatus.STATUS_PREPARED);
    	        m_redoLogEntry.prepare(isCommitting);
    	    }
    	    catch (TLException exception) {
    	        // Both TLException and IOException from the redo log become a SystemException
    	        // carrying the original as cause.
    	        SystemException systemEx = new SystemException();
    	        systemEx.initCause(exception);
    	        throw systemEx;
    	    }
    	    catch (IOException exception) {
    	        SystemException systemEx = new SystemException();
    	        systemEx.initCause(exception);
    	        throw systemEx;
    	    }
	    }
	}
	
	/**
	 * Commits the transactional redo log entry.
	 * @throws SystemException
	 */
	private void commitTransactionRedoLog() 
	    throws SystemException 
	{
	    // Expects m_redoLogEntry to be non-null; in inCommit, prepareTransactionRedoLog has
	    // already run.
	    if (m_isPublisherRole) {
    	    final TransactionLogEntryHeader header 
    	        = m_redoLogEntry.getTransactionLogEntryHeader();
    	    header.setTransactionStatus(BaseStatus.STATUS_COMMITTED.getStatusCode());
    	    header.setCommitmentTimestamp();
    	    // Chains entries by id. If the manager's last committed id is 41 and this transaction
    	    // is 42, the header records 41 and the manager then moves to 42. The manager moves
    	    // even if the redo log commit below fails.
    	    header.setLastCommittedTransactionId(getTransactionManager().getLastCommittedTransactionId());
    	    
    	    getTransactionManager().setLastCommittedTransactionId(m_transactionId);
    	    
    	    try {
    	        m_redoLogEntry.commit();
    	    }
    	    catch (TLException exception) {
    	        // A JmsmessageException is only logged as fatal, to the trace and JMS logs, and
    	        // the commit goes on. Any other TLException becomes a SystemException.
    	        if ( !(exception instanceof JmsmessageException) ) {
    	        	final SystemException systemEx = new SystemException();
        	        systemEx.initCause(exception);
    	        	
        	        throw systemEx;	
    	        }
    	        else {
    	        	TraceLogMessage.fatal(
    	        			"Failure on commit its message, the replication JMS is broken. " + 
    	        			"Last unsucceful transaction-id [" + m_transactionId + "], caused by " + exception );
    	        	JMSLogger.getInstance().logError(
	    	        	"Failure on commit its message, the replication JMS is broken. " +
	    	        	"Last unsucceful transaction-id [" + m_transactionId + "], caused by " + exception.getMessage());
    	        }
    	    }
	    }
	}
	
	/**
	 * Rolls back the transactional redo log entry.
	 * 
	 * @throws TLException
	 */
	private void rollbackTransactionRedoLog() 
	    throws TLException 
	{
	    if (m_isPublisherRole) {
    	    final TransactionLogEntryHeader header 
    	        = m_redoLogEntry.getTransactionLogEntryHeader();
    	    // Records the rolled-back status and the current last committed id, but unlike a
    	    // commit it does not advance the manager's id.
    	    header.setTransactionStatus(BaseStatus.STATUS_ROLLEDBACK.getStatusCode());
    	    header.setCommitmentTimestamp();
    	    header.setLastCommittedTransactionId(getTransactionManager().getLastCommittedTransactionId());

    	    // A TLException from here reaches rollback(), which logs it and turns it into a
    	    // SystemException when no earlier failure is held.
    	    m_redoLogEntry.rollback();
	    }
	}
	
	/**
	 * Returns the instance of TLTransactionManager.
	 */
	private static TLTransactionManager getTransactionManager() {
	    // Casts the server's manager, so a manager of any other type causes a ClassCastException.
	    return (TLTransactionManager)Server.getInstance().getTransactionManager();
	}
	
	/**
	 * Rolls back the transaction branches and completes the transaction.
	 * @throws SystemException
	 */
	private void forceToRollback() throws SystemException {
		// Rollback errors are logged and rethrown. complete always runs with the rolled-back code
		// whatever the outcome, and an exception from complete replaces the original one.
		try {
			performRollback();
		} catch(SystemException e) {
			TraceLogMessage.error(e);
			throw e;
		} finally {
			complete(BaseStatus.STATUS_ROLLEDBACK.getStatusCode());
		}
    }

	/** 
	 * @see com.drabenix.server.transaction.TIGTransaction
	 *      #complete
	 */
	public void complete(final int transactionStatusCode) throws SystemException
	{
		// TLX-transaction-complete
		try
		{
			// The order is: release branches, end the resource manager transaction, log,
			// afterCompletion, then session cleanup. Each later step sits in a finally block, so
			// it runs even if an earlier one throws, and a later exception replaces an earlier
			// one.
			endTransaction();
		}
		finally
		{
			try
			{
				// A TLXAException here is only asserted. With assertions disabled it is dropped
				// and completion continues.
				TLXResourceManager.getInstance().endTransaction(m_baseTLXid);
			}
			catch(TLXAException exception)
			{
				// This is unlikely to happen 
				assert false : exception.getMessage();
			}
			finally
			{
				if (TransactionComponentLog.getInstance().isEnabled()) {
					TransactionComponentLog.getInstance().log(
							new String[]{ "TLTransaction::complete()-- status code: " + transactionStatusCode,
								"isInternal? " + m_isInternalTransaction,
								"transaction-id: " + m_transactionId, 
							    "xid: "+m_baseTLXid,
							    "session-id:" + RequestStateManager.getUserSession().getSessionId(),
							    "request-id: " + RequestStateManager.getRequestId() });
				}

				try
				{
					// Synchronizations receive the code passed by the caller: the rolled-back code
					// from rollback paths, or the current status from inCommit.
					m_synchronizationList.afterCompletion(
						transactionStatusCode);
				}
				finally
				{
					try
					{
						// Tells the local session the transaction is complete and unbinds the xid,
						// so the session no longer refers to this transaction.
						final Session session = RequestStateManager.getUserSession();
						session.notifyLocalSessionOfComplete();
						session.setActiveXid(null);
					}
					catch(LocalSessionException exception)
					{
						// This is unlikely to happen
						assert false : exception.getMessage();
					}
				}
			}
		}
	}

	/**
	 * Ends the transaction. The function releases the transaction branches if any are
	 * associated with the transaction.
	 */
	protected final void endTransaction()
		throws SystemException
	{
		try
		{
			// Branches are discarded before the status is reset. If discarding throws, the reset
			// is skipped and the error becomes a SystemException.
			m_transactionBranchList.discardBranches();
			m_currentStatus.reset();
		}
		catch (TLXAException exception)
		{
			final SystemException systemExceptionEx
				 = new SystemException ("Unable to complete the transaction due to resource manager exceptions");
			systemExceptionEx.initCause(exception);
			throw systemExceptionEx;
		}
	}


	/** 
	 * Ends the association of the given resource with its transaction branch.
	 */
	public boolean delistResource (final XAResource resource, 
		final int actionCode)
		throws IllegalStateException, SystemException
	{
		// The branch is looked up by resource. A resource that belongs to no branch raises a
		// SystemException, not a false return.
		final TransactionBranch transactionBranchEx = 
			m_transactionBranchList.getTransactionBranch(resource);
		boolean toReturn = true;
			
		if ( transactionBranchEx != null )
		{
			try
			{
				callAppropriateEndVariation (transactionBranchEx, 
					resource, actionCode);
			} 
			catch (TLXAException exception)
			{
				// handleTLXAException marks the transaction for rollback and throws a
				// SystemException carrying the XA error code.
				handleTLXAException (exception);
				toReturn = false;
			}
		}
		else
		{
			throw new SystemException (
				"The resource that de-enlist was called " +
				"with is currently not associated with any " +
				"branch of this transaction.");
		}

		return toReturn;
	}


	/** 
	 * Enlists the given resource with the appropriate transaction branch.
	 */
	public boolean enlistResource (final XAResource resource)
		throws RollbackException, IllegalStateException, SystemException
	{
            boolean toReturn = true;

            // Enlistment is allowed only in statuses that permit it; otherwise an
            // IllegalStateException names the status. A null resource is skipped and the call
            // returns true.
            if (m_currentStatus.getCurrentStatus().canEnlistResources())
            {
                try
                {
                    if (resource != null) {
                        m_transactionBranchList.enlistResourceWithAppropriateTransactionBranch(resource);
                    }
                }
                catch (TLXAException exception)
                {
                    handleTLXAException (exception);
                    toReturn = false;
                }
            }
            else
            {
                throw new IllegalStateException (
                        "The system can not enlist any more resources because of the state it is in [" +
                                m_currentStatus.getCurrentStatus() + "]");
            }
            return toReturn;
	}

	/** 
	 * @see com.drabenix.server.transaction.TIGTransaction
	 *      #getStartTime
	 */
	public long getStartTime ()
	{
		return m_startTimeI;
	}


	/** 
	 * @see com.drabenix.server.transaction.TIGTransaction
	 *      #getStatus
	 */
	public int getStatus() 
		throws SystemException 
	{
		// The same code is stored in a new redo log header by initializeRedoLogForPublisher.
		return m_currentStatus.getCurrentStatus().getStatusCode();
	}


	/** 
	 * @see com.drabenix.server.transaction.TIGTransaction
	 *      #getXid
	 */
	public Xid getXid() 
    {
    	return m_baseTLXid;
    }

	/** 
	 * @see
	 *      com.drabenix.server.transaction.TIGTransaction#isInternalTransaction()
	 */
	public boolean isInternalTransaction()
	{
		return m_isInternalTransaction;
	}
	

	/** 
	 * Marks the transaction as rollback only and re-throws the error code of the
	 * provided exception as a system exception.
	 */
	private void handleTLXAException (final TLXAException exception)
		throws SystemException
	{
		// The branch loops call prepareTransition, then commitTransition on success. On an XA
		// failure this path calls rollbackTransition instead, moves the status to marked-rollback
		// and always throws.
		m_currentStatus.rollbackTransition();
		m_currentStatus.transition(BaseStatus.STATUS_MARKED_ROLLBACK);
		throw new SystemException (exception.getErrorCode());
	}


	/** 
	 * Rolls back the transaction and re-throws the provided exception, or treats it as a
	 * heuristic mixed outcome if any branch was heuristically committed.
	 */
	private void handleHeuristicRollbackException (
		final HeuristicRollbackException exception)
		throws HeuristicMixedException, HeuristicRollbackException, SystemException
	{
		// If any branch has already heuristically committed, the outcome is mixed. Otherwise the
		// whole transaction is rolled back, marked heuristically rolled back, and the original
		// exception is rethrown.
		if (m_transactionBranchList.anyTransactionBranchesHeuristicallyCommitted())
		{
			handleHeuristicMixedException();
		}
		else
		{
			rollback();
			m_currentStatus.transition(BaseStatus.STATUS_HEURISTICALLY_ROLLEDBACK);
			throw exception;
		}
	}


	/** 
	 * Creates a heuristic mixed exception, rolls back the transaction and throws it.
	 */
	private void handleHeuristicMixedException ()
		throws HeuristicMixedException, SystemException
	{
		// The message names this transaction's xid, so logs can relate the mixed outcome to the
		// transaction.
		final HeuristicMixedException mixedException
			= new HeuristicMixedException ("The transaction [" +
		                getXid() + "] has been " +
		                "completed with a heuristic mixed status.");
		handleHeuristicMixedException(mixedException);
	}


    /** 
	 * Rolls back the transaction and re-throws the provided exception.
	 */
	private void handleHeuristicMixedException (
		final HeuristicMixedException exception)
		throws HeuristicMixedException, SystemException
	{
		// Rolls back all branches and completes before recording the mixed status; the exception
		// is always rethrown.
		rollback();
		m_currentStatus.transition(BaseStatus.STATUS_HEURISTICALLY_MIXED);
		throw exception;
	}


	/** 
	 * Determine whether this transaction has been marked as rollback only, either
	 * directly or because one of its transaction branches is rollback only.
	 */ 
	public boolean isMarkedRollbackOnly()
	{
		// The result is cached. Once a branch reports rollback-only, the flag stays true and the
		// loop stops. For example, with three branches where the second is rollback-only, the
		// third is never asked.
		if (!m_rollbackOnly)
		{
			final Iterator iterator = m_transactionBranchList.iterator();
			while (iterator.hasNext() && !m_rollbackOnly)
			{
				m_rollbackOnly = ((TransactionBranch)iterator.next()).isBranchRollbackOnly();
			}
		}

		return m_rollbackOnly;
	}


	/** 
	 * Perform the rollback on the transaction branch provided as the argument of this method,
	 * but interpret and attempt to handle any exceptions raised with regards to atomicity issues
	 * during the rollback.
	 */
	private void performBranchRollbackAndHandleHeuristicExceptions (
		final TransactionBranch branch)
		throws TLXAException, SystemException
	{
		try
		{
			// Heuristic outcomes are recorded through reprepareTransition instead of being thrown,
			// so the loop in performRollback goes on to the remaining branches.
			branch.rollback();
		} 
		catch (HeuristicRollbackException exception)
		{
			m_currentStatus.reprepareTransition(BaseStatus.STATUS_HEURISTICALLY_ROLLEDBACK);
		} 
		catch (HeuristicCommitException exception)
		{
			m_currentStatus.reprepareTransition(BaseStatus.STATUS_HEURISTICALLY_COMMITTED);
		} 
		catch (HeuristicMixedException exception)
		{
			m_currentStatus.reprepareTransition(BaseStatus.STATUS_HEURISTICALLY_MIXED);
		}
	}


	/** 
	 * Commits all transaction branches, the second phase of the two-phase commit.
	 */
	private void performCommit ()
	    throws SystemException
	{
		if (TransactionComponentLog.getInstance().isEnabled()) {
			TransactionComponentLog.getInstance().log(
					new String[]{ "TLTransaction::commit()-- COMMITING...",
						"isInternal? " + m_isInternalTransaction,
						"transaction-id: " + m_transactionId,
					    "xid: "+m_baseTLXid,
					    "request-id: " + RequestStateManager.getRequestId() });
		}

		// COMMITTING is set before the loop, and COMMITTED is applied by commitTransition only
		// after every branch commits. An XA failure stops the loop, leaving later branches
		// uncommitted, and throws, so the success log is skipped.
		final Iterator iterator = m_transactionBranchList.iterator();
		try
		{
		    m_currentStatus.transition(BaseStatus.STATUS_COMMITTING);
			m_currentStatus.prepareTransition(BaseStatus.STATUS_COMMITTED);
			while (iterator.hasNext())
			{
				((TransactionBranch)iterator.next()).commit();
			}
			m_currentStatus.commitTransition();
		}
		catch (TLXAException exception)
		{
			handleTLXAException (exception);
		}
		if (TransactionComponentLog.getInstance().isEnabled()) {
			TransactionComponentLog.getInstance().log(
					new String[]{ "TLTransaction::commit()-- COMMITTED successfully",
						"isInternal? " + m_isInternalTransaction,
						"transaction-id: " + m_transactionId,
					    "xid: "+m_baseTLXid,
					    "request-id: " + RequestStateManager.getRequestId() });
		}
	}


	/** 
	 * Rollback the transaction branches  
	 */
	private void performRollback ()
	    throws SystemException
	{
		if (TransactionComponentLog.getInstance().isEnabled()) {
			TransactionComponentLog.getInstance().log(
					new String[]{ "TLTransaction::rollback()-- ROLLING BACK...",
						"isInternal? " + m_isInternalTransaction,
						"transaction-id: " + m_transactionId,
					    "xid: "+m_baseTLXid,
					    "session-id:" + RequestStateManager.getUserSession().getSessionId(),
					    "request-id: " + RequestStateManager.getRequestId() });
		}

		// Same pattern as performCommit, but heuristic branch outcomes are absorbed per branch.
		// Only an XA failure stops the loop and throws.
		final Iterator iterator = m_transactionBranchList.iterator();
		try
		{
		    m_currentStatus.transition(BaseStatus.STATUS_ROLLING_BACK);
			m_currentStatus.prepareTransition(BaseStatus.STATUS_ROLLEDBACK);
			while (iterator.hasNext())
			{
				performBranchRollbackAndHandleHeuristicExceptions( 
					(TransactionBranch)iterator.next());
			}
			m_currentStatus.commitTransition();
		}
		catch (TLXAException exception)
		{
			handleTLXAException (exception);
		}

		if (TransactionComponentLog.getInstance().isEnabled()) {
			TransactionComponentLog.getInstance().log(
					new String[]{ "TLTransaction::rollback()-- ROLLED BACK successfully.",
						"isInternal? " + m_isInternalTransaction,
						"transaction-id: " + m_transactionId,
					    "xid: "+m_baseTLXid,
					    "request-id: " + RequestStateManager.getRequestId() });
		}
	}


	/** 
	 * Prepare the various branches (alternatively resources) involved in this transaction.
	 * A heuristic mixed or rollback outcome on any branch rolls back the transaction.
	 */
	private void prepare ()
		throws HeuristicMixedException, HeuristicRollbackException, SystemException
	{
		if (TransactionComponentLog.getInstance().isEnabled()) {
			TransactionComponentLog.getInstance().log(
					new String[]{ "TLTransaction::prepare()-- PREPARING...",
						"isInternal? " + m_isInternalTransaction,
						"transaction-id: " + m_transactionId,
					    "xid: "+m_baseTLXid,
					    "session-id:" + RequestStateManager.getUserSession().getSessionId(),
					    "request-id: " + RequestStateManager.getRequestId() });
		}

		// PREPARING is set and PREPARED is staged before any branch is asked to prepare.
		final Iterator iterator = m_transactionBranchList.iterator();
		m_currentStatus.transition(BaseStatus.STATUS_PREPARING);
		m_currentStatus.prepareTransition(BaseStatus.STATUS_PREPARED);

		while (iterator.hasNext()) 
		{
			final TransactionBranch branch = (TransactionBranch)iterator.next();
			try
			{
				// An XA failure or a heuristic mixed or rollback outcome ends the loop with an
				// exception; the heuristic cases first roll back the whole transaction. A
				// heuristic commit is only logged, and the loop continues.
				branch.prepare();
			}
			catch (TLXAException exception)
			{
				handleTLXAException (exception);
			}
			catch (HeuristicMixedException exception)
			{
				TraceLogMessage.error(exception);
				handleHeuristicMixedException (exception);
			}
			catch (HeuristicRollbackException exception)
			{
				TraceLogMessage.error(exception);
				handleHeuristicRollbackException (exception);
			}
			catch (HeuristicCommitException exception)
			{
				TraceLogMessage.error(exception);
			}
		}
		// Reached only when every branch prepared, or reported only a heuristic commit.
		m_currentStatus.commitTransition();

		if (TransactionComponentLog.getInstance().isEnabled()) {
			TransactionComponentLog.getInstance().log(
					new String[]{ "TLTransaction::prepare()-- PREPARED successfully",
						"isInternal? " + m_isInternalTransaction,
						"transaction-id: " + m_transactionId,
					    "xid: "+m_baseTLXid,
					    "request-id: " + RequestStateManager.getRequestId() });
		}
	}


	/** 
	 * Registers a synchronization object with this transaction, wrapping it if it is
	 * not a TLSynchronization.
	 */
	public void registerSynchronization(
		final Synchronization synchronization)
		throws RollbackException, IllegalStateException, SystemException
	{
		// Checks run in order: rollback-only gives RollbackException, a finished lifecycle gives
		// IllegalStateException, and anything else is registered.
		if (!isMarkedRollbackOnly())
		{
			if (canStillCommitOrRollback())
			{
				TLSynchronization toRegister;
				if (synchronization instanceof TLSynchronization)
				{
					toRegister = (TLSynchronization) synchronization;
				} 
				else 
				{
					// Wrapping plain synchronizations keeps every list entry a TLSynchronization,
					// which the cast in has() depends on.
					toRegister = new TLSynchronizationDelegate(synchronization);
				}
				m_synchronizationList.addSynchronization (toRegister);
			}
			else
			{
				throw new IllegalStateException (
					"The current transaction is in state [" +
					m_currentStatus.getCurrentStatus() + "] which is after " +
					"a transaction has ended, so registering a synchronization " +
					"object is not possible.");
			}
		}
		else 
		{
			throw new RollbackException (
				"A synchronization can not be registered with " +
				"this transaction since it has already been rolled back " +
				"or has been markded as rollback only");
		}
	}

	/**
	 * Determines whether a registered synchronization is of the requested type; only
	 * cache population is checked.
	 */
	public boolean has(final QName requestedType) 
	{
		boolean found = false;
		// This is a reference comparison, so only the TransactionProperties.CACHE_POPULATION
		// instance itself matches. An equal QName built elsewhere, or any other type, returns
		// false.
		if(requestedType == TransactionProperties.CACHE_POPULATION) 
		{
			final Iterator iterator = m_synchronizationList.iterator();
			while(iterator.hasNext()) 
			{
				if(((TLSynchronization)iterator.next()).is(requestedType)) 
				{
					found = true;
					break;
				}
			}
		}
		return found;
	}

	/** 
	 * Resumes all transaction branches.
	 */
	public boolean resume ()
		throws SystemException, IllegalStateException, InvalidTransactionException
	{
		final Iterator iterator = m_transactionBranchList.iterator();
		try
		{
			// Stages ACTIVE, resumes every branch, then applies it. The method returns true
			// whenever it does not throw.
			m_currentStatus.prepareTransition(BaseStatus.STATUS_ACTIVE);
			while (iterator.hasNext())
			{
				((TransactionBranch)iterator.next()).resume();
			}
			m_currentStatus.commitTransition();
		}
		catch (TLXAException exception)
		{
			handleTLXAException (exception);
		}

		return true;
	}


	/** 
	 * @see com.drabenix.server.transaction.TIGTransaction
	 *      #rollback
	 */
	public void rollback() 
		throws SystemException 
	{
		// The first failure is kept. If the branch rollback failed, a later redo log error is only
		// logged. The redo log and cache steps still run, and complete always runs.
		SystemException managedSystemEx = null;
		try 
		{
			performRollback();
		}
		catch(SystemException exception) 
		{
			TraceLogMessage.error(exception);
			managedSystemEx = exception;
		}
		finally 
		{
			try 
			{
				rollbackTransactionRedoLog();
				// Skipped when the redo log rollback throws, because both calls share one try
				// block.
				CacheManager.rollback();
			} 
			catch (TLException exception)
			{
				TraceLogMessage.error(exception);
				if(managedSystemEx == null) 
				{
					managedSystemEx = new SystemException();
					managedSystemEx.initCause(exception);
				}
			}
			finally 
			{
				complete(BaseStatus.STATUS_ROLLEDBACK.getStatusCode());
			}
		}
		
		if(managedSystemEx != null) 
		{
			// Thrown after completion, so the caller sees the failure only once cleanup has run.
			throw managedSystemEx;
		}
	}

	/** 
	 * @see com.drabenix.server.transaction.TIGTransaction
	 *      #setRollbackOnly
	 */
	public void setRollbackOnly ()
		throws IllegalStateException, SystemException
	{
		// Repeated calls do nothing once the flag is set. The flag is set only after the status
		// transition succeeds, and an illegal transition becomes an IllegalStateException.
		if (!m_rollbackOnly)
		{
			try
			{
				m_currentStatus.transition(BaseStatus.STATUS_MARKED_ROLLBACK);
				m_rollbackOnly = true;
			}
			catch (IllegalTransitionException exception)
			{
				final IllegalStateException stateExcEx = 
					new IllegalStateException (
						exception.getMessage());
				stateExcEx.initCause(exception);
				throw stateExcEx;
			}
		}
	}


	/** 
	 * @see com.drabenix.server.transaction.TIGTransaction
	 *      #suspend
	 */
	public void suspend ()
		throws SystemException, IllegalStateException
	{
		final Iterator iterator = m_transactionBranchList.iterator();
		try
		{
			// Stages SUSPENDED, suspends each branch, then applies it. An XA failure marks the
			// transaction for rollback and throws.
			m_currentStatus.prepareTransition(BaseStatus.STATUS_SUSPENDED);
			while (iterator.hasNext())
			{
				((TransactionBranch)iterator.next()).suspend();
			}
			m_currentStatus.commitTransition();
		}
		catch (TLXAException exception)
		{
			handleTLXAException (exception);
		}
	}
	
	@Override
	public String toString() 
	{
		// Uses the xid's text, so log lines and exception messages identify the transaction by
		// xid.
		return getXid().toString();
	}

	/**
	 * Initializes the replication redo log with this transaction's id, using the current time as start time.
	 */
	private void initializeRedoLogForPublisher() throws SystemException {
	    // Lazy path: the start time is the moment of creation, not the transaction's start time.
	    initializeRedoLogForPublisher(System.currentTimeMillis());
	}
	
	private void initializeRedoLogForPublisher(long startTime) throws SystemException {
	    // The header starts with the current status code, this transaction's id and the given
	    // start time.
	    m_redoLogEntry = new TransactionalRedoLogEntry(
            	      new TransactionLogEntryHeader(
                	getStatus(), m_transactionId, startTime));	
	}
	
	/**
	 * Runs the two-phase commit together with the replication redo log; disables replication
	 * if preparing the redo log failed.
	 */
	private void inCommit() throws SystemException, HeuristicMixedException, HeuristicRollbackException {
	    SystemException exception = null;
	    // Replication transaction start prepare (voting).
	    prepareTransactionRedoLog(BaseStatus.STATUS_PREPARING);
		// A heuristic or XA failure while preparing branches throws out of inCommit, so
		// performCommit is never reached.
		prepare();
		 
		try {
		    // A failure to prepare the redo log as PREPARED is held, not thrown. The branches
		    // still commit in the finally block, the redo log commit is skipped, and replication
		    // is disabled afterwards.
		    prepareTransactionRedoLog(BaseStatus.STATUS_PREPARED);
		} catch (SystemException ex) {
		    exception = ex;
		} finally {
		    performCommit();
		}
	
		// Commits the replicated redo-log.
		try {
			try {
				if (exception == null) { 
				    commitTransactionRedoLog();
				}
			} finally {
				// Caches commit and completion run even if the redo log commit throws. complete
				// receives the current status, which is committed after a successful
				// performCommit.
				CacheManager.commit();
				complete(m_currentStatus.getCurrentStatus().getStatusCode());
			}
		} catch(SystemException ex) {
			TraceLogMessage.error(ex);
			throw ex;
		} catch (Throwable ex) {
			TraceLogMessage.error(ex);
			final SystemException systemEx = new SystemException();
			systemEx.initCause(ex);
			throw systemEx;
		}
	    
		// Replication is disabled only when commit and completion finished without throwing.
		if(exception != null) {
			disableReplicationAndBroadcast(exception);
		}
	}

	/**
	 * Logs a fatal message to the trace and redo logs, then disables replication. A failure to
	 * disable is only logged, so the committing caller never sees it.
	 */
	private static void disableReplicationAndBroadcast(SystemException exception) {
		TraceLogMessage.fatal("Server has to disable the replication due redo-log failed on repair. Caused by " + exception);
		RedoLogger.getInstance().logError(
				"Server has to disable the replication due redo-log failed on repair. Caused by " + exception.getMessage());
		try {
			ReplicationImpl.getInstance().disableReplication( ServerRuntime.getInstance() );
		} 
		catch (DisableReplicationException ex) {
			TraceLogMessage.error("Unable to disable the replication.", ex);
		}
	}
}
