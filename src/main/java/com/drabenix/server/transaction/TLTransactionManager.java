package com.drabenix.server.transaction;

import com.drabenix.error.transaction.AlterIsolationLevelInMiddleTransactionNotSupportedException;
import com.drabenix.error.transaction.TransactionAbortException;
import com.drabenix.error.transaction.TransactionIsolationLevelNotSupportedException;
import com.drabenix.error.transaction.TransactionNotFoundException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.session.Session;
import com.drabenix.server.workunit.UtilXid;
import com.drabenix.util.ByteArrayReference;
import com.drabenix.util.io.HexDecoder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

/**
 * Transaction Manager that Manages the transaction Objects and other entities important to
 * the transaction activity from a {@link Session}.
 */
public class TLTransactionManager implements TransactionManager
{
    //----
    // Class Constants and Class Data Members
    //----
    /**
     * Singleton instance of {@link TLTransactionManager}
     */
    private static final TLTransactionManager m_transactionManager;

    /**
     * Reference to {@link NoTransaction} Object
     */
    public static final Transaction NO_TRANSACTION = new NoTransaction();

    /**
     * Static initializers run in textual order, so NO_TRANSACTION is already assigned when the
     * constructor runs.
     */
    static
    {
        m_transactionManager = new TLTransactionManager();
    }

    //----
    // Instance Data Members
    //----
    /**
     * Map that holds the association between a session and an active {@link TLTransaction} object in that particular session
     */
    private final Map<Session, Transaction> m_sessionIdTransactionMap;

    /**
     * Association between {@link Xid} And {@link TLTransaction}
     */
    private final Map<Xid, Transaction>     m_transactionMap;

    /**
     * The locking object that will be used to lock while doing various activities like
     * cleaninp up session after commit, rollback
     */
    private final Object                m_lockObject;

    /**
     * The Id of the next transaction to be executed
     */
    private long                        m_nextTransactionId;

    /**
     * The last committed transaction id
     */
    private long                        m_lastCommittedTransactionId;

    //----
    // Instance Methods
    //----

    /**
     * Gives the singleton instance of {@link TLTransactionManager}
     *
     * @return
     * Singleton instance of {@link TLTransactionManager}
     */
    public static TLTransactionManager getInstance()
    {
       return m_transactionManager;
    }

    /**
     * Private constructor that is used to create one and only one instance of {@link TLTransactionManager}
     * throughout the application.
     */
    private TLTransactionManager()
    {
        // Session-bound transactions live in the first map. Transactions started through
        // beginTransaction() are keyed by Xid in the second map and are not bound to a session.
        m_sessionIdTransactionMap            = Collections.synchronizedMap(new HashMap<Session, Transaction>());
        m_transactionMap                     = Collections.synchronizedMap(new HashMap<Xid, Transaction>());
        m_lockObject                         = new Object();
        // Ids start at 1, and 0 for the last committed id means nothing has been committed yet.
        m_nextTransactionId                  = 1;
        m_lastCommittedTransactionId         = 0;
    }

    /**
     * Set the transaction isolation level for the current session
     *
     * @param transactionIsolationLevel
     *                                  Required isolation level for the session
     * @throws TransactionIsolationLevelNotSupportedException
     *                                  if the isolation level specified is not supported
     * @throws AlterIsolationLevelInMiddleTransactionNotSupportedException
     *                                  If there is an active transaction in the current session
     */
    public static void setTransactionIsolationLevel(int transactionIsolationLevel)
        throws TransactionIsolationLevelNotSupportedException, AlterIsolationLevelInMiddleTransactionNotSupportedException
    {
        Session session = RequestStateManager.getUserSession();
        session.setTransactionIsolationLevel(transactionIsolationLevel);
    }

    /**
     * Instantiates a new {@link TLTransaction} for the current session, and waits for other
     * transaction methods to employ on that object.
     *
     * @throws NotSupportedException
     *                                  If the underlying system does not support transactions.
     * @throws SystemException
     *                                  If the transaction service fails to begin the transaction.
     */
    public void begin() throws NotSupportedException, SystemException
    {
        if(isTransactionSupported())
	    performBegin(false);
        else
            throw new NotSupportedException("Begin cannot be called "
                    + "since no transaction supported for this isolation level.");
    }

    /**
     * Begins a transaction and returns the Xid in case this is an external participant
     * @return the Xid in case this is an external participant
     * @throws NotSupportedException
     *                                  If the underlying system does not support transactions.
     * @throws SystemException
     *                                  If the transaction service fails to begin the transaction.
     */
    public Xid beginTransaction() throws NotSupportedException, SystemException
    {
        Xid ret = null;

        if(isTransactionSupported())
        {
            synchronized (m_lockObject)
            {
                // The id is read and incremented under m_lockObject, so concurrent begins never
                // receive the same id.
                TIGTransaction transaction =
                        Server.getInstance().getDatabaseEngine().newTransaction(false, m_nextTransactionId++);
                // The caller must later pass this Xid to commit(Xid) or rollback(Xid); only those
                // calls remove the entry.
                ret = transaction.getXid();
                m_transactionMap.put(ret, transaction);
            }
        }
        else
            throw new NotSupportedException("Begin cannot be called "
                    + "since no transaction supported for this isolation level.");
        return ret;
    }

	/**
	 * Instantiates a new internal {@link TIGTransaction} for the current session, and waits for other
	 * transaction methods to employ on that object.
	 *
	 * @throws NotSupportedException
	 *                                  If the underlying system does not support transactions.
	 * @throws SystemException
	 *                                  If the transaction service fails to begin the transaction.
	 */
	public void beginInternal() throws NotSupportedException, SystemException
	{
		// Internal begins follow the same single-transaction-per-session rule as begin().
		performBegin(true);
	}

    /**
     * Indicates whether or not a transaction is in scope for this user session.
     *
     * @return boolean indicating whether or not a transaction is in scope for
     * this user session.
     */
    public boolean hasTransaction()
    {
        // A non-null active Xid that is not registered yields false. The session is consulted only
        // when no Xid is active.
        Xid xid = RequestStateManager.getActiveXid();
        boolean hasTransaction = m_transactionMap.containsKey(xid);

        if(xid == null)
        {
            Session session  = RequestStateManager.getUserSession();
            hasTransaction = m_sessionIdTransactionMap.containsKey(session);
        }

        return hasTransaction;
    }

    /**
     * Returns the last committed transaction id
     *
     * @return the last committed transaction id
     */
    public long getLastCommittedTransactionId()
    {
        long val;
        // Read under the lock because a plain read of a long field is not guaranteed to be atomic
        // or visible across threads.
        synchronized(m_lockObject)
        {
            val = m_lastCommittedTransactionId;
        }
        return val;
    }

    /**
     * Sets the last committed transaction id
     *
     * @param lastCommittedTransactionId the last committed transaction id
     */
    public void setLastCommittedTransactionId( long lastCommittedTransactionId)
    {
        synchronized(m_lockObject)
        {
            this.m_lastCommittedTransactionId = lastCommittedTransactionId;
        }
    }

    /**
     * Increments the transaction id by the specified amount
     *
     * @param incrBy the number of units to increment the nex transaction id by
     */
    public void setNextTransactionId( long incrBy)
    {
        synchronized(m_lockObject)
        {
            // Adds to the next id rather than replacing it, e.g. next id 7 with incrBy 3 becomes
            // 10.
            this.m_nextTransactionId += incrBy;
        }
    }

    /**
     * Private method that interfaces between {@link TLTransactionManager#begin()} and {@link TLTransactionManager#beginInternal()}
     *
     * @param isInternal
     *                                  If transaction is internal to the functioning of TigerLogic
     * @throws NotSupportedException
     *                                  If a if there is an already running transaction for the current session,
     * 									which the {@link TLTransactionManager} does not support.
     * @throws SystemException
     *                                  If the transaction service fails to begin the transaction.
     */
    private void performBegin(boolean isInternal) throws NotSupportedException, SystemException
    {
        //Grab the current session from the states set by the network handler
        Session session = getUserSession();

        // The unlocked check fails fast on an obvious nested begin. The locked re-check stops two
        // concurrent begins in one session from both creating a transaction.
        if(getTransaction(session) == NO_TRANSACTION)
        {
            synchronized(m_lockObject)
            {
                if(getTransaction(session) == NO_TRANSACTION)
                {
                    // Created and incremented under m_lockObject, so the id and the session
                    // association change together.
                    TIGTransaction transaction =
                            Server.getInstance().getDatabaseEngine().newTransaction(isInternal,
						                                                            m_nextTransactionId++);

                    //Associate the transaction with the user session
                    m_sessionIdTransactionMap.put(session, transaction);
                }
                else
                {
                    //Trying to create nested transaction
					failBeginForAttemptedNestedTransaction();
                }
            }
        }
        else
		    failBeginForAttemptedNestedTransaction();
    }

    /**
     * Constructs a read view of the active transactions
     *
     * <p>This method is not synchronized itself; callers are expected to hold the lock.</p>
     */
    private List<TransactionSummary> buildTransactionSummaryList() throws SystemException
    {
        List<TransactionSummary> transactionSummary = new ArrayList<TransactionSummary>();

        synchronized(m_sessionIdTransactionMap)
        {
            for(Map.Entry<Session, Transaction> currentEntry : m_sessionIdTransactionMap.entrySet())
            {
                // Only TLTransaction values are summarized; other Transaction types are skipped.
                if(currentEntry.getValue() instanceof TLTransaction)
                {
                    TransactionSummary currentSessionTransactionSummary =
                            new TransactionSummary((TLTransaction) currentEntry.getValue(), currentEntry.getKey());

                    transactionSummary.add(currentSessionTransactionSummary);
                }
            }
        }

        return transactionSummary;
    }

    /**
     * Commits the current transaction.
     *
     * <p>The {@link javax.transaction.TransactionManager} completes the transaction associated with the
	 * current thread. When this method completes, the thread is no longer associated with a transaction.</p>
     *
     * @throws RollbackException
     *                                  If the transaction successfully rolls back instead of committing.
     * @throws HeuristicMixedException
     *                                  If the transaction has been partially committed and partially rolled back.
     * @throws HeuristicRollbackException
     *                                  If the transaction has been heuristically rolled back.
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     * @throws IllegalStateException
     *                                  If the user attempts to commit a transaction that isn't active.
     * @throws SystemException
     *                                  If the transaction service fails in some unexpected error.
     */
    public void commit()
        throws RollbackException,
        HeuristicMixedException,
        HeuristicRollbackException,
        SecurityException,
        IllegalStateException,
		SystemException
    {
        // Resolves through getTransaction(), so an active Xid takes precedence over the session's
        // transaction. The session association is still cleared by performCommit.
        if(isTransactionSupported())
            performCommit(getTransaction(), getUserSession());
        else
            throw new SystemException("commit()- cannot be called "
                    + "since no transaction supported for this isolation level.");
    }

    /**
     * Commit a transaction given the XID
     * @param xid the Xid identifying the transaction
     * @throws RollbackException
     *                                  If the transaction successfully rolls back instead of committing.
     * @throws HeuristicMixedException
     *                                  If the transaction has been partially committed and partially rolled back.
     * @throws HeuristicRollbackException
     *                                  If the transaction has been heuristically rolled back.
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     * @throws IllegalStateException
     *                                  If the user attempts to commit a transaction that isn't active.
     * @throws SystemException
     *                                  If the transaction service fails in some unexpected error.
     */
    public void commit(Xid xid)
            throws RollbackException,
            HeuristicMixedException,
            HeuristicRollbackException,
            SecurityException,
            IllegalStateException,
            SystemException
    {
        if(isTransactionSupported())
        {
            // Never null: unknown Xids come back as NO_TRANSACTION.
            Transaction transaction = getTransaction(xid);

            // For NO_TRANSACTION the commit is skipped, but the Xid entry is still removed below.
            if(transaction != null && ! (transaction instanceof NoTransaction))
            {
                try
                {
                    transaction.commit();
                }
                catch(RollbackException rollbackException)
                {
                    throw(rollbackException);
                }
                catch(HeuristicMixedException heuristicMixedException)
                {
                    throw(heuristicMixedException);
                }
                catch(HeuristicRollbackException heuristicRollbackException)
                {
                    throw(heuristicRollbackException);
                }
                finally
                {
                    // Runs on every outcome, including SystemException and runtime exceptions, so
                    // a failed commit leaves no Xid entry behind.
                    m_transactionMap.remove(xid);
                }
            }

            // Covers the NO_TRANSACTION path. Removing an already absent key has no effect.
            m_transactionMap.remove(xid);
        }
        else
            throw new SystemException("commit()- cannot be called "
                    + "since no transaction supported for this isolation level.");
    }

    /**
     * Commits the current transaction if the transaction associated
     * with the current session is an internal transaction.
     *
     * <p>The {@link javax.transaction.TransactionManager} completes the transaction associated with the
	 * current thread. When this method completes, the thread is no longer associated with a transaction.</p>
     *
     * @throws RollbackException
     *                                  If the transaction successfully rolls back instead of committing.
     * @throws HeuristicMixedException
     *                                  If the transaction has been partially committed and partially rolled back.
     * @throws HeuristicRollbackException
     *                                  If the transaction has been heuristically rolled back.
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     * @throws IllegalStateException
     *                                  If the user attempts to commit a transaction that isn't active.
     * @throws SystemException
     *                                  If the transaction service fails in some unexpected error.
     */
    public boolean commitInternal()
        throws RollbackException,
        HeuristicMixedException,
        HeuristicRollbackException,
        SecurityException,
        IllegalStateException,
		SystemException
    {
        boolean committed = false;
        Transaction transaction = getTransaction(getUserSession());
        // The short-circuit excludes NO_TRANSACTION before the cast. Any other session transaction
        // must be a TIGTransaction.
        if(transaction != NO_TRANSACTION && ((TIGTransaction) transaction).isInternalTransaction())
        {
            // commit() resolves the current transaction again and clears the session association.
            commit();
            // Set only if commit() returned without throwing.
            committed = true;
        }

        return committed;
    }

    /**
     * Commits a transaction for the given {@link Session} of another user.
     *
     * <p>This is a convenience method meant for administrative use. The effect is the same as a
	 * user issuing the "commit" command from within that user's session.
	 *
     * @throws RollbackException
     *                                  If the transaction successfully rolls back instead of committing.
     * @throws HeuristicMixedException
     *                                  If the transaction has been partially committed and partially rolled back.
     * @throws HeuristicRollbackException
     *                                  If the transaction has been heuristically rolled back.
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     *                                  or if the calling thread doesn't have administrative privileges.
     * @throws IllegalStateException
     *                                  If the user attempts to commit a transaction that isn't active.
     * @throws SystemException
     *                                  If the transaction service fails in some unexpected error.
     */
    public void commit(Session session)
        throws RollbackException,
        HeuristicMixedException,
        HeuristicRollbackException,
        SecurityException,
        IllegalStateException,
		SystemException
    {
        // The permission check runs before the transaction is touched, so a denied caller leaves
        // the session association intact.
        TLSPermission.checkAdminPermission();
        performCommit(getTransaction(session), session);
    }

    /**
     * Indicates a nested transaction was started and as {@link TLTransactionManager}
	 * does not support nested transactions
     *
     * @throws NotSupportedException
     *                                  -- Always
     */
    private static void failBeginForAttemptedNestedTransaction() throws SystemException, NotSupportedException
    {
        //find out the current session and create the nested transaction exception message
        Session session = getUserSession();

        // Always throws. The message includes the session's string form to identify who attempted
        // the nested begin.
        StringBuilder exceptionMessage = new StringBuilder();

        exceptionMessage.append("The TL-Transaction manager does not support nested transactions.  ");
        exceptionMessage.append("A nested transaction was attempted to be startet by ");
        exceptionMessage.append(session);

        throw (new NotSupportedException(exceptionMessage.toString()));
    }

    /**
     * Obtains the status of the transaction associated with the current thread.
     *
     * <p>The possible status codes are defined in {@link javax.transaction.Status}.
     *
     * @return The transaction status.  If no transaction is associated with the current thread,
	 * this method returns the {@link javax.transaction.Status#STATUS_NO_TRANSACTION} value.
     *
     * @throws SystemException
     * 	              If the transaction service fails in an unexpected error condition.
     */
    public int getStatus() throws SystemException
    {
        // getTransaction() either returns the NO_TRANSACTION sentinel or throws SystemException
        // when there is no session, so no null check is needed.
        return getTransaction().getStatus();
    }

    /**
     * Gives the transaction associated with the current thread.
     *
     * @return The {@link javax.transaction.Transaction} object that represents the transaction associated
	 * with the current thread.
	 *
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public Transaction getTransaction() throws SystemException
    {
        Xid xid = RequestStateManager.getActiveXid();

        // A registered active Xid wins over the session's transaction. A null Xid simply misses
        // here.
        Transaction transaction = m_transactionMap.get(xid);

        if(transaction == null)
            transaction = getTransaction(getUserSession());

        return transaction;
    }

    /**
     * Return the transaction whose XID matches
     * @param xid the transaction id to look for
     * @return the transaction whose XID matches or NO_TRANSACTION
     */
    public Transaction getTransaction(Xid xid)
    {
        Transaction transaction = m_transactionMap.get(xid);

        // Callers compare against the NO_TRANSACTION sentinel instead of null.
        if (transaction == null)
            transaction = NO_TRANSACTION;

        return transaction;
    }

    /**
     * Gives the transaction associated with the provided session.
     *
     * <p>This method is used internal and does not interact with the user state.  This allows reentrant
	 * use of the transaction manager as methods may call on each other on the same thread and
	 * yet access session specific information.
     *
     * @param session The user session of interest
     * @return The {@link javax.transaction.Transaction} object that represents the transaction associated
	 * with the provided session.
     */
    public Transaction getTransaction(Session session)
    {
        Transaction transaction = m_sessionIdTransactionMap.get(session);
        if(transaction == null)
        {
            // Callers such as performBegin and suspend rely on identity comparison with
            // NO_TRANSACTION.
            transaction = NO_TRANSACTION;
        }
        return transaction;
    }

    /**
     * Return the XID of the local transaction in which the specified XID participates
     * @param xid the transaction id to look for
     * @return the XID of the local transaction in which the specified XID participates
     */
    public Xid getXidInTransaction(Xid xid)
    {
        Xid ret = null;
        TLTransaction tx = (TLTransaction) m_transactionMap.get(xid);
        // Returns null when the Xid is not registered.
        if (tx != null)
            ret = tx.getXid();
        return ret;
    }

    /**
     * Gives the Transaction id of the Transaction Associated with the Current Session
     *
     * @return
     * The Transaction identified in a {@link Xid}
     */
    public Xid getTransactionId()
    {
        Xid xid = RequestStateManager.getActiveXid();

        // An active Xid is returned as is, even if it is not registered in this manager.
        if(xid == null)
        {
            Transaction transaction = m_sessionIdTransactionMap.get(RequestStateManager.getUserSession());

            // The raw map is used here rather than the sentinel, so null means the session has no
            // transaction and the method returns null.
            if(transaction != null)
            {
                xid = ((TIGTransaction) transaction).getXid();
            }
        }

        return xid;
    }

    /**
     * Gives the Transaction id of the Transaction Associated with the provided session.
     *
     * @param session
     *                                  the session whose transaction id needs to be returned
     * @return transaction id, null if session does not have an active transaction
     */
    public Xid getTransactionId(Session session)
    {
        Xid xid                 = null;
        Transaction transaction = m_sessionIdTransactionMap.get(session);

        if(transaction != null)
        {
            xid = ((TIGTransaction) transaction).getXid();
        }

        return xid;
    }

    /**
     * Gives the user session associated with the current thread.
     *
     * @return user session
     * @throws SystemException
     * 	              if the current session is null
     */
    private static Session getUserSession() throws SystemException
    {
        Session session = RequestStateManager.getUserSession();

        // Turns a missing session into a checked SystemException so callers do not hit a
        // NullPointerException later.
        if(session == null)
			throw new SystemException("The current user attempting to perform a session operation has no session.");

        return session;
    }

    /**
     * Returns summaries of the transactions associated with sessions
     *
     * @return
     * 	List of summaries of the session transactions
     *
     * @throws SystemException if building the summaries fails
     */
    public List<TransactionSummary> listTransactions() throws SystemException
    {
        List<TransactionSummary> transactionSummary = null;

        // The snapshot is a new ArrayList built under m_lockObject; changing it does not affect
        // the manager.
        synchronized(m_lockObject)
        {
            transactionSummary = buildTransactionSummaryList();
        }

        return transactionSummary;
    }

    /**
     * Internal method used to perform the actual commit.  This is shared by several different paths
	 * through commit.
	 *
     * @param transaction the transaction instance required to perform commit
     * @param session the session identifying the transaction to commit
     *
     * @throws RollbackException either with the underlying transaction naming service or internally
     * @throws HeuristicMixedException either with the underlying transaction naming service or internally
     * @throws HeuristicRollbackException either with the underlying transaction naming service or internally
     * @throws SecurityException either with the underlying transaction naming service or internally
     * @throws IllegalStateException either with the underlying transaction naming service or internally
     * @throws SystemException if the commit fails unexpectedly
     */
    private void performCommit(Transaction transaction, Session session)
            throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException
    {
        // For NO_TRANSACTION only the association removal at the end runs.
        if(transaction != null && ! (transaction instanceof NoTransaction))
        {
            try
            {
                transaction.commit();
            }
            catch(RollbackException rollbackException)
            {
                // The association is cleared for rollback and heuristic outcomes. A
                // SystemException or runtime exception from commit() skips every removal and
                // leaves the session bound.
                removeTransactionAssociationWithSession(session);

                throw(rollbackException);
            }
            catch(HeuristicMixedException heuristicMixedException)
            {
                removeTransactionAssociationWithSession(session);

                throw(heuristicMixedException);
            }
            catch(HeuristicRollbackException heuristicRollbackException)
            {
                removeTransactionAssociationWithSession(session);

                throw(heuristicRollbackException);
            }
        }

        // Reached only after a successful commit or when there was nothing to commit.
        removeTransactionAssociationWithSession(session);
    }

    /**
     * Resumes transaction associated with the given transaction object with
     * current session.
     * @param transaction the transaction to resume.
     * @throws InvalidTransactionException
     *                                  If the given transaction is not valid
     * @throws IllegalStateException
     *                                  If the given transaction is associated with a different
     * 									user session or TLTransactionManager was not able to
	 *									associate the resumed transaction with this session.
     * @throws SystemException    If the transaction is not a TIGTransaction or the transaction
     *                            service fails in an unexpected error condition.
     */
    public void resume(Transaction transaction) throws InvalidTransactionException,
            IllegalStateException, SystemException
    {
        // Null or foreign transactions are rejected with SystemException, not
        // InvalidTransactionException.
        if(transaction == null || !(transaction instanceof TIGTransaction))
        {
            throw new SystemException("The current transaction is not of type tl "
                    + "transaction and therefore can not be resumed");
        }
        // The session is bound only when resume() reports success; otherwise the call returns
        // silently. put replaces any transaction already bound to the session.
        if(((TIGTransaction) transaction).resume())
        {
            Session session = getUserSession();
            m_sessionIdTransactionMap.put(session, transaction);
        }
    }

    /**
     * Removes the session's association with an existing transaction
     *
     * @param session
     * 	              {@link Session} that was associated with the Transaction
     */
    private void removeTransactionAssociationWithSession(Session session)
    {
        m_sessionIdTransactionMap.remove(session);
    }

    /**
     * Rolls back the current transaction using the current session.
     *
     * @throws IllegalStateException
     *                                  If the current transaction is associated with a different
     * 									user session.
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public void rollback() throws IllegalStateException, SecurityException, SystemException
    {
        if(isTransactionSupported())
        {
            try
            {
                Transaction transaction = getTransaction();

                if(transaction != null && ! (transaction instanceof NoTransaction))
                {
                    transaction.rollback();
                }
            }
            finally
            {
                // Runs even if rollback() throws, so the session is unbound on every outcome.
                removeTransactionAssociationWithSession(getUserSession());
            }
        }
        else
            throw new SystemException("rollback()- cannot be called "
                    + "since no transaction supported for this isolation level.");
    }

    /**
     * Rolls back the provided transaction
     * @param xid the transaction id to roll back
     * @throws IllegalStateException the specified XID does not represent an active transaction
     * contained in this object
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public void rollback(Xid xid) throws IllegalStateException, SecurityException, SystemException
    {
        if(isTransactionSupported())
        {
            try
            {
                Transaction transaction = getTransaction(xid);
                if(transaction != null && ! (transaction instanceof NoTransaction))
                    transaction.rollback();
            }
            finally
            {
                // The Xid entry is dropped on every outcome, including a failed rollback.
                m_transactionMap.remove(xid);
            }
        }
        else
            throw new SystemException("rollback()- cannot be called "
                    + "since no transaction supported for this isolation level.");
    }

    /**
     * Rolls back the transaction associated with the given session.
     *
     * @param session the session for which the transaction needs to be rolled back
     * @throws IllegalStateException
     *                                  If the current transaction is associated with a different
     * 									user session.
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     *                                  or if the calling thread doesn't have administrative privileges.
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public void rollback(Session session)
        throws IllegalStateException, SecurityException, SystemException
    {
        try
        {
            TLSPermission.checkAdminPermission();
            Transaction transaction = getTransaction(session);

            if(transaction != null && ! (transaction instanceof NoTransaction))
            {
                transaction.rollback();
            }
        }
        finally
        {
            removeTransactionAssociationWithSession(session);
        }
    }

    /**
     * Rolls back the current internal transaction using the current session.
     *
     * @throws IllegalStateException
     *                                  If the current transaction is associated with a different
     * 									user session.
     * @throws SecurityException
     *                                  If the calling thread does not have permission to authenticate with the enlisted resources
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public boolean rollbackInternal() throws IllegalStateException, SecurityException, SystemException
    {
        boolean rolledBack = false;

        Transaction transaction = getTransaction(getUserSession());

        if(transaction != NO_TRANSACTION && ((TIGTransaction )transaction).isInternalTransaction())
        {
            // The transaction is rolled back and the session association is removed.
            try
            {
                transaction.rollback();
            }
            finally
            {
                removeTransactionAssociationWithSession(getUserSession());
            }
            rolledBack = true;
        }

        return rolledBack;
    }


    /**
     * Sets the current transaction associated with the current object as rollback-only.
     *
     * @throws IllegalStateException
     *                                  If the current transaction cannot be marked for rollback
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public void setRollbackOnly() throws IllegalStateException, SystemException
    {
        // Forwards to whatever getTransaction() resolves, including the NO_TRANSACTION sentinel.
        getTransaction().setRollbackOnly();
    }

    /**
     * Rollback the transaction identified by given XID
     * @param xid unique XID of transaction to abort
     * @throws TransactionNotFoundException when transaction cannot be found to abort
     * @throws TransactionAbortException if transaction cannot be aborted
     */
    public void abortTransaction(byte xid[]) throws TransactionNotFoundException,
            TransactionAbortException
    {
        // A null id is reported as not found rather than as an argument error.
        if(xid != null)
            abortTransaction(new UtilXid(xid));
        else
            throw new TransactionNotFoundException();
    }

    /**
     * Rollback the transaction identified by the given globalID.
     * @param globalId the globalID of the transaction to abort.
     * @throws TransactionNotFoundException if the transaction is not found.
     * @throws TransactionAbortException if the transaction could not be aborted.
     */
    public void abortTransaction(String globalId) throws TransactionNotFoundException,
             TransactionAbortException
    {
        if(globalId != null)
        {
            // Hex text is decoded to raw bytes, two characters per byte, so 8 hex characters give
            // a 4-byte id. It then follows the same path as the byte[] overload.
            abortTransaction(unmarshalGlobalId((globalId).toCharArray()));
        }
        else
            throw new TransactionNotFoundException();
    }

    /**
     * Rolls back all transactions that match the xid.
     * @param xid the xid of the transactions to kill.
     * @throws TransactionNotFoundException if the transaction is not found.
     * @throws TransactionAbortException if the transaction could not be aborted.
     */
    private void abortTransaction(Xid xid)
        throws TransactionNotFoundException,
            TransactionAbortException
    {
        boolean found = false;

        if(xid != null)
        {
            // The lock is held across lookup and rollback, so a concurrent begin cannot change the
            // maps mid-scan.
            synchronized(m_lockObject)
            {
                // Xid-registered transactions are checked first; sessions are scanned only when
                // the Xid is absent there.
                Transaction transaction = m_transactionMap.get(xid);

                if(transaction != null)
                {
                    try
                    {
                        transaction.rollback();
                    }
                    catch (SystemException e)
                    {
                        // The SystemException is not attached as a cause; only the abort exception
                        // reaches the caller.
                        throw (new TransactionAbortException());
                    }
                    found = true;
                }
                else
                {
                    //try the sessions
                    Collection values;
                    synchronized(m_sessionIdTransactionMap)
                    {
                        values = new ArrayList<Transaction>(m_sessionIdTransactionMap.values());
                    }
                    // Does not stop at the first match: every session transaction whose Xid equals
                    // the argument is rolled back.
                    for(Iterator iter = values.iterator(); iter.hasNext();)
                    {
                        Transaction sessionTransaction = (Transaction)iter.next();

                        // Every session-bound transaction is assumed to be a TIGTransaction.
                        if(((TIGTransaction)sessionTransaction).getXid().equals(xid))
                        {
                            try
                            {
                                // Session associations are left in place; only the transaction
                                // itself is rolled back.
                                sessionTransaction.rollback();
                            }
                            catch (SystemException e)
                            {
                                throw (new TransactionAbortException());
                            }
                            found = true;
                        }
                    }
                }
            }
        }

        // Also reached for a null Xid.
        if(!found)
            throw (new TransactionNotFoundException());
    }

    /**
     * Sets the transaction timeout for all transactions currently associated with the transaction manager.
     *
     * <p>Not supported; always throws {@link UnsupportedOperationException}.
	 *
     * @param seconds
     *                               If the transaction timeout value in seconds.
     *
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public void setTransactionTimeout(int seconds)
        throws SystemException
    {
        // Throws an unchecked exception, not the declared SystemException, so callers catching
        // only SystemException will not see it.
        throw new UnsupportedOperationException("Set transaction timeout is currently not supporetd.");
    }

    /**
     * Suspends the transaction currently associated with the current thread, and returns a
	 * transaction object that holds the context of that transaction.
     *
     * @return The {@link javax.transaction.Transaction} object representing the transaction associated with
	 * the current thread.  If there are no transaction, returns a <code>null</code> reference.
	 *
     * @throws SystemException
     *                                  If the transaction service fails in an unexpected error condition.
     */
    public Transaction suspend()
        throws SystemException
    {
        Transaction transaction = getTransaction(getUserSession());

        // The JTA contract returns null, not the sentinel, when nothing is suspended.
        if(transaction == NO_TRANSACTION)
        {
            transaction = null;
        }
        else
        {
            ((TIGTransaction)transaction).suspend();
            // Unbinding lets the session begin a new transaction; resume() binds the suspended one
            // again.
            removeTransactionAssociationWithSession(getUserSession());
        }

        return transaction;
    }

    /**
     * Un-marshals the hex encoded global ID ( <code>globalId</code> ) to its raw bytes
     *
     * @param globalId
     * 	              Hex Encoded globalId
     * @return
     * 	the decoded bytes of globalId
     */
    private static byte[] unmarshalGlobalId(char globalId[])
    {
        // Checked only when assertions are enabled; the public caller rejects null before reaching
        // here.
        assert globalId != null;

        HexDecoder hexDecoder = new HexDecoder();
        hexDecoder.decode(globalId, 0, globalId.length);
        hexDecoder.end();

        // The result is a window (array, offset, length) into a possibly larger buffer, so exactly
        // getLength() bytes are copied out starting at getOffset().
        ByteArrayReference globalIdBytes = hexDecoder.getEncodedCharacters();

        byte globalIdByteArray[] = new byte[globalIdBytes.getLength()];

        System.arraycopy(globalIdBytes.getArray(),
                         globalIdBytes.getOffset(),
                         globalIdByteArray,
                         0,
                         globalIdByteArray.length);

        return globalIdByteArray;
    }

    private static boolean isTransactionSupported()
    {
       return(true);
    }
}
