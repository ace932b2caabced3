package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.nlog.component.DynamicNodeComponentLog;
import com.drabenix.xquery.QueryRuntime;

/**
 * Handles the reload to update a collection.
 */
public class ReloadUpdateCollectionHandler {

	/**
	 * Container for the collection to reload
	 */
	private final Collection m_collection;

	/**
	 * Lock for the collection
	 */
	private final Lock m_collectionLock;

	/**
	 * Session object for this transaction
	 */
	private Session m_currentSession;

	/**
	 * Have we already reloaded this collection?
	 */
	private boolean m_alreadyReloadForUpdate;

	/**
	 * Should the reloaded for update be partial reloaded for update
	 */
	private boolean m_isPartialUpdate;

	/**
	 * Should we fork a new transaction?
	 */
	private boolean m_isForkingTransaction;

	/**
	 * The reload collecion to load
	 */
	private ReloadCollection m_reloadCollection;

	/**
	 * Standard constructor for the ReloadUpdateHandler
	 * 
	 * @param collection
	 *            collection to reload
	 * @param isPartialLoad
	 *            Should this be loaded for partial loading only?
	 * @throws IdLookupException -
	 *             Collection could not be found
	 */
	public ReloadUpdateCollectionHandler(Collection collection,
			boolean isPartialLoad) throws IdLookupException {
		// Setup collection
		m_collection = collection;

		// Setup other passed in parms
		m_isPartialUpdate = isPartialLoad;

		// Setup for initial state
		m_alreadyReloadForUpdate = false;
		// Only obtainLockToSaveCollection sets this to true, and releaseLock resets it once the
		// forked transaction has been ended.
		m_isForkingTransaction = false;

		// Create new lock
		m_collectionLock = new ExclusiveCollectionLock((CollectionId) m_collection
				.getCollectionId());

		if (DynamicNodeComponentLog.getInstance().isEnabled()) {
			DynamicNodeComponentLog.getInstance().log(
					"collection-id:"
							+ ((CollectionId) m_collection.getCollectionId())
									.toString() + ",is partial-update? "
							+ m_isPartialUpdate);
		}

		// Register this handler with collection
		m_collection.registerReloadUpdateCollectionHandler(this);

		// Create reload collection based on mode
		m_reloadCollection = Server.getInstance().getContextFactory()
				.getReloadCollectionInstance(this);
	}

	/**
	 * Reload collection if needed
	 * 
	 * @param runtime query runtime to use, passed only for issuing interrupt checks on the runtime. Can be null.
	 * @return true if reload happened, false otherwise
	 * @throws TLException
	 */
	public boolean reloadCollection(QueryRuntime runtime) throws TLException {
		// Stays false when the collection already counts as reloaded, so repeated calls run the
		// reload at most once.
		boolean result = false;

		// Only do lazing loading if we need to
		if (isAlreadyReloaded() == false) {
			// Mark as already reloaded
			m_alreadyReloadForUpdate = true;

			// Call the reload collection handler
			m_reloadCollection.reloadForUpdate(runtime);

			// The result reports that this handler ran the reload, whatever the ReloadCollection
			// call returned. The flag was set before that call, so if it throws, later calls do
			// not retry until releaseLock clears the flag.
			result = true;
		}

		return result;
	}

	/**
	 * Reload the collection
	 * 
	 * @throws TLException reloading failed
	 */
	public void reloadForUpdate(QueryRuntime runtime) throws TLException {
		// With no collection the reload does nothing.
		if(m_collection != null) {
			m_collection.reloadForUpdate(runtime, m_isPartialUpdate);
		}
	}

	/**
	 * Checks to see if the collection has already been reloaded
	 * 
	 * @return true - already reloaded, false - not yet reloaded
	 */
	public boolean isAlreadyReloaded() {

		// In partial mode, a collection that reports itself as already reloaded counts as reloaded
		// even if this handler never ran the reload.
		return (m_alreadyReloadForUpdate || (m_isPartialUpdate && m_collection
				.alreadyReloaded()));

	}

	/**
	 * Attempt to acquire a lock, will fork a new transaction if necessary
	 * 
	 * @throws TLException
	 *             Lock could not be acquired
	 */
	public void acquireLock() throws TLException {
		// If this is a PU during DNA
		if (m_isForkingTransaction) {
			// Fork a new transaction
			// Get current session
			m_currentSession = RequestStateManager.getUserSession();

			// Create a new system session
			Session session = SessionFactory.createSystemSession();

			// Switch to the system session
			RequestStateManager.setSession(session);

			if (DynamicNodeComponentLog.getInstance().isEnabled()) {
				DynamicNodeComponentLog.getInstance().log(
						"acquireLock():new Internal Transaction for DNA on PU on Collection: "
								+ m_collection.getCollectionId().getId()
								+ " on this: " + this + " session-id: "
								+ session.getSessionId());
			}
			// The user session is saved in m_currentSession before the switch, so releaseLock can
			// restore it. The internal transaction begins only after the system session is
			// current.
			InternalTransactionHandler.getInstance().begin();

		}

		// Only skip if it is already locked, no need to reaquire
		if ((m_collection != null && !m_collectionLock.isLocked())) {
			// Aquire the lock
			m_collectionLock.acquire();
			DynamicNodeComponentLog.getInstance().log(
					"log acquired successful: " + this);
		}

	}

	/**
	 * Release the locks as needed (and fork and commit transactions appropriately)
	 * 
	 * @param rollback
	 *            Should we rollback the transaction?
	 * @throws TLException
	 */
	public void releaseLock(boolean rollback) throws TLException {
		// Does nothing unless obtainLockToSaveCollection or reloadCollection set the flag. The
		// flag is cleared first, so a failure below still leaves it cleared.
		if (m_alreadyReloadForUpdate) {
			// Clear the flag
			m_alreadyReloadForUpdate = false;

			// Is this document being updated in a forked transaction?
			if (m_isForkingTransaction) {
				// A forked save ends its internal transaction here. The release of the collection
				// lock in the else branch runs only when no fork took place.
				try {
					if (rollback) {
						// If commit or rollback throws, the catch below rolls back once more and
						// rethrows the error wrapped in a TLException. The finally block still
						// ends the system session and restores the user session.
						InternalTransactionHandler.getInstance().rollback();
					} else {
						InternalTransactionHandler.getInstance().commit();
					}

				}

				catch (Throwable e) {
					// Dump debug on error
					DynamicNodeComponentLog.getInstance().log(
							"rollback on error. ", e);

					// Rollback Internal transaction
					InternalTransactionHandler.getInstance().rollback();

					// Rethrow the error wrapped in a TLException
					throw new TLException(e);
				} finally {

					// Get the forked session from the current request state
					Session userSession = RequestStateManager.getUserSession();

					// Flag the session as going to terminate
					userSession.flagForTermination();

					// Release the session
					userSession.release();

					// Set the session back to the original
					RequestStateManager.setSession(m_currentSession);

					// Reset the internal transaction flag
					m_isForkingTransaction = false;
				}

			} else {
				// No transaction fork, so release the logs
				if (m_collection != null && m_collectionLock.isLocked()) {
					// Release the lock
					m_collectionLock.release();
				}
			}

		}
	}

	/**
	 * Obtain lock to save collection
	 * 
	 * @param runtime
	 *            runtime to use.
	 * @throws TLException
	 */
	public void obtainLockToSaveCollection(QueryRuntime runtime)
			throws TLException {
		// Only lock if this collection has not been reloaded yet
		if (!m_alreadyReloadForUpdate) {
			// The flag is set before deciding on a fork and taking the lock, so a second call does
			// nothing until releaseLock clears it.
			DynamicNodeComponentLog.getInstance().log(
					"get a lazy lock....." + this);

			// Make sure we know the collection has been reloaded
			m_alreadyReloadForUpdate = true;

			// Do we need to fork the transaction?
			m_isForkingTransaction = determineToForkNewTransaction(runtime);

			// Acquire the lock, forking the transaction if necessary.
			acquireLock();
		}
	}

	/**
	 * Returns the top level user session.
	 * 
	 * @return m_currentSession
	 *            the topmost level.
	 */
	public Session getTopLevelSession() {
		// Caches the request's user session on first use. After a fork this field already holds
		// the session that was current before the switch.
		if (m_currentSession == null) {
			m_currentSession = RequestStateManager.getUserSession();
		}
		return m_currentSession;
	}

	/**
	 * Checks if a new transaction should be forked
	 * 
	 * @param runtime runtime which may be checked for interrupts. can be null
	 * @return true - new transaction required false - do not fork transaction
	 * @throws TLException
	 */
	public boolean determineToForkNewTransaction(QueryRuntime runtime)
			throws TLException {
		// Fork only for a visible native collection, outside system mode and
		// when the collection entry is not locked
		return m_collection.isNative()
				&& !RequestStateManager.getUserSession().isInSystemMode()
				&& !Server.getInstance().getServerSynchronizationManager()
						.isLocked(new InternalEntryId(m_collection.getCollectionId()))
				&& CollectionImpl.isVisible(runtime, m_collection.getCollectionId());
	}

}
