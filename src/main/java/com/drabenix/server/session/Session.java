package com.drabenix.server.session;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ActiveSessionListClosedException;
import com.drabenix.error.server.ActiveSessionListFullException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.LocalSessionException;
import com.drabenix.error.server.ServerShuttingDownException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.server.UnsucessfullyClosingAssociatedPreparedQueryStatementsOnSessionTerminationWarning;
import com.drabenix.error.server.UserException;
import com.drabenix.error.transaction.AlterIsolationLevelInMiddleTransactionNotSupportedException;
import com.drabenix.error.transaction.TransactionIsolationLevelNotSupportedException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.server.transaction.TLTransaction;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.xaparticipant.XA2PCParticipantHandler;
import com.drabenix.server.user.User;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.Home;
import com.drabenix.util.nlog.component.SessionComponentLog;
import com.drabenix.xml.types.XSDateTime;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.Credentials;
import com.drabenix.xquery.streaming.protocol.http.CookieManager;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Random;

import javax.security.auth.login.LoginContext;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A server-side session. It tracks the threads that currently hold it, the local sessions
 * registered under their identifiers, and a short history of query executions. It also holds a
 * per-session secret, credentials and a cookie manager, each created on first use. Termination
 * runs only once no thread holds the session.
 */
public class Session {
	
	private static int counter = 0;
	private static final Random RANDOMIZER = new Random();
	private static final SecureRandom SECRET_RANDOM = new SecureRandom();
	
	/**
	 * No transaction context.
	 */
	public final static int TRANSACTION_NONE = 0;
	
	/**
	 * Server Programmer Interface (SPI) transaction context.
	 */
	public final static int TRANSACTION_SPI = 1;
	
	/**
	 * CCI transaction context.
	 */
	public final static int TRANSACTION_CCI = 2;
	
	//Number Of Checks To perform before deeming a session unavailable to the session pool.
	public final static int NUMBER_OF_ALLOWED_SESSION_CHECKS = 100;

	private SessionState m_currentState; // The session's current state.
	private SessionId m_sessionId; // Unique id for the session
	private Xid m_activeTransactionXid = null; // Current Distributed Transaction

	private ExternalEntryId m_overriddenDefaultDatabase; // The overridden
															// DefaultDatabase
															// for the session.
	private final Map<Object, LocalSession> m_registeredLocalSessions; // Collection
																		// of
																		// all
																		// opened
																		// local
																		// sessions.
	private long m_timeOfLastCompleteRelease; // Last time all local sessions
												// were released for this
												// session. Set to
												// System.currentTimeMillis()
												// until the first time the
												// resource is released.

	private final LinkedList<Thread> m_threadsCurrentlyAcquiringThisSession; // Threads
																				// currently
																				// operating
																				// upon
																				// this
																				// session.
	private boolean m_isFlaggedForTermination; // Indicates whether or not a
												// session will be terminated
												// on release.
	private boolean m_rollbackOnTermination = true; // Rollback choice used when
													// a flagged session is
													// terminated on release.
	private boolean m_isTerminated;
	private InheritableThreadLocal<LocalSession> m_localSessionData;
	private final XSDateTime m_startTime; // time the session was started
	private final XSDateTime m_lastActivityTime;

	private boolean m_autoCommit;
	private boolean m_autoRollback;

	private int m_transactionContext; // session commit level
	
	private int m_transactionIsolationLevel;	//Transaction Isolation
	private int m_readLockLevel;
	private boolean m_transactionLevel;		//Whether or not user is in transaction (execute start transaction)
	private XAResource m_remoteDistributedXAResource = null;
	protected LoginContext m_logInContext;
	private List<CharArrayReference> m_preparedStatementIds;

	private boolean m_begin;
	
	// *************************************************************************
	// **************************** Query History *****************************
	// *************************************************************************
	private int m_historicQueryCount; // how many queries prior to the current
										// one to keep
	private byte[] m_secret;
	private String m_scope;
	private QueryExecution m_head;
	private QueryExecution m_tail;
	private int m_queryCount;
	private Credentials m_credentials;
	private CookieManager m_cookieManager;
	
	private String m_identityStoreUser;

    private static final int HISTORIC_QUERY_COUNT = 4;
	private static final String SERVER_CONFIG_HISTORIC_QUERY_COUNT =
		"ServerConfiguration.Globals.Session.historicQueryCount";

	/**
	 * Creates a session with a fresh internal id and default settings.
	 */
	protected Session() {
		// Initial the session start time to System.currentTimeMillis()
		m_timeOfLastCompleteRelease = System.currentTimeMillis();
		// This draws a fresh id from the shared counter, even when a subclass constructor replaces
		// it right after.
		m_sessionId = new SessionId(getNextInternalSessionId());
		m_isFlaggedForTermination = false;
		m_registeredLocalSessions = new HashMap<Object, LocalSession>();
		m_threadsCurrentlyAcquiringThisSession = new LinkedList<Thread>();
		m_isTerminated = false;
		m_localSessionData = new InheritableThreadLocal<LocalSession>();
		m_startTime = new XSDateTime();
		m_lastActivityTime = new XSDateTime();
		initSessionStartTimeAtCreation();
		setLastActivityTime();

		// Initial the isolation level to TRANSACTION_READ_COMMITTED
		m_autoCommit = true;
		m_autoRollback = false;
		m_transactionIsolationLevel = 2;
        setReadLockLevel();
        
        m_transactionLevel = false;

		m_logInContext = null;

		m_begin = false;

		// The history limit is read once per session, so a configuration change only affects
		// sessions created afterwards.
		m_historicQueryCount = getHistoricQueryCount();

		m_identityStoreUser = null;
	}

	/**
	 * Session Constructor.
	 * 
	 * @param internalId
	 *            The internal session id.
	 */
	public Session(long internalId) {
		// The no-args constructor still advances the shared counter, even though its id is
		// discarded here.
		this(); // call the no args constructor
		// Create the sessionId
		m_sessionId = new SessionId(internalId);
	}

	/**
	 * Protected constructor for a DatabaseSession.
	 * 
	 * @param state
	 *            The state to create the session in.
	 * @throws SessionException
	 * @throws ActiveSessionListFullException
	 */
	protected Session(SessionState state) throws SessionException {
		// The session joins the state's active list before the shutdown check. If the server is
		// shutting down, the session leaves that list again before the exception is thrown.
		this(); // call the no args constructor
		// enter the proper state for the session
		changeState(state);

		if (Server.getInstance().isShuttingDown()) {
			m_currentState.getActiveSessionList().remove(this);
			throw new ServerShuttingDownException();
		}
		// The creating thread holds the session once construction succeeds, and must balance this
		// with release().
		acquire();

		if (SessionComponentLog.getInstance().isEnabled()) {
			SessionComponentLog.getInstance().log(
					new String[] {
							"::Session()-- sessionId: " + m_sessionId,
							"auto-commit/auto-rollback: " + m_autoCommit
									+ "/" + m_autoRollback,
							"transaction-iso: " + m_transactionIsolationLevel,
	    					"session-state: " + m_currentState.getSessionStateType(),
	    					"request-id: " + RequestStateManager.getRequestId()});
		}
	}

	/**
	 * Add a query to this session's list of query histories.
	 * 
	 * @param queryExecution
	 *            The query execution summary to add.
	 */
	public final synchronized void add(QueryExecution queryExecution) {
		// The list is newest-first, with m_head being the most recent. An empty list simply takes
		// the entry as both head and tail.
		if (m_head == null) { // no query executions have been added
			m_head = queryExecution;
			m_tail = queryExecution;
		} else if (m_queryCount > m_historicQueryCount) { // only keep n
															// historic
															// queries
			// start at the head of the list
			QueryExecution current = m_head;

			// Active executions at the front are never trimmed, however many there are, so the
			// history can grow past the limit while they run.
			while (current != null && current.isActive()) {
				// Keep active queries around regardless of buffer count.
				// Nulls means no more histories were kept. This scenario can
				// occur if many active queries came before any of them
				// completed.
				current = current.m_next;
			}

			// Walk past up to m_historicQueryCount further entries; everything from current onward
			// is cut off. With a limit of 4 and no active entries, the fifth entry is cut and the
			// new head is prepended, leaving five in all: the new one plus four earlier ones.
			int i = 0;
			for (; current != null && i < m_historicQueryCount; i++) {
				// Skip past the completed histories that are kept.
				current = current.m_next;
			}

			// A null here means the list was not longer than the kept window, so nothing is cut.
			if (current != null) {
				// Get rid of the links from both the forward and backward sides
				m_tail = current.m_previous;
				// The cut entry loses its back link and is released. Entries after it stay linked
				// to it but no longer to the list.
				m_tail.m_next = null;
				current.m_previous = null;
				current.release();
			}

			// link the new query execution with the history doubly
			// linked list
			m_head.m_previous = queryExecution;
			queryExecution.m_next = m_head;

			// link the head of the list to the new entry
			m_head = queryExecution;
		} else {
			// perform a normal update of the history linked list
			// link the new query execution with the history doubly
			// linked list
			queryExecution.m_next = m_head;
			m_head.m_previous = queryExecution;

			// link the head of the list to the new entry
			m_head = queryExecution;
		}

		// m_queryCount only ever grows, so once it passes the limit every later add runs the
		// trimming branch.
		m_queryCount++;
	}

	/**
	 * @return an Iterator of the query executions (in order from most recent
	 *         to least recent).
	 */
	public final Iterator<QueryExecution> queries() {
		// The iterator follows the live links without copying them and without taking this
		// session's lock. remove() is a no-op.
		return new Iterator<QueryExecution>() {
			private QueryExecution m_queryExecution = null;

			public final boolean hasNext() {
				// Before the first next() the iterator has no position, so hasNext depends only on
				// whether a head exists.
				return m_queryExecution != null ? m_queryExecution.m_next != null
						: m_head != null;
			}

			public final QueryExecution next() {
				if (m_queryExecution == null && m_head != null) {
					m_queryExecution = m_head;
				} else if (m_queryExecution != null
						&& m_queryExecution.m_next != null) {
					m_queryExecution = m_queryExecution.m_next;
				} else {
					throw new NoSuchElementException();
				}

				return m_queryExecution;
			}

			public final void remove() {
				// not allowed
			}
		};
	}

	/**
	 * This method should be called by local session obtainers to indicate that
	 * this session is now in use.
	 * 
	 * <br>
	 * A call to acquire()/release() must be balanced.
	 * 
	 * @throws SessionException
	 * @see #release()
	 */
	protected synchronized void acquire() throws SessionException {

		// Check for license expiration on acquire.
		Server.getInstance().getDatabaseEngine().checkRemainingLicenseTime();

		// One entry is added per call, and the same thread may appear more than once. Each
		// release() removes a single occurrence, so nested acquire/release pairs from one thread
		// are counted correctly.
		m_threadsCurrentlyAcquiringThisSession.add(Thread.currentThread());

		// Every registered local session is told about each acquire, not only the first.
		notifyLocalSessionsOfAcquire();
	}

	/**
	 * Change the state out from underneath the session. This could be happening
	 * due to operation of a command that leads to a change in the underlying
	 * session.
	 * 
	 * @param state
	 *            the new state.
	 * @throws ActiveSessionListClosedException
	 * @throws ActiveSessionListFullException
	 */
	protected void changeState(SessionState state)
			throws ActiveSessionListFullException,
			ActiveSessionListClosedException {

		// Indicate that the state is being left.
		if (m_currentState != null) {
			// The session leaves the old state's list before joining the new one, so it is never
			// on two lists at once.
			m_currentState.getActiveSessionList().remove(this);
		}

		// The new state is assigned before add(). If add() throws, the session is on neither list
		// but m_currentState already refers to the new state.
		m_currentState = state;
		m_currentState.getActiveSessionList().add(this);
	}


	/**
	 * Make the server think we're working on the system itself.
	 */
	public void enterSystemMode() {
		m_currentState.enterSystemMode();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		// Identity is the internal id alone, so two Session objects built with the same id compare
		// equal.
		return (obj instanceof Session && ((Session) obj).m_sessionId.getInternalId() == m_sessionId
				.getInternalId());
	}

	/**
	 * Will terminate later after released. It will be released when there are
	 * no local sessions associated with it.
	 */
	public synchronized void flagForTermination() throws SessionException {
		// While any thread still holds the session, termination is deferred to the last release().
		flagForTermination(true);
	}

	/**
	 * This is the same set of functionality as the regular flagForTermination()
	 * with a boolean that specifies whether to roll back or not.
	 * 
	 * @param rollback
	 *            Specifies whether leftover transactional resources should be
	 *            rolled back.
	 * @throws SessionException
	 */
	public synchronized void flagForTermination(boolean rollback)
			throws SessionException {
		m_isFlaggedForTermination = true;
		m_rollbackOnTermination = rollback;
		// If there are no local sessions acquiring
		// this session, terminate now
		if (isCompletelyReleased()) {
			terminate(rollback);
		}
	}

	/**
	 * Add the name of the prepared-statement owned by this session.
	 * 
	 * @param id
	 *            The prepared statement name (id).
	 */
	public void addPreparedStatementId(CharArrayReference id) {
		if (m_preparedStatementIds == null) {
			m_preparedStatementIds = new ArrayList<CharArrayReference>();
		}
		m_preparedStatementIds.add(id);
	}

	/**
	 * Return a reference to the active list this session resides on.
	 * 
	 * @return the Active List this session lies on.
	 */
	public ActiveSessionList getActiveSessionList() {
		return m_currentState.getActiveSessionList();
	}

	/**
	 * Get the Xid or transaction id of the active distributed transaction. This
	 * will be null when the session is not operating in a distributed
	 * transaction.
	 * 
	 * @return The Xid of the active transaction for the session.
	 */
	public Xid getActiveXid() {
		return m_activeTransactionXid;
	}

	/**
	 * Retrieve the Local Session Data that is set during the find/acquire
	 * operation.
	 * 
	 * @return Local Session Data
	 */
	public LocalSession getCurrentLocalSession() {
		return m_localSessionData.get();
	}

	/**
	 * Get the session's default database and cache it,
	 * so the lookup is quicker the next time.
	 * 
	 * @return The session's default database or null if there isn't one.
	 */
	public ExternalEntryId getDefaultDatabase() throws UserException,
			EntryIdException {

		// Only a real database id is cached. While the state has none, or only NO_ID, the lookup
		// repeats on every call and null is returned.
		if (m_overriddenDefaultDatabase == null) {

			InternalEntryId internalDatabaseEntyId = m_currentState
					.getDefaultDatabase();

			if (internalDatabaseEntyId != null
					&& !Id.NO_ID.equals(internalDatabaseEntyId.getDatabaseId())) {
				m_overriddenDefaultDatabase = new ExternalEntryId(
						internalDatabaseEntyId);
			}
		}
		// Once cached, the value is returned without consulting the state again until
		// overrideDefaultDatabase replaces it.
		return m_overriddenDefaultDatabase;
	}

	/**
	 * @return the number of milliseconds that this session was idle.
	 */
	public long getIdleTime() {
		// While any thread holds the session, idle time is 0. Before the first release it is
		// measured from construction.
		return (isCurrentlyAcquired()) ? 0 : System.currentTimeMillis()
				- m_timeOfLastCompleteRelease;
	}

	/**
	 * @return the last time any activity took place for this session.
	 */
	public final XSDateTime getLastActivityTime() {
		return m_lastActivityTime;
	}

	/**
	 * Get a LocalSession that is registered with this session.
	 * 
	 * @param identifier
	 *            The identifier of the LocalSession
	 * @return The LocalSession that corresponds to the given identifier.
	 */
	public LocalSession getLocalSessionById(Object identifier) {
		return m_registeredLocalSessions.get(identifier);
	}

	/**
	 * Find out if <code>this</code> session has a LocalSession that has
	 * the same identifier as <code>identifier</code>.
	 * 
	 * @param identifier
	 *            The identifier of the LocalSession, or the LocalSession
	 *            identifier.
	 * @return true if <code>this</code> session has a LocalSession with
	 *         <code>identifier</code> as its identifier; false otherwise.
	 */
	public boolean hasLocalSession(Object identifier) {
		return m_registeredLocalSessions.containsKey(identifier);
	}

	/**
	 * @return the session id associate with this session.
	 */
	public SessionId getSessionId() {
		return m_sessionId;
	}

	/**
	 * @return the state of the session.
	 */
	public SessionStateType getSessionState() {
		return m_currentState.getSessionStateType();
	}

	/**
	 * Get the nested count for how many times a session has been logically
	 * nested using enterSystemMode().
	 * 
	 * @return The number of times the session was nested.
	 */
	public int getSystemSessionNestCount() {
		// This requires the current state to be an AbstractSessionState; any other state type
		// throws ClassCastException.
		return ((AbstractSessionState) m_currentState).getModeCounter();
	}

	/**
	 * Get the start time of this session
	 * 
	 * @return the start time (just after the session was created)
	 */
	public final XSDateTime getStartTime() {
		return m_startTime;
	}

	/**
	 * @return The User that owns the session.
	 */
	public User getUser() {
		return m_currentState.getUser();
	}

	/**
	 * This method does not compute the default database.
	 * 
	 * @return <tt>true</tt> is this session has a default database,
	 *         <tt>false</tt> otherwise
	 */
	public boolean hasDefaultDatabase() {
		return (m_overriddenDefaultDatabase != null)
				|| m_currentState.hasDefaultDatabase();
	}

	/**
	 * Obtain the login context associated with this session.
	 * 
	 * @return The LoginContext associated with this session
	 */
	public LoginContext getLoginContext() {
		return m_logInContext;
	}

	/**
	 * Set the login context associated with this session.
	 * 
	 * @param logInContext
	 *            The LoginContext to be associated with this session
	 */
	public void setLoginContext(LoginContext logInContext) {
		m_logInContext = logInContext;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Truncating to int keeps only the low 32 bits, which is the random half of the id.
		// Sessions that are equal by internal id therefore always hash alike.
		return (int) m_sessionId.getInternalId();
	}

	/**
	 * Initialize the session start time
	 */
	private void initSessionStartTimeAtCreation() {
		m_startTime.attach(System.currentTimeMillis(), 0);
	}

	/**
	 * @return <tt>true</tt> if this session is completely released or
	 *         <tt>false</tt> otherwise
	 */
	public boolean isCompletelyReleased() {
		return !isCurrentlyAcquired();
	}

	/**
	 * @return whether or not the session is currently acquired by any thread.
	 */
	public boolean isCurrentlyAcquired() {
		return !m_threadsCurrentlyAcquiringThisSession.isEmpty();
	}

	/**
	 * @return whether the session is marked to be terminated or not.
	 */
	public boolean isFlaggedForTermination() {
		return m_isFlaggedForTermination;
	}

	/**
	 * @return <tt>true</tt> if this session is idle or <tt>false</tt>
	 *         otherwise
	 */
	public boolean isIdle() {
		// A session released within the current millisecond reports 0 idle time and is therefore
		// not idle.
		return getIdleTime() > 0;
	}

	/**
	 * @return true if the transaction is a user transaction.
	 */
	public boolean isUserTransaction() {
		// Both conditions must hold: the transaction manager has a transaction and auto-commit is
		// off.
		return ((TLTransactionManager) Server.getInstance()
				.getTransactionManager()).hasTransaction()
				&& !m_autoCommit;
	}

	/**
	 * Get if the session is in system mode or not.
	 * 
	 * @return true if it is in system mode.
	 */
	public boolean isInSystemMode() {
		return m_currentState.isInSystemMode();
	}

	/**
	 * @return Whether or not the session has administrative privileges.
	 */
	public boolean isAdminUser() {
		return m_currentState.isAdmin();
	}

	/**
	 * Find out if the given LocalSession is registered with <code>this</code>
	 * session.
	 * 
	 * @param session
	 *            The LocalSession to check for.
	 * @return true if the LocalSession is registered; false otherwise.
	 */
	public boolean isLocalSessionRegistered(LocalSession session) {
		return m_registeredLocalSessions.containsKey(session.getIdentifier());
	}

	/**
	 * Return true if the session is terminated, false otherwise.
	 * 
	 * @return whether a session is terminated or not.
	 */
	public boolean isTerminated() {
		return m_isTerminated;
	}

	/**
	 * Notify all the registered local session that a request is being placed on
	 * this session.
	 * 
	 * @throws LocalSessionException
	 */
	private void notifyLocalSessionsOfAcquire() throws LocalSessionException {
		Iterator<LocalSession> it = m_registeredLocalSessions.values()
				.iterator();
		while (it.hasNext()) {
			LocalSession current = it.next();
			current.acquire();
		}
	}

	/**
	 * 
	 * Notify all the registered local session that the current transaction is
	 * complete. Also remove all of the local session from the session.
	 * 
	 * @throws LocalSessionException
	 */
	public void notifyLocalSessionOfComplete() throws LocalSessionException {
		// This locks the map itself rather than this session, so it does not wait on this
		// session's synchronized methods.
		synchronized (m_registeredLocalSessions) {
			Iterator<LocalSession> it = m_registeredLocalSessions.values()
					.iterator();
			while (it.hasNext()) {
				LocalSession current = it.next();
				current.notifyTransactionComplete();
			}
			// The map is cleared only after every local session has been notified. If one
			// notification throws, the rest are not notified and the map is not cleared.
			m_registeredLocalSessions.clear();
		}
	}

	/**
	 * Notify all the registered local session that this session is is being
	 * released
	 * 
	 * @throws LocalSessionException
	 */
	private void notifyLocalSessionsOfRelease() throws LocalSessionException {
		Iterator<LocalSession> it = m_registeredLocalSessions.values()
				.iterator();
		while (it.hasNext()) {
			LocalSession current = it.next();
			current.release();
		}
	}

	/**
	 * Notify all the registered local session that this session is is being
	 * terminated. Clear all the references.
	 * 
	 * @throws LocalSessionException
	 */
	private void notifyLocalSessionsOfTermination()
			throws LocalSessionException {
		Iterator<LocalSession> it = m_registeredLocalSessions.values()
				.iterator();
		while (it.hasNext()) {
			LocalSession current = it.next();
			current.terminate();
		}
		// After termination no local session stays registered, so none can receive a later acquire
		// or release.
		m_registeredLocalSessions.clear();
	}

	/**
	 * Overrides the default database.
	 * 
	 * @param databaseEntryId
	 *            the new database entry Id to set as the default database.
	 */
	public void overrideDefaultDatabase(ExternalEntryId databaseEntryId) {
		m_overriddenDefaultDatabase = databaseEntryId;
	}

	/**
	 * This method should be called by all local session obtainers to indicate
	 * that they are finished with the session.
	 * <p>
	 * Each call must balance a call to Session.acquire().
	 */
	public synchronized void release() throws SessionException {
		// Only perform operations if the session is valid
		if (m_threadsCurrentlyAcquiringThisSession.remove(Thread
				.currentThread())) {
			// Each successful release notifies all local sessions. The bookkeeping below runs only
			// when the last holder leaves.
			notifyLocalSessionsOfRelease();
			// Note that the session is being released.
			if (isCompletelyReleased()) {
				// The session is completely finished due to all local sessions
				// having released.

				// Reset the last complete time to release
				m_timeOfLastCompleteRelease = System.currentTimeMillis();
				// The release time and activity time are recorded before any termination, so a
				// terminated session still shows when it was last used.
				setLastActivityTime();

				// A flag set while threads held the session takes effect here, on the final
				// release.
				if (m_isFlaggedForTermination) {

					// If this thread is the one being flagged for termination,
					// make sure that it is first removed from the active list.
					terminate(m_rollbackOnTermination);
				}

				if (SessionComponentLog.getInstance().isEnabled()) {
					SessionComponentLog.getInstance().log(
							new String[] {
									"Session():release()-- sessionId: "
											+ m_sessionId,
									"auto-commit/auto-rollback: "
											+ m_autoCommit + "/"
											+ m_autoRollback,
									"transaction-iso: "
											+ m_transactionIsolationLevel,
			    					"session-state: " + m_currentState.getSessionStateType(),
			    					"request-id: " + RequestStateManager.getRequestId()});
				}
			}
		}
	}

	/**
	 * Same as the regular release(), plus takes a parameter for rollback
	 * strategy.
	 * 
	 * This method should be called by all local session obtainers to indicate
	 * that they are finished with the session.
	 * <p>
	 * Each call must balance a call to Session.acquire().
	 */
	public synchronized void release(boolean rollback) throws SessionException {
		// Only perform operations if the session is valid
		if (m_threadsCurrentlyAcquiringThisSession.remove(Thread
				.currentThread())) {
			notifyLocalSessionsOfRelease();
			// Note that the session is being released.
			if (isCompletelyReleased()) {
				// The session is completely finished due to all local sessions
				// having been closed.

				m_timeOfLastCompleteRelease = System.currentTimeMillis();
				setLastActivityTime();

				if (m_isFlaggedForTermination) {

					// If this thread is the one being flagged for termination,
					// make sure that it is first removed from the active list.
					terminate(rollback);
				}
			}
		}
	}

	/**
	 * Registers the given local session.
	 * 
	 * @param session
	 *            The local session to register.
	 * @throws IllegalArgumentException
	 *             if the given LocalSession is <tt>null</tt>.
	 */
	public void registerLocalSession(LocalSession session)
			throws IllegalArgumentException {
		if (session == null) {
			throw new IllegalArgumentException(
					"The given LocalSession may not be null");
		}
		// Registering is keyed by identifier, so registering a second local session with the same
		// identifier replaces the first.
		m_registeredLocalSessions.put(session.getIdentifier(), session);
		// The local session stays registered even when attaching it to the transaction fails.
		try {
			Transaction transaction = ((TLTransactionManager) Server
					.getInstance().getTransactionManager()).getTransaction(this);
			if (transaction != null && transaction instanceof TLTransaction
					&& session instanceof Synchronization) {
				// A Synchronization is attached only when the current transaction is a
				// TLTransaction and the local session implements Synchronization.
				transaction.registerSynchronization((Synchronization) session);
			}
		} catch (RollbackException ex) {
			// synchronization registration is best effort
		} catch (SystemException ex) {
			// synchronization registration is best effort
		}

	}

	/**
	 * Removes the given local session.
	 * 
	 * @param session
	 *            The local session to be removed.
	 */
	public void removeLocalSession(LocalSession session) {
		m_registeredLocalSessions.remove(session.getIdentifier());
	}

	/**
	 * Return the session from system mode to normal user mode.
	 */
	public void returnToUserMode() {
		m_currentState.returnToUserMode();
	}
	
	/**
	 * Set the Xid of the active distributed transaction.
	 * 
	 * @param xid
	 *            The active transaction Xid
	 */
	public void setActiveXid(Xid xid) {
		m_activeTransactionXid = xid;
		if (SessionComponentLog.getInstance().isEnabled()) {
			SessionComponentLog.getInstance().log(
					new String[] {
							"::Session::setActiveTransaction-- sessionId: "
									+ m_sessionId,
							"auto-commit/auto-rollback: " + m_autoCommit + "/"
									+ m_autoRollback,
							"transaction-iso: " + m_transactionIsolationLevel,
			    			"session-state: " + m_currentState.getSessionStateType(),
							"xid: " + m_activeTransactionXid,
		    				"request-id: " + RequestStateManager.getRequestId()});
		}
	}

	/**
	 * Set the XAResource to be associated with this session.
	 * 
	 * @param remoteDistributedXAResource
	 *            The XAResource to be associated with this session
	 */
	public void setRemoteDistributedXAResource(
			XAResource remoteDistributedXAResource) {
		m_remoteDistributedXAResource = remoteDistributedXAResource;
	}

	/**
	 * Get the XAResource to be associated with this session.
	 * 
	 * @return The XAResource associated with this session
	 */
	public XAResource getRemoteDistributedXAResource() {
		return m_remoteDistributedXAResource;
	}

	/**
	 * Sets the current Local Session for the current thread, looked up by its
	 * id.
	 * 
	 * @param localSessionId
	 *            The id of the Local Session to be set.
	 */
	public void setCurrentLocalSession(Object localSessionId) {
		// Threads started after this call inherit the value. An unknown id stores null for the
		// current thread.
		m_localSessionData.set(getLocalSessionById(localSessionId));
	}

	/**
	 * Initialize the last activity time of this session
	 */
	private void setLastActivityTime() {
		m_lastActivityTime.attach(System.currentTimeMillis(), 0);
	}

	/**
	 * @param transactionIsolationLevel  
	 * 						the transaction isolation level.
	 * @throws
	 * 		TransactionIsolationLevelNotSupportedException
	 * 			if the level is not supported.
	 */
	public synchronized void setTransactionIsolationLevel(int transactionIsolationLevel)
			throws TransactionIsolationLevelNotSupportedException,
			AlterIsolationLevelInMiddleTransactionNotSupportedException{

		// Only levels 0 (none) and 2 (read committed) are supported
		if ((transactionIsolationLevel == 0)
				|| (transactionIsolationLevel == 2)) {
			m_transactionIsolationLevel = transactionIsolationLevel;
		} else {
			TransactionIsolationLevelNotSupportedException ex = new TransactionIsolationLevelNotSupportedException();
			ex.setArguments(String.valueOf(transactionIsolationLevel));
            throw ex;
		}
		// A rejected level throws before this point, leaving both the isolation level and the read
		// lock level unchanged.
		setReadLockLevel();
	}

	/**
	 * Every isolation level currently yields the same read lock level. A level needs its own case
	 * only if its value must differ.
	 */
	private void setReadLockLevel() {
		switch (m_transactionIsolationLevel) {
		case 0:
			m_readLockLevel = 4;
			break;
		case 2:
			m_readLockLevel = 4;
			break;
		default:
			m_readLockLevel = 4;
			break;
		}
	}

	/**
	 * @return get transaction isolation level.
	 * @see Session#setTransactionIsolationLevel(int)
	 */
	public int getTransactionIsolationLevel() {
		return m_transactionIsolationLevel;
	}

	public int getReadLockLevel() {
		return m_readLockLevel;
	}

	/**
	 * @throws TLException
	 *             if failing releasing prepared statements associated with this
	 *             session.
	 */
	private void releasePreparedStatements() throws TLException {
		// The first TLException stops the loop, so statements after the failing id are not closed.
		try {
			if (m_preparedStatementIds != null) {
				for (CharArrayReference pointer : m_preparedStatementIds) {
					XQueryStatement preparedStatement = ServerRuntime
							.getInstance().getXQueryEngine()
							.retrievePreparedQuery(pointer);
					// A missing statement is logged and skipped rather than treated as an error.
					if (preparedStatement != null) {
						preparedStatement.close();
					} else {
						TraceLogMessage
								.info("The prepared statement might be recompiled. Id ["
										+ pointer.toString() + "]");
					}
				}
			}
		} catch (TLException e) {
			new UnsucessfullyClosingAssociatedPreparedQueryStatementsOnSessionTerminationWarning(
					e).setArguments(m_sessionId.toString(), getUser()
					.getUserName());

			TraceLogMessage.warn(e);
		}

		// The ids are cleared even after a failure, so no later termination retries them.
		if (m_preparedStatementIds != null) {
			m_preparedStatementIds.clear();
		}
	}

	/**
	 * Terminates the session immediately if is completely released. Otherwise
	 * does nothing.
	 */
	private synchronized void terminate(boolean rollback)
			throws LocalSessionException {

		// Guarding on m_isTerminated makes repeated calls harmless. Guarding on release means a
		// session still held by any thread is never torn down here.
		if (!m_isTerminated && isCompletelyReleased()) {

			QueryExecution current = m_head;
			CancellationRequest request = new CancellationRequest();
			while (current != null) {
				if (current.isActive()) {
					WorkUnit workUnit = RequestStateManager
							.getRequest(current.getRequestId().toString());
					// The request of the thread terminating the session (one that released its own
					// session, as kill-all-sessions does) runs on and is not cancelled.
					if (workUnit != null && workUnit != RequestStateManager.getCurrentWorkUnit()) {
						workUnit.cancel(request);
					}
				}
				current = current.m_next;
			}

			// Get the head of the query executions
			if (m_head != null) {
				m_head.release();
				m_head = null;
			}

			// A failure while releasing prepared statements must not stop termination, which is
			// why the remaining steps sit in finally.
			try {
				releasePreparedStatements();
			} catch (TLException ex) {
				TraceLogMessage.warn(
						"Unsuccessfully releasing associated prepared-statements",
						ex);
			} finally {
				// The session is marked terminated before rollback and notification, so a nested
				// call reaching terminate() does nothing.
				m_isTerminated = true;

				// Any leftover transaction is rolled back while the session is still on its active
				// list and its local sessions are still registered.
				if (rollback) {
					rollbackLeftoverActiveTransaction();
				}
				// The session leaves the active list before its local sessions are told to
				// terminate.
				m_currentState.getActiveSessionList().remove(this);

				notifyLocalSessionsOfTermination();
			}
		}
	}

	/**
	 * Roll back the active transaction if there is one existing. 1. roll back
	 * XA resource. 2. roll back TL transaction.
	 */
	private void rollbackLeftoverActiveTransaction() {
		// roll back XA resource.
		try {
			// Each rollback phase catches its own errors. A failed XA release still lets the TL
			// rollback run, and nothing propagates out of termination.
			if (XA2PCParticipantHandler.getInstance()
					.hasXAParticipantTransaction()) {
				XA2PCParticipantHandler.getInstance().release();
			}
		} catch (Throwable ex) {
			TraceLogMessage
					.error(
							"Error on rollback the leftover XA Resource while terminating a session. ",
							ex);
		}

		// roll back the TL transaction.
		try {
			// The transaction check is made on the thread that runs termination.
			if (((TLTransactionManager) Server.getInstance()
					.getTransactionManager()).hasTransaction()) {
				// The rollback runs in system mode, with this session installed as the request's
				// session.
				synchronized (this) {
					enterSystemMode();
					Session originalSession = RequestStateManager
							.getUserSession();
					try {
						RequestStateManager.setSession(this);
						((TLTransactionManager) Server.getInstance()
								.getTransactionManager()).rollback(this);
					} finally {
						// Both the mode and the previous request session are restored even if the
						// rollback throws.
						returnToUserMode();
						RequestStateManager.setSession(originalSession);
					}
				}
			}
		} catch (SystemException ex) {
			TraceLogMessage.error(
					"Failed to rollback transaction when terminating a session. ",
					ex);
		} catch (Throwable ex) {
			TraceLogMessage.error(
					"Error on rollback the leftover transaction while terminating a session. ",
					ex);
		}
	}

	/**
	 * Set the session commit level.
	 * 
	 * @param transactionContext
	 *            session transaction commit level.
	 */
	public void setTransactionContext(int transactionContext) {
		// The range check runs only with assertions enabled. Without them, any int is stored.
		assert transactionContext == TRANSACTION_NONE
				|| transactionContext == TRANSACTION_SPI
				|| transactionContext == TRANSACTION_CCI : "Session::setTransactionContext(): Value out of range.";
		m_transactionContext = transactionContext;
	}

	/**
	 * @return get the transaction context.
	 * @see #setTransactionContext(int)
	 */
	public int getTransactionContext() {
		return m_transactionContext;
	}

	/**
	 * Set autoCommit flag.
	 */
	public void setAutoCommit(boolean autoCommit) {
		m_autoCommit = autoCommit;
	}

	/**
	 * Set autoRollback flag.
	 */
	public void setAutoRollback(boolean autoRollback) {
		m_autoRollback = autoRollback;
	}

	/**
	 * @return autoCommit flag.
	 * @see Session#setAutoCommit(boolean)
	 */
	public boolean isAutoCommit() {
		return m_autoCommit;
	}

	/**
	 * @return autoRollback flag.
	 * @see Session#setAutoRollback(boolean)
	 */
	public boolean isAutoRollback() {
		return m_autoRollback;
	}

	/**
	 * Get the next internalSessionId.
	 * 
	 * @return The next internal session Id.
	 */
	private static synchronized long getNextInternalSessionId() {
		// The high 32 bits come from the counter and the low 32 bits from a random int. For
		// example, counter 3 and random 5 give (3 << 32) | 5 = 12884901893. The counter value
		// alone keeps ids distinct for as long as it has not wrapped.
		return ((long) counter++ << 32)
				| Math.abs(RANDOMIZER.nextInt());
	}

    /**
     * This method sets if the session is in external transaction.
     * @param transactionLevel Whether it's in transaction (true) or not (false)
     */
    public synchronized void setIsInExternalTransaction(boolean transactionLevel) {
    	// This setter and isInInternalTransaction() read and write the same m_transactionLevel
    	// flag.
    	m_transactionLevel = transactionLevel;
    }
    
    /**
     * Returns if it's in internal transaction
     * @return	Whether it's in transaction (true) or not (false)
     */
    public boolean isInInternalTransaction() {
    	return m_transactionLevel;
    }

    /**
	 * @return whether or not the session is in Replication Mode.
     */
    public boolean isInReplicationMode() 
    {
		return m_currentState.isInReplicationMode();
    }
    
    /**
     * Tell the session it is going to be use for replication transactions. 
     */
    public void enterReplicationMode() 
    {
		m_currentState.enterReplicationMode();
    }
    
    /**
     * Tell the session it is no longer in Replication Mode.
     */
    public void exitReplicationMode() {
		m_currentState.exitReplicationMode();
    }

	public void setBeginCalled(boolean flag) {
		m_begin = flag;
	}

	public boolean isBeginCalled() {
		return m_begin;
	}

	public final byte[] getSecret() {
		// This locks the local-session map rather than this session, so the secret is created once
		// per session without contending with synchronized methods.
		synchronized (m_registeredLocalSessions) {
			if (m_secret == null) {
				m_secret = new byte[16];
				SECRET_RANDOM.nextBytes(m_secret);
			}
		}
		// Every call returns the same array instance created on first use.
		return m_secret;
	}
	
	public void setCredentials(Credentials credentials) {
		m_credentials = credentials;
	}
	
	public synchronized Credentials getCredentials() {
		// Setting credentials to null makes the next get create a fresh empty Credentials.
		if (m_credentials == null) {
			m_credentials = new Credentials();
		}
		return m_credentials;
	}

	public synchronized CookieManager getCookieManager() {
		if (m_cookieManager == null) {
			m_cookieManager = new CookieManager();
		}
		return m_cookieManager;
	}

	public final String getScope() {
		return m_scope;
	}

	public final void setScope(String scope) {
		m_scope = scope;
	}

	/**
	 * load the historic query count
	 * 
	 * @return the historic query count
	 */
	private static int getHistoricQueryCount() {

		int queryCountTmp = Session.HISTORIC_QUERY_COUNT;

		try {

			String historicQueryCount = Home.getInitialContext().lookup(
					SERVER_CONFIG_HISTORIC_QUERY_COUNT).toString();

			// Any failure here, whether a missing entry or a value that is not a number, leaves
			// the default of 4.
			queryCountTmp = Integer.parseInt(historicQueryCount);
		} catch (Throwable ex) {
			// keep the default count
		}

		return queryCountTmp;
	}

	public final String getIdentityStoreUser() {
		return m_identityStoreUser;
	}

	public void setIdentityStoreUser(String identityStoreUser) {
		m_identityStoreUser = identityStoreUser;
	}
}
