/*
 * Hands out hierarchical read/write locks at database, collection, document and named-resource
 * levels, with one lock per name in a per-level map and a numeric handle returned to the caller.
 * Each public acquire takes the requested lock in write mode when isInShutDown is true and in read
 * mode otherwise. It then takes read locks on each parent level, nearest parent first up to the
 * database, and undoes what it got if any step fails. Write-mode locks taken inside a JTA
 * transaction are recorded against that transaction and released together from afterCompletion, so
 * the public release methods skip them; every other lock must be released by the caller with the
 * same arguments and handle. Lock ownership is an Xid resolved from the request's session or
 * active Xid, and in debug mode every handle is also kept in a description table used for release
 * checks, lock dumps and waiting-session queries.
 */
package com.drabenix.server.database.concurrent;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DatabaseSynchronizationDeadLockException;
import com.drabenix.error.server.LockingInterruptedException;
import com.drabenix.error.transaction.RollbackOnlyException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.SessionId;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.concurrency.ReentrantIdentifiableWriterPreferenceReadWriteLock;
import com.drabenix.server.concurrency.ReferencingReadWriteLock;
import com.drabenix.server.concurrency.ServerSynchronizationManager;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.properties.MetaData;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.transaction.config.UpdateTimeoutConfiguration;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.exception.ApplicationException;
import com.drabenix.util.nlog.component.LockComponentLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.Xid;

/**
 * Controls the database level read/write according to the entry's path. For
 * example, if you have the following resources: (1)/rtrepository/collections/
 * BOOKS/entries/CONTRACT147 (2)/rtrepository/collections/BOOKS/entries/CONTRACT148
 * (3)/rtrepository/collections/BOOKS/entries/CONTRACT149
 * (4)/rtrepository/collections/BOOKS/entries/CONTRACT150 (5)/rtrepository/collections/stuff
 * (6)/rtrepository/collections/other (7)/rtrepository/collections/other/archive
 * (8)/rtrepository/collections/other/archive/oldbooks
 * A collection level write lock may be obtained on a resource with the path
 * for example: /rtrepository/collections/BOOKS; this would include#1 - #4 above.
 * A database level lock may be obtained on a resource with a path such as:
 * /rtrepository; this would include #1 - #8 above.
 */
public final class DatabaseSynchronizationManager implements ServerSynchronizationManager {

    /**
     * Single instance returned by create(); the lock maps, the transaction table and the handle
     * counter all live in it, so a lock taken through one caller is visible to every other.
     */
    private static final ServerSynchronizationManager INSTANCE = new DatabaseSynchronizationManager();

    /**
     * Level numbers index m_lockMap and m_lockObject, and a smaller number is a wider scope;
     * acquireNonExclusiveLock walks parent levels by counting down from the nearest parent to
     * DATABASE_LOCK, so the levels must stay contiguous from 0.
     */
    public static final int DATABASE_LOCK = 0;
    public static final int COLLECTION_LOCK = 1;
    public static final int DOCUMENT_LOCK = 2;
    public static final int DOCUMENT_NAME_LOCK = 3;

    /**
     * Sizes both per-level arrays; a level constant at or above this value would index past them
     * in getLock and releaseLock.
     */
    private static final int NUM_LOCK_LEVELS = 4;

    /**
     * One HashMap per level from lock name to its ReferencingReadWriteLock gatekeeper. HashMap is
     * not thread-safe, so each access takes the matching m_lockObject monitor. Keys are the single
     * name passed for that level, not a full path.
     */
    private final Map[] m_lockMap = new Map[NUM_LOCK_LEVELS];
    /**
     * Per-level monitors, so lookups on different levels proceed in parallel while creating and
     * removing entries within one level stays atomic.
     */
    private final Object[] m_lockObject = new Object[NUM_LOCK_LEVELS];

    /**
     * Read once from MetaData in the constructor; when false, m_debugLockObject and m_handleMap
     * are null, so every debug path has to test this flag first.
     */
    private boolean m_isDebug;
    /**
     * Debug-only table from lock handle to its description, filled by addToLockTable and emptied
     * by removeLockFromTable; validateLockKind and dumpLocks read it.
     */
    private Map<Long, LockDescription> m_handleMap;
    /**
     * Taken around every put and remove on m_handleMap and around the iteration in dumpLocks, so a
     * dump never sees the table change mid-way.
     */
    private final Object m_debugLockObject;
    /**
     * Monitor for m_locksAcquiredInTransaction, held by isLocked, addToLockTable, getLocksMap and
     * releaseLocksInTransaction.
     */
    private final Object m_transactionLockObject;
    /**
     * Last handle given out; only nextLockHandle touches it, under the instance monitor, so
     * handles start at 1 and increase.
     */
    private long m_currentHandle = 0;

    /**
     * Write-mode locks taken inside a transaction, listed per transaction; afterCompletion removes
     * a transaction's list and releases each lock in it.
     */
    private final Map<Transaction, List<LockDescription>> m_locksAcquiredInTransaction = new HashMap<Transaction, List<LockDescription>>();

    //debug maps for figuring out where threads are being blocked;
    private final Map m_writersWaitingOnLocks = new HashMap();
    /**
     * Both wait maps go from lock object to a list of session ids currently inside attempt on that
     * lock; they are plain HashMaps guarded by the instance monitor of the synchronized wait-list
     * methods.
     */
    private final Map m_readersWaitingOnLocks = new HashMap();


    /**
     * The constructor is private, so this shared instance is the only set of lock tables.
     */
    public static ServerSynchronizationManager create() {
        return INSTANCE;
    }

    private DatabaseSynchronizationManager() {

        // Built before the level tables so that every final monitor exists before the instance is
        // published through INSTANCE.
        m_transactionLockObject = new Object();

        // setup the locks tables
        for (int i = 0; i < NUM_LOCK_LEVELS; i++) {
            m_lockMap[i] = new HashMap();
            m_lockObject[i] = new Object();
        }

        // The debug decision is fixed here; the debug structures are only built when it is true at
        // construction.
        m_isDebug = MetaData.isDebug();

        if (m_isDebug) {
            m_debugLockObject = new Object();
        } else {
            m_debugLockObject = null;
        }

        // A synchronized map lets validateLockKind read a handle without taking m_debugLockObject,
        // while writers still take that monitor to stay consistent with dumpLocks.
        if (m_isDebug)
            m_handleMap = Collections.synchronizedMap(new HashMap<Long, LockDescription>());
        else
            m_handleMap = null;
    }

    /**
     * @see javax.transaction.Synchronization#afterCompletion(int)
     */
    public void afterCompletion(int status) {
        try {

            // Runs for every completion status, commit and rollback alike, releasing the locks
            // recorded for the transaction the manager reports for the calling thread.
            releaseLocksInTransaction(getCurrentTransaction());

        } catch (SystemException ex) {
            // Synchronization.afterCompletion declares no checked exceptions, so a SystemException
            // from the lookup is wrapped; in that case the recorded list is left in place and its
            // locks stay held.
            throw new RuntimeException("Unable to release locks in transaction", ex);
        }
    }

    /**
     * @see javax.transaction.Synchronization#beforeCompletion()
     */
    public void beforeCompletion() {
        // doesn't need to do anything
    }

    /**
     * Checks only the current transaction's recorded list, so read-mode locks and locks taken
     * outside a transaction give false, and a name lock matches on its entry id whatever its
     * resource name.
     */
    public boolean isLocked(InternalEntryId id) throws TLException {
        boolean result = false;

        synchronized (m_transactionLockObject) {

            List locksAcquired;
            try {
                //only need to check current transaction
                locksAcquired = m_locksAcquiredInTransaction.get(getCurrentTransaction());
            } catch (SystemException ex) {
                throw new TLException(ex);
            }

            // No list means the transaction recorded nothing, which leaves the result false.
            if (locksAcquired != null) {
                for (Iterator iter = locksAcquired.iterator(); iter.hasNext();) {
                    LockDescription nextElem = (LockDescription) iter.next();

                    // Uses InternalEntryId.equals only; no walk up or down the database,
                    // collection and document hierarchy happens here.
                    if (nextElem.matchKey(id)) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Same as the overload below with the wait time taken from UpdateTimeoutConfiguration; the
     * other default-wait overloads in this class follow the same pattern.
     */
    public long acquireCollectionLock(InternalEntryId id,
                                     int timeout,
                                     boolean isInShutDown) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException {

        return acquireCollectionLock(id,
                            timeout,
                            isInShutDown,
                            UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    /**
     * Takes the collection lock in the mode chosen by isInShutDown plus a read lock on its
     * database, then records it and returns its handle. A false result from the lock step means
     * the wait ran out, and is reported as a deadlock exception carrying the entry's external
     * form.
     */
    public long acquireCollectionLock(InternalEntryId id,
                                     int timeout,
                                     boolean isInShutDown,
                                     long waitTime) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException {

        String collectionName = id.getCollectionId().getId();
        String databaseName = id.getDatabaseId().getId();

        // Both names must be non-empty, but assertValidName only checks this when Java assertions
        // are enabled.
        assertValidName(collectionName);
        assertValidName(databaseName);

        if (!acquireCollectionLock(databaseName,
                                   collectionName,
                                   timeout,
                                   isInShutDown,
                                   waitTime)) {

            // A false result already left nothing held, because the lower methods undo their
            // partial work, so the exception is thrown without any release.
            DatabaseSynchronizationDeadLockException appEx = getExternalLockErrorException(id);
            if (m_isDebug)
                dumpLocks(appEx);
            throw appEx;
        }

        // The handle is drawn only after the locks are held, so a failed attempt uses no number.
        long lockHandle = nextLockHandle();

        try {
            addToLockTable(id, timeout, COLLECTION_LOCK, isInShutDown, null, lockHandle);
        } catch (RollbackException ex) {
            // registerSynchronization throws RollbackException when the transaction is marked for
            // rollback; the locks just taken are released in the same modes before the exception
            // is translated, and no debug entry exists yet since it is stored after registration.
            releaseLockAndParentLocks(COLLECTION_LOCK, DATABASE_LOCK, DATABASE_LOCK, collectionName, timeout, isInShutDown, new String[]{databaseName});
            throw new RollbackOnlyException();
        } catch (SystemException ex) {
            releaseLockAndParentLocks(COLLECTION_LOCK, DATABASE_LOCK, DATABASE_LOCK, collectionName, timeout, isInShutDown, new String[]{databaseName});
            throw new ApplicationException("Error interacting with transaction", ex);
        }

        return lockHandle;
    }

    /**
     * String-level form with no recording and no handle: true means both the collection lock and
     * the database read lock are held, false means nothing is held.
     */
    protected boolean acquireCollectionLock(String databaseName,
                                            String collectionName,
                                            int timeout,
                                            boolean isInShutDown) throws LockingInterruptedException {

        return acquireCollectionLock(databaseName,
                                     collectionName,
                                     timeout,
                                     isInShutDown,
                                     UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    protected boolean acquireCollectionLock(String databaseName,
                                            String collectionName,
                                            int timeout,
                                            boolean isInShutDown,
                                            long waitTime) throws LockingInterruptedException {

        // The collection is level 1 with a single parent, so minParent and maxParent are both
        // DATABASE_LOCK and parentNames holds only the database name.
        return acquireLockAndParentLocks(COLLECTION_LOCK,
                        DATABASE_LOCK,
                        DATABASE_LOCK,
                        collectionName,
                        timeout,
                        isInShutDown,
                        new String[]{databaseName},
                        waitTime);
    }

    protected boolean acquireLockAndParentLocks(int lockLevel,
                                                int minParent,
                                                int maxParent,
                                                String collectionName,
                                                int timeout,
                                                boolean isInShutDown,
                                                String[] parentNames) throws LockingInterruptedException {

        return acquireLockAndParentLocks(lockLevel,
                                        minParent,
                                        maxParent,
                                        collectionName,
                                        timeout,
                                        isInShutDown,
                                        parentNames,
                                        UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    /**
     * Takes the lock at lockLevel first, then read locks on levels maxParent down to minParent.
     * parentNames is ordered widest first, so its last element names the maxParent level. For a
     * document, levels 1 then 0 with names {db, coll} lock coll and then db.
     */
    protected boolean acquireLockAndParentLocks(int lockLevel,
                                                int minParent,
                                                int maxParent,
                                                String collectionName,
                                                int timeout,
                                                boolean isInShutDown,
                                                String[] parentNames,
                                                long waitTime) throws LockingInterruptedException {

        // The target goes first in the requested mode, so a caller blocked here holds none of the
        // parent read locks while it waits.
        boolean locked = acquireLock(lockLevel, collectionName, timeout, isInShutDown, waitTime);

        if (locked) {
            // Parent locks are always read mode and use the configured default wait time, not
            // waitTime.
            locked = acquireNonExclusiveLock(minParent, maxParent, timeout, parentNames);
            // Undoes the target lock so a failed call leaves nothing held; acquireNonExclusiveLock
            // has already dropped any parents it got.
            if (!locked)
                releaseLock(lockLevel, collectionName, timeout, isInShutDown);
        } else {
            if (LockComponentLog.getInstance().isEnabled()) {
                UnsyncStringBuffer buff = new UnsyncStringBuffer();
                // Builds the parent path, such as /db/coll, for the failure message only.
                for (int i = 0; i < parentNames.length; i++) {
                    buff.append("/");
                    buff.append(parentNames[i]);
                }
                LockComponentLog.getInstance().log(
                        new String[]{
                            "::acquireLockAndParentLocks()- Failed to acquiring lock:",
                            "exlusive-lock: " + collectionName,
                            "non-exclusive locks: " + buff,
                            "Current-thread: " + Thread.currentThread(),

                            "Session-id:  " +
                            RequestStateManager.getUserSession().getSessionId(),

                            "Request-id: " + RequestStateManager.getRequestId(),
                        });

                // A fresh Throwable puts the caller's stack into the lock log.
                LockComponentLog.getInstance().log(new Throwable());
            }
        }

        return locked;
    }

    /**
     * Takes read locks from maxParent down to minParent, pairing each level with parentNames from
     * its end. It stops at the first failure and returns false after releasing the parents it had
     * already locked.
     */
    protected boolean acquireNonExclusiveLock(int minParent,
                                              int maxParent,
                                              int timeout,
                                              String[] parentNames) throws LockingInterruptedException {

        boolean locked = true;

        int parentIndex = maxParent;
        // parentNames needs at least maxParent - minParent + 1 entries, aligned so its last
        // element belongs to maxParent.
        int parentNameIndex = parentNames.length - 1;
        for (; parentIndex >= minParent && locked; parentIndex--, parentNameIndex--) {
            locked = acquireLock(parentIndex, parentNames[parentNameIndex], timeout, false);
        }

        // if we failed locking parents then release the already locked parents above the failed level
        if (!locked) {
            // The loop's update has already moved one step past the failed level, so adding 2
            // lands on the level above it, the last one really locked. With maxParent 1 and
            // minParent 0, if level 1 locks and level 0 fails, the indexes end at -1, +2 gives 1,
            // which is released, and 2 then exceeds maxParent. If level 1 itself fails, the
            // indexes end at 0, +2 gives 2, and nothing is released.
            for (parentIndex += 2, parentNameIndex += 2; parentIndex <= maxParent; parentIndex++, parentNameIndex++) {
                releaseLock(parentIndex, parentNames[parentNameIndex], timeout, false);
            }
        }

        return locked;
    }

    public long acquireDatabaseLock(InternalEntryId id,
                                 int timeout,
                                 boolean isInShutDown)
                                 throws ApplicationException,
                                        LockingInterruptedException,
                                        DatabaseSynchronizationDeadLockException,
                                        RollbackOnlyException {

        return acquireDatabaseLock(id,
                                   timeout,
                                   isInShutDown,
                                   UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    /**
     * Database locks have no parent, so only the single database-level lock is taken here and
     * released on the rollback and error paths.
     */
    public long acquireDatabaseLock(InternalEntryId id,
                                 int timeout,
                                 boolean isInShutDown,
                                 long waitTime)
                                 throws ApplicationException,
                                        LockingInterruptedException,
                                        DatabaseSynchronizationDeadLockException,
                                        RollbackOnlyException {

        String databaseName = id.getDatabaseId().getId();

        assertValidName(databaseName);

        if (!acquireDatabaseLock(databaseName, timeout, isInShutDown, waitTime)) {
            DatabaseSynchronizationDeadLockException appEx = getExternalLockErrorException(id);

            if (m_isDebug)
                dumpLocks(appEx);

            throw appEx;
        }

        // As with the other levels, the handle is drawn after the lock is held and before
        // recording it.
        long lockHandle = nextLockHandle();

        try {
            addToLockTable(id, timeout, DATABASE_LOCK, isInShutDown, null, lockHandle);
        } catch (RollbackException ex) {
            releaseLock(DATABASE_LOCK, databaseName, timeout, isInShutDown);
            throw new RollbackOnlyException();
        } catch (SystemException ex) {
            releaseLock(DATABASE_LOCK, databaseName, timeout, isInShutDown);
            throw new ApplicationException("Error interacting with transaction", ex);
        }

        return lockHandle;
    }

    protected boolean acquireDatabaseLock(String databaseName,
                                          int timeout,
                                          boolean isInShutDown)
                                          throws LockingInterruptedException {
        return acquireDatabaseLock(databaseName,
                                   timeout,
                                   isInShutDown,
                                   UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    /**
     * Goes straight to acquireLock, since no parent read locks are needed at the widest level.
     */
    protected boolean acquireDatabaseLock(String databaseName,
                                          int timeout,
                                          boolean isInShutDown,
                                          long waitTime)
                                          throws LockingInterruptedException {
        return acquireLock(DATABASE_LOCK,
                           databaseName,
                           timeout,
                           isInShutDown,
                           waitTime);
    }

    protected boolean acquireLock(int lockLevel,
                                    String lockName,
                                    int timeout,
                                    boolean isInShutDown)
                                    throws LockingInterruptedException {

        return acquireLock(lockLevel,
                           lockName,
                           timeout,
                           isInShutDown,
                           UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    /**
     * Looks up or creates the named lock at lockLevel and resolves the owner Xid for the current
     * request. It then attempts write mode when isInShutDown is true and read mode otherwise,
     * returning false if the lock isn't obtained within waitTime.
     */
    protected boolean acquireLock(int lockLevel,
                                    String lockName,
                                    int timeout,
                                    boolean isInShutDown,
                                    long waitTime)
                                    throws LockingInterruptedException {
        // The gatekeeper entry is created here if absent; releaseLock removes it again once the
        // lock can be removed.
        ReentrantIdentifiableWriterPreferenceReadWriteLock lock = getLock(lockLevel, lockName, timeout, true);

        boolean locked = false;

        try {

            Session sess = RequestStateManager.getUserSession();
            Xid xid = RequestStateManager.getActiveXid();
            Xid xidInTran = null;

            // With no active Xid on the request, the session's transaction id is used; otherwise
            // it is the Xid the manager maps the active Xid to. releaseLock repeats this exactly,
            // so a release must run with the same session and Xid context as the acquire to name
            // the same owner.
            if (xid == null)
                xidInTran = ((TLTransactionManager)getTransactionManager()).getTransactionId(sess);
            else
                xidInTran = ((TLTransactionManager)getTransactionManager()).getXidInTransaction(xid);

            // When no transaction id is found, the Xid from
            // SessionXidLock.getSessionIdLockObject() becomes the owner.
            Xid lockOwner = (xidInTran == null ? SessionXidLock.getInstance().getSessionIdLockObject() : xidInTran);

            if (LockComponentLog.getInstance().isEnabled()) {
                LockComponentLog.getInstance().log(
                        new String[]{
                            "::acquireLock()- Name: " + lockName,
                            "is-exclusive: " + isInShutDown,
                            "level: " + lockLevel,
                            "Type:" + timeout,
                            "Current-thread: " + Thread.currentThread(),

                            "Session-id:  " +
                            RequestStateManager.getUserSession().getSessionId(),

                            "Request-id: " + RequestStateManager.getRequestId(),
                            "Xid: " + xidInTran,
                            "wait-time: " + waitTime,
                        });
            }

            // The session id is listed as waiting only for the duration of attempt, so
            // getSessionsWaitingOnLock shows sessions blocked right now; the list calls do nothing
            // unless debug is on.
            if (isInShutDown) {
                addWriterToLockWaitList(lock, sess.getSessionId());
                locked = lock.writeLock().attempt(waitTime, lockOwner);
                removeWriterFromLockWaitList(lock, sess.getSessionId());
            } else {
                addReaderToLockWaitList(lock, sess.getSessionId());
                locked = lock.readLock().attempt(waitTime, lockOwner);
                removeReaderFromLockWaitList(lock, sess.getSessionId());
            }

        } catch (InterruptedException ex) {
            // Interruption while waiting surfaces as the checked LockingInterruptedException.
            throw new LockingInterruptedException(ex);
        }

        return locked;
    }

    public long acquireDocumentLock(InternalEntryId id,
                                 int timeout,
                                 boolean isInShutDown) throws ApplicationException,  LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException {

        return acquireDocumentLock(id,
                                 timeout,
                                 isInShutDown,
                                 UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    /**
     * Document lock: the document name in the mode chosen by isInShutDown, then read locks on the
     * collection and the database; all three names must be non-empty.
     */
    public long acquireDocumentLock(InternalEntryId id,
                                 int timeout,
                                 boolean isInShutDown,
                                 long waitTime) throws ApplicationException,  LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException {

        String databaseName = id.getDatabaseId().getId();
        String collectionName = id.getCollectionId().getId();
        String documentName = id.getDocumentId().getId();

        assertValidName(databaseName);
        assertValidName(collectionName);
        assertValidName(documentName);

        if (!acquireDocumentLock(databaseName,
                                 collectionName,
                                 documentName,
                                 timeout,
                                 isInShutDown,
                                 waitTime)) {

            DatabaseSynchronizationDeadLockException appEx = getExternalLockErrorException(id);

            if (m_isDebug)
                dumpLocks(appEx);

            throw appEx;
        }

        long lockHandle = nextLockHandle();

        try {
            addToLockTable(id, timeout, DOCUMENT_LOCK, isInShutDown, null, lockHandle);
        } catch (RollbackException ex) {
            // The failure paths release the document lock and both parent read locks with the same
            // level arguments that took them.
            releaseLockAndParentLocks(DOCUMENT_LOCK, DATABASE_LOCK, COLLECTION_LOCK, documentName, timeout, isInShutDown, new String[]{databaseName, collectionName});
            throw new RollbackOnlyException();
        } catch (SystemException ex) {
            releaseLockAndParentLocks(DOCUMENT_LOCK, DATABASE_LOCK, COLLECTION_LOCK, documentName, timeout, isInShutDown, new String[]{databaseName, collectionName});
            throw new ApplicationException("Error interacting with transaction", ex);
        }

        return lockHandle;
    }

    protected boolean acquireDocumentLock(String databaseName,
                                          String collectionName,
                                          String documentName,
                                          int timeout,
                                          boolean isInShutDown) throws LockingInterruptedException {
        return acquireDocumentLock(databaseName,
                                   collectionName,
                                   documentName,
                                   timeout,
                                   isInShutDown,
                                   UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    protected boolean acquireDocumentLock(String databaseName,
                                          String collectionName,
                                          String documentName,
                                          int timeout,
                                          boolean isInShutDown,
                                          long waitTime) throws LockingInterruptedException {
        // DOCUMENT_LOCK is level 2 with parents 1 and 0, passed as COLLECTION_LOCK down to
        // DATABASE_LOCK with names {database, collection}.
        return acquireLockAndParentLocks(DOCUMENT_LOCK,
                                         DATABASE_LOCK,
                                         COLLECTION_LOCK,
                                         documentName,
                                         timeout,
                                         isInShutDown,
                                         new String[]{databaseName, collectionName},
                                         waitTime);
    }

    /**
     * Dispatches on destination to an acquire with the default wait time; only the values in the
     * cases are accepted.
     */
    public long acquireLock(InternalEntryId id,
                            int timeout,
                            boolean isInShutDown,
                            int destination)
                            throws ApplicationException,  LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException {

        long lockHandle = 0;

        switch (destination){

            case DATABASE_LOCK:
                lockHandle = acquireDatabaseLock(id, timeout, isInShutDown);
                break;
            case COLLECTION_LOCK:
                lockHandle = acquireCollectionLock(id, timeout, isInShutDown);
                break;
            case DOCUMENT_NAME_LOCK:
                lockHandle = acquireDocumentLock(id, timeout, isInShutDown);
                break;
            default:
                // Any other destination raises an ApplicationException with code 05703, and no
                // lock is taken.
                ApplicationException appEx = new ApplicationException("Unknown destination in acquire lock");
                appEx.setCode("05703");
                throw appEx;
        }

        return lockHandle;
    }

    public long acquireNameLock(InternalEntryId id,
                                String resourceName,
                                int timeout,
                                boolean isInShutDown) throws ApplicationException,  LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException {

        return acquireNameLock(id,
                               resourceName,
                               timeout,
                               isInShutDown,
                               UpdateTimeoutConfiguration.getInstance().getJavaLockTimeout());
    }

    /**
     * Name lock: resourceName is the level-3 key, taken in the mode chosen by isInShutDown, with
     * read locks on the collection and the database; the id's document part plays no part in the
     * lock key.
     */
    public long acquireNameLock(InternalEntryId id,
                                String resourceName,
                                int timeout,
                                boolean isInShutDown,
                                long waitTime) throws ApplicationException,  LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException {

        String databaseName = id.getDatabaseId().getId();
        String collectionName = id.getCollectionId().getId();

        assertValidName(databaseName);
        assertValidName(collectionName);

        if (!acquireLockAndParentLocks(DOCUMENT_NAME_LOCK,
                                       DATABASE_LOCK,
                                       COLLECTION_LOCK,
                                       resourceName,
                                       timeout,
                                       isInShutDown,
                                       new String[]{databaseName,
                                                    collectionName},
                                       waitTime)) {

            DatabaseSynchronizationDeadLockException appEx = getExternalLockErrorException(id);

            if (m_isDebug)
                dumpLocks(appEx);

            throw appEx;
        }

        long lockHandle = nextLockHandle();

        try {
            // resourceName is kept in the description so a deferred release can free the same name
            // later.
            addToLockTable(id, timeout, DOCUMENT_NAME_LOCK, isInShutDown, resourceName, lockHandle);
        } catch (RollbackException ex) {
            releaseLockAndParentLocks(DOCUMENT_NAME_LOCK, DATABASE_LOCK, COLLECTION_LOCK, resourceName, timeout, isInShutDown, new String[]{databaseName, collectionName});
            throw new RollbackOnlyException();
        } catch (SystemException ex) {
            releaseLockAndParentLocks(DOCUMENT_NAME_LOCK, DATABASE_LOCK, COLLECTION_LOCK, resourceName, timeout, isInShutDown, new String[]{databaseName, collectionName});
            throw new ApplicationException("Unable to access transaction", ex);
        }

        return lockHandle;
    }

    /**
     * Records a lock that was just taken. A write-mode lock inside a transaction joins that
     * transaction's release list, and in debug mode every lock is also stored under its handle. If
     * synchronization registration fails, it throws before anything is recorded.
     */
    private void addToLockTable(InternalEntryId id, int timeout, int lockKind, boolean isInShutDown, String resourceName, long lockHandle) throws RollbackException, SystemException {

        //register synchronization so that we release lock on transaction completion.
        LockDescription ld = null;

        // Only write-mode locks inside a transaction are deferred; the public release methods skip
        // exactly this case, so each lock is released once, either by the caller or at completion.
        if (isInShutDown && inTransaction()) {

            // Stack, thread, session and request are captured for dumps and logs; the timeout
            // argument is kept in m_lockType and passed back as the timeout when the deferred lock
            // is released.
            ld = new LockDescription(
                                    id,
                                    resourceName,
                                    timeout,
                                    lockKind,
                                    isInShutDown,
                                    new Throwable(),
                                    Thread.currentThread(),
                                    RequestStateManager.getUserSession().getSessionId(),
                                    RequestStateManager.getRequestId(),
                                    lockHandle);

            // Fetched before taking m_transactionLockObject; the list is keyed by this Transaction
            // object, and afterCompletion finds it only through an equal key.
            Transaction trans = getCurrentTransaction();

            synchronized (m_transactionLockObject) {

                // This runs once for every recorded lock, so the same synchronization can be
                // registered more than once per transaction. The first afterCompletion removes the
                // list, and any later call finds null and does nothing. It runs before the lock is
                // recorded, so a failed registration leaves nothing in the list.
                registerSynchronization();

                // A list is created on a transaction's first recorded lock and holds every later
                // one in acquisition order.
                List locksInTransaction = m_locksAcquiredInTransaction.get(trans);

                if (locksInTransaction == null) {
                    locksInTransaction = new ArrayList();
                    m_locksAcquiredInTransaction.put(trans, locksInTransaction);
                }

                locksInTransaction.add(ld);
            }

            if (LockComponentLog.getInstance().isEnabled()) {
                LockComponentLog.getInstance().log(
                        new String[]{
                            "::addToLockTable()- Add Entry: " + id,
                            "is-exclusive: " + isInShutDown,
                            "name-string: " + resourceName,
                            "Lock handle:" + lockHandle,
                            "Current-thread: " + Thread.currentThread(),

                            "Session-id:  " +
                            RequestStateManager.getUserSession().getSessionId(),

                            "Request-id: " + RequestStateManager.getRequestId(),
                            "Transaction-id: " + trans.toString(),
                        });
            }
        }

        // Debug mode stores every lock, deferred or not, so validateLockKind can check release
        // arguments against what was recorded.
        if (m_isDebug) {

            synchronized (m_debugLockObject) {

                // Outside the deferred path no description exists yet, and the session may be
                // absent, which gives a null session id.
                if (ld == null) {
                    Session sess = RequestStateManager.getUserSession();
                    SessionId sessId = null;

                    if (sess != null)
                        sessId = sess.getSessionId();

                    ld = new LockDescription(
                            id,
                            resourceName,
                            timeout,
                            lockKind,
                            isInShutDown,
                            new Throwable(),
                            Thread.currentThread(),
                            sessId,
                            RequestStateManager.getRequestId(),
                            lockHandle);
                }

                // Keyed by the boxed handle; a repeated handle would replace the earlier
                // description.
                m_handleMap.put(new Long(lockHandle), ld);
            }
        }
    }

    /**
     * Prints the cause's stack and then every lock in the debug table to standard output, and does
     * nothing when debug is off; the acquire methods call it just before throwing the deadlock
     * exception.
     */
    public void dumpLocks(Throwable cause) {

        if (m_isDebug) {

            // Holding m_debugLockObject keeps puts and removes, which take the same monitor, out
            // while the synchronized map is iterated.
            synchronized (m_debugLockObject) {
                StringWriter sw = new StringWriter();
                PrintWriter writer = new PrintWriter(sw);

                cause.printStackTrace(writer);
                writer.println("Deadlock has occurred, dumping locks");

                for (Iterator iter = m_handleMap.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry nextEntry = (Map.Entry) iter.next();
                    LockDescription ld = (LockDescription) nextEntry.getValue();
                    writer.println(".....................................................");
                    writer.println("EntryId: " + ld.m_lockedEntryId.toUrl().toString());
                    writer.println("Lock Type: " + ld.m_lockType);
                    writer.println("Lock Kind: " + ld.m_lockKind);
                    writer.println("Exclusive: " + ld.m_lockExclusive);
                    writer.println("Handle: " + nextEntry.getKey());
                    writer.println("Thread: " + ld.m_lockThread);
                    writer.println("Session id: " + ld.m_sessionId);
                    writer.println("Request ID: " + ld.m_lockRequestId);
                    ld.m_lockStack.printStackTrace(writer);
                    writer.println();
                }

                System.out.println(sw.toString());

                // Closing a StringWriter has no effect, so any failure here is ignored.
                try {
                    writer.close();
                    sw.close();
                } catch (Exception ex) {
                    // ignore this
                }
            }
        }
    }

    /**
     * Record of one acquired lock: entry and name, level, mode and where it was taken. It serves
     * both as the deferred-release record and as the debug table value.
     */
    public static class LockDescription {

        /**
         * Its database, collection and document ids give the names the lock was taken on when it
         * is released later.
         */
        public InternalEntryId m_lockedEntryId;
        /**
         * Holds the timeout value given at acquisition; release reuses it as the timeout argument
         * and validateLockKind compares it.
         */
        public int m_lockType;
        /**
         * One of the four level constants; it selects the branch in releaseLocksInTransaction.
         */
        public int m_lockKind;
        /**
         * The resource name of a name lock; other levels store null.
         */
        public String m_lockName;
        /**
         * True for write mode, mirroring the isInShutDown argument at acquisition.
         */
        public boolean m_lockExclusive;
        /**
         * A Throwable created at acquisition, kept only for its stack trace in dumps.
         */
        public Throwable m_lockStack;
        public Thread m_lockThread;
        public SessionId m_sessionId;
        public String m_lockRequestId;
        /**
         * The handle returned to the caller, used to remove the debug entry on release.
         */
        public long m_lockHandle;

        /**
         * Constructor for LockDescription.
         */
        public LockDescription() {
            // Leaves every field at its default, so m_lockedEntryId must be set before matchKey is
            // called.
            super();
        }

        public LockDescription(
            InternalEntryId lockedEntryId,
            String lockName,
            int type,
            int lockKind,
            boolean lockExclusive,
            Throwable lockStack,
            Thread lockThread,
            SessionId sessionId,
            String lockRequestId,
            long lockHandle) {

            super();
            m_lockedEntryId = lockedEntryId;
            m_lockName = lockName;
            m_lockType = type;
            m_lockKind = lockKind;
            m_lockExclusive = lockExclusive;
            m_lockStack = lockStack;
            m_lockThread = lockThread;
            m_sessionId = sessionId;
            m_lockRequestId = lockRequestId;
            m_lockHandle = lockHandle;
        }

        /**
         * Compares the entry id only, so two name locks on one entry with different resource names
         * both match.
         */
        public boolean matchKey(InternalEntryId id) {
            return m_lockedEntryId.equals(id);
        }
    }

    /**
     * Releases a collection lock and its database read lock unless it is a write-mode lock inside
     * a transaction, which afterCompletion releases instead. Transaction-status errors and debug
     * mismatches are logged at debug level and not thrown.
     */
    public void releaseCollectionLock(InternalEntryId id,
                               int timeout,
                               boolean isInShutDown,
                               long lockHandle) {

        try {
            // release will be done on transaction completion
            if (!(isInShutDown && inTransaction())) {

                String databaseName = id.getDatabaseId().getId();
                String collectionName = id.getCollectionId().getId();

                assertValidName(databaseName);
                assertValidName(collectionName);

                // In debug mode the release is refused if the handle is unknown or its recorded
                // timeout, entry, mode or level differ; a refusal skips the release and leaves the
                // lock held.
                validateLockKind(id, timeout, isInShutDown, COLLECTION_LOCK, lockHandle);

                releaseCollectionLock(databaseName, collectionName, timeout, isInShutDown, lockHandle);
            }
        } catch (ApplicationException ex) {
            TraceLogMessage.debug(ex);
        } catch (SystemException ex) {
            TraceLogMessage.debug(ex);
        }
    }

    /**
     * Shared by the public release and the completion path, which passes recorded values, so no
     * validation happens here.
     */
    private void releaseCollectionLock(String databaseName,
                                       String collectionName,
                                       int timeout,
                                       boolean isInShutDown,
                                       long lockHandle) {
        releaseLockAndParentLocks(COLLECTION_LOCK,
                                  DATABASE_LOCK,
                                  DATABASE_LOCK,
                                  collectionName,
                                  timeout,
                                  isInShutDown,
                                  new String[]{databaseName});

        // The debug entry is dropped only after the locks themselves are released.
        removeLockFromTable(lockHandle);
    }

    /**
     * Database-level counterpart: one lock, no parents, with the same deferral and error handling.
     */
    public void releaseDatabaseLock(InternalEntryId id,
                                 int timeout,
                                 boolean isInShutDown,
                                 long lockHandle) {

        try {
            // release will be done on transaction completion
            if (!(isInShutDown && inTransaction())) {

                String databaseName = id.getDatabaseId().getId();

                assertValidName(databaseName);

                validateLockKind(id, timeout, isInShutDown, DATABASE_LOCK, lockHandle);

                releaseDatabaseLock(databaseName, timeout, isInShutDown, lockHandle);
            }
        } catch (ApplicationException ex) {
            TraceLogMessage.debug(ex);
        } catch (SystemException ex) {
            TraceLogMessage.debug(ex);
        }
    }

    private void releaseDatabaseLock(String databaseName,
                                     int timeout,
                                     boolean isInShutDown,
                                     long lockHandle) {

        releaseLock(DATABASE_LOCK,
                    databaseName,
                    timeout,
                    isInShutDown);
        removeLockFromTable(lockHandle);
    }

    /**
     * Document-level counterpart: releases the document lock plus the collection and database read
     * locks.
     */
    public void releaseDocumentLock(InternalEntryId id,
                                 int timeout,
                                 boolean isInShutDown,
                                 long lockHandle) {

        try {
            // release will be done on transaction completion
            if (!(isInShutDown && inTransaction())) {

                String databaseName = id.getDatabaseId().getId();
                String collectionName = id.getCollectionId().getId();
                String documentName = id.getDocumentId().getId();

                assertValidName(databaseName);
                assertValidName(collectionName);
                assertValidName(documentName);

                validateLockKind(id, timeout, isInShutDown, DOCUMENT_LOCK, lockHandle);

                releaseDocumentLock(databaseName, collectionName, documentName, timeout, isInShutDown, lockHandle);
            }
        } catch (ApplicationException ex) {
            TraceLogMessage.debug(ex);
        } catch (SystemException ex) {
            TraceLogMessage.debug(ex);
        }
    }

    private void releaseDocumentLock(String databaseName,
                                     String collectionName,
                                     String documentName,
                                     int timeout,
                                     boolean isInShutDown,
                                     long lockHandle) {

        releaseLockAndParentLocks(DOCUMENT_LOCK,
                                  DATABASE_LOCK,
                                  COLLECTION_LOCK,
                                  documentName,
                                  timeout,
                                  isInShutDown,
                                  new String[]{databaseName, collectionName});
        removeLockFromTable(lockHandle);
    }

    /**
     * Dispatches release on destination, using the same cases as the acquire dispatcher; an
     * unknown destination is only logged and nothing is released.
     */
    public void releaseLock(InternalEntryId id,
                            int timeout,
                            boolean isInShutDown,
                            int destination,
                            long lockHandle) {

        switch (destination){

            case DATABASE_LOCK:
                releaseDatabaseLock(id, timeout, isInShutDown, lockHandle);
                break;
            case COLLECTION_LOCK:
                releaseCollectionLock(id, timeout, isInShutDown, lockHandle);
                break;
            case DOCUMENT_NAME_LOCK:
                releaseDocumentLock(id, timeout, isInShutDown, lockHandle);
                break;
            default:
                TraceLogMessage.debug("Unknown destinitation in release lock.");
        }
    }

    /**
     * Releases one lock in the mode given by isInShutDown for the owner resolved as in
     * acquireLock, then removes the map entry if the lock can be removed.
     */
    protected void releaseLock(int lockLevel, String lockName, int timeout, boolean isInShutDown) {

        // The only difference from acquireLock's lookup is the false last argument; if the name
        // has no entry, getLock creates one.
        ReentrantIdentifiableWriterPreferenceReadWriteLock lock = getLock(lockLevel, lockName, timeout, false);

        Session sess = RequestStateManager.getUserSession();
        Xid xid = RequestStateManager.getActiveXid();
        Xid xidInTran = null;

        if (xid == null)
            xidInTran = ((TLTransactionManager)getTransactionManager()).getTransactionId(sess);
        else
            xidInTran = ((TLTransactionManager)getTransactionManager()).getXidInTransaction(xid);

        // Must resolve to the owner used at acquisition for the release to match it.
        Xid lockOwner = (xidInTran == null ? SessionXidLock.getInstance().getSessionIdLockObject() : xidInTran);

        if (isInShutDown) {
            lock.writeLock().release(lockOwner);
        } else {
            lock.readLock().release(lockOwner);
        }

        // A first check outside the level monitor avoids taking it while the lock is still in use.
        if (lock.isRemovable()) {
            synchronized (m_lockObject[lockLevel]) {

                Map lockMap = m_lockMap[lockLevel];

                // Another thread may have fetched this gatekeeper through getLock since the first
                // check, so the value and isRemovable are checked again under the level monitor
                // before the name is removed.
                ReferencingReadWriteLock gatekeeper = ((ReferencingReadWriteLock) lockMap.get(lockName));

                // check again and if lock is unused then remove from the table
                if (gatekeeper != null && gatekeeper.getValue() == 0) {
                    if (lock.isRemovable())
                        lockMap.remove(lockName);
                }
            }
        }
    }

    /**
     * Releases the target lock at level maxParent in the given mode, then read locks from level
     * minLevel down to minParent, pairing names from the end of parentNames. For a document, with
     * maxParent 2, minParent 0, minLevel 1 and names {db, coll}, it releases the document, then
     * index (2-1)-(1-1)=1, coll, at level 1, then index 1-(1-0)=0, db, at level 0.
     */
    private void releaseLockAndParentLocks(int maxParent,
                                           int minParent,
                                           int minLevel,
                                           String collectionName,
                                           int timeout,
                                           boolean isInShutDown,
                                           String[] parentNames) {

        releaseLock(maxParent, collectionName, timeout, isInShutDown);

        int parentNameIndex = 0;
        for (int parentIndex = minLevel; parentIndex >= minParent; parentIndex--) {
            parentNameIndex = (parentNames.length - 1) - (minLevel - parentIndex);

            releaseLock(parentIndex, parentNames[parentNameIndex], timeout, false);
        }
    }

    /**
     * Releases the name lock <i>resourceName</i> of the given entry, unless it
     * is an exclusive lock held until the current transaction completes.
     *
     * @param resourceName is the name of the lock
     * @param isInShutDown specifies the lock exclusivity
     */
    public void releaseNameLock(InternalEntryId id,
                               String resourceName,
                               boolean isInShutDown,
                               int timeout,
                               long lockHandle) throws ApplicationException {

        // Unlike the other public releases, a transaction-status failure or a debug mismatch from
        // validateLockKind reaches the caller as ApplicationException.
        try {
            // release will be done on transaction completion
            if (!(isInShutDown && inTransaction())) {
                String databaseName = id.getDatabaseId().getId();
                String collectionName = id.getCollectionId().getId();

                assertValidName(databaseName);
                assertValidName(collectionName);

                validateLockKind(id, timeout, isInShutDown, DOCUMENT_NAME_LOCK, lockHandle);

                releaseNameLock(databaseName, collectionName, resourceName, timeout, isInShutDown, lockHandle);
            }
        } catch (SystemException ex) {
            throw new ApplicationException("Error interacting with transaction", ex);
        }
    }

    /**
     * resourceName is the level-3 key, with the collection and database read locks released after
     * it.
     */
    private void releaseNameLock(String databaseName,
                                 String collectionName,
                                 String resourceName,
                                 int timeout,
                                 boolean isInShutDown,
                                 long lockHandle) {

        releaseLockAndParentLocks(DOCUMENT_NAME_LOCK,
                          DATABASE_LOCK,
                          COLLECTION_LOCK,
                          resourceName,
                          timeout,
                          isInShutDown,
                          new String[]{databaseName,
                                       collectionName});
        removeLockFromTable(lockHandle);
    }

    /**
     * In debug mode a missing handle is only warned about; outside debug nothing is tracked, so
     * the call does nothing.
     */
    private void removeLockFromTable(long lockHandle) {

        if (m_isDebug) {

            synchronized (m_debugLockObject) {
                LockDescription dbLock = m_handleMap.remove(new Long(lockHandle));

                if (dbLock == null)
                    TraceLogMessage.warn("Attempt to remove lock with handle that doesn't exist: " + lockHandle);
            }
        }
    }

    public void setLockTimeout(long timeout) {

    }

    /**
     * Returns the lock for lockName at lockLevel, creating and storing a new gatekeeper when none
     * exists; the last argument is passed unchanged to getReadWriteLock.
     */
    protected ReentrantIdentifiableWriterPreferenceReadWriteLock getLock(int lockLevel, String lockName, int timeout, boolean isInShutDown )
    {
        ReentrantIdentifiableWriterPreferenceReadWriteLock lock = null;

        // Lookup and insert happen under one monitor, so two threads asking for a new name get the
        // same gatekeeper.
        synchronized (m_lockObject[lockLevel])
        {
            Map lockMap = m_lockMap[lockLevel];

            ReferencingReadWriteLock gatekeeper = ((ReferencingReadWriteLock) lockMap.get(lockName));

            if (gatekeeper == null)
            {
                gatekeeper = new ReferencingReadWriteLock();
                lockMap.put(lockName, gatekeeper);
            }

            if (isInShutDown)
                lock = gatekeeper.getReadWriteLock(true);
            else
                lock = gatekeeper.getReadWriteLock(false);
        }

        return lock;
    }

    /**
     * Variant calling the no-argument getReadWriteLock, used by getSessionsWaitingOnLock; it too
     * creates an entry for a name not yet in the map.
     */
    protected ReentrantIdentifiableWriterPreferenceReadWriteLock getLock(int lockLevel, String lockName, int timeout)
    {
        ReentrantIdentifiableWriterPreferenceReadWriteLock lock = null;

        synchronized (m_lockObject[lockLevel])
        {
            Map lockMap = m_lockMap[lockLevel];

            ReferencingReadWriteLock gatekeeper = ((ReferencingReadWriteLock) lockMap.get(lockName));

            if (gatekeeper == null)
            {
                gatekeeper = new ReferencingReadWriteLock();
                lockMap.put(lockName, gatekeeper);
            }

            lock = gatekeeper.getReadWriteLock();

        }

        return lock;
    }


    /**
     * Plain Java assert, active only when assertions are enabled; otherwise null or empty names go
     * on to the maps.
     */
    private static void assertValidName(String name) {
        assert (name != null && name.length() > 0) : "Invalid lock name. [" + name + "]";
    }

    /**
     * Synchronized on the instance, the same monitor as the wait-list methods, so concurrent
     * callers get distinct handles; the first handle is 1.
     */
    private synchronized long nextLockHandle() {

        if (m_currentHandle > Long.MAX_VALUE)
            m_currentHandle = 0;

        return ++m_currentHandle;
    }

    /**
     * Debug-only check that a release names the lock its handle was issued for. The handle must
     * exist, and its timeout, entry id, mode and level must equal the arguments; otherwise an
     * ApplicationException says which one differed. It reads m_handleMap without m_debugLockObject
     * and relies on the synchronized map for single lookups.
     */
    private void validateLockKind(InternalEntryId id, int timeout, boolean isInShutDown, int lockKind, long lockHandle)
        throws ApplicationException {

        if (m_isDebug) {

            LockDescription dbDesc = m_handleMap.get(lockHandle);

            if (dbDesc == null)
                throw new ApplicationException("Unable to find lock description for lock handle");

            if (dbDesc.m_lockType != timeout)
                throw new ApplicationException("Lock type mismatch on release");

            if (!dbDesc.m_lockedEntryId.equals(id))
                throw new ApplicationException("Lock entry id mismatch on release");

            if (dbDesc.m_lockExclusive != isInShutDown)
                throw new ApplicationException("Lock exclusivity mismatch on release.");

            if (dbDesc.m_lockKind != lockKind)
                throw new ApplicationException("Lock kind mismatch on release");
       }
    }

    /**
     * Snapshot of the deferred-release table under its monitor.
     */
    public Map getLocksMap() {
        Map result = new HashMap();

        synchronized (m_transactionLockObject) {

            for (Iterator iter = m_locksAcquiredInTransaction.entrySet().iterator(); iter.hasNext();) {
                Map.Entry nextEntry = (Map.Entry) iter.next();

                // Each list is copied, so later adds or the removal in afterCompletion don't
                // change the result, though the LockDescription objects are shared.
                result.put(nextEntry.getKey(), new ArrayList((List) nextEntry.getValue()));
            }
        }
        return result;
    }

    /**
     * Lists the session ids waiting in attempt on the named lock as strings, readers first and
     * then writers; the list is empty unless debug mode filled the wait lists.
     */
    public synchronized List<String> getSessionsWaitingOnLock(int lockLevel, int timeout, String lockName) {
        ReentrantIdentifiableWriterPreferenceReadWriteLock lock = getLock(lockLevel, lockName, timeout);

        List<String> result = new ArrayList<String>();
        List writersList = null;

        if (m_readersWaitingOnLocks.get(lock) != null) {
            writersList = (List) m_readersWaitingOnLocks.get(lock);
            for (int index = 0; index < writersList.size(); index++) {
                result.add(writersList.get(index).toString());
            }
        }

        if (m_writersWaitingOnLocks.get(lock) != null) {
            writersList = (List) m_writersWaitingOnLocks.get(lock);
            for (int index = 0; index < writersList.size(); index++) {
                result.add(writersList.get(index).toString());
            }
        }

        return result;
    }

    /**
     * Debug only; appends the waiting session id to the lock's writer list and creates the list on
     * first use, so a session waiting twice on one lock appears twice.
     */
    private synchronized void addWriterToLockWaitList(ReentrantIdentifiableWriterPreferenceReadWriteLock lock, Object txid) {

        if (m_isDebug) {
            List writerList = (List) m_writersWaitingOnLocks.get(lock);

            if (writerList == null) {
                writerList = new LinkedList();
                m_writersWaitingOnLocks.put(lock, writerList);
            }

            writerList.add(txid);
        }
    }

    /**
     * Reader-side twin of addWriterToLockWaitList, filling m_readersWaitingOnLocks.
     */
    private synchronized void addReaderToLockWaitList(ReentrantIdentifiableWriterPreferenceReadWriteLock lock, Object txid) {

        if (m_isDebug) {
            List readerList = (List) m_readersWaitingOnLocks.get(lock);

            if (readerList == null) {
                readerList = new LinkedList();
                m_readersWaitingOnLocks.put(lock, readerList);
            }

            readerList.add(txid);
        }
    }

    /**
     * Removes one occurrence of the id and drops the lock's key once its list is empty, so the map
     * only holds locks with waiters.
     */
    private synchronized void removeWriterFromLockWaitList(ReentrantIdentifiableWriterPreferenceReadWriteLock lock, Object txid) {

        if (m_isDebug) {
            List writerList = (List) m_writersWaitingOnLocks.get(lock);

            if (writerList != null) {
                writerList.remove(txid);

                if (writerList.isEmpty())
                    m_writersWaitingOnLocks.remove(lock);
            }
        }
    }

    /**
     * Reader-side twin of removeWriterFromLockWaitList.
     */
    private synchronized void removeReaderFromLockWaitList(ReentrantIdentifiableWriterPreferenceReadWriteLock lock, Object txid) {

        if (m_isDebug) {

            List readerList = (List) m_readersWaitingOnLocks.get(lock);

            if (readerList != null) {
                readerList.remove(txid);

                if (readerList.isEmpty())
                    m_readersWaitingOnLocks.remove(lock);
            }
        }
    }

    /**
     * Registers this manager as a Synchronization on the current transaction, and does nothing
     * outside a transaction.
     */
    private void registerSynchronization() throws RollbackException, SystemException {
        if (inTransaction()) {
            getCurrentTransaction().registerSynchronization(this);
        }
    }

    /**
     * Releases every lock recorded for trans, using the values stored at acquisition.
     */
    private void releaseLocksInTransaction(Transaction trans) {

        List locksToRelease;

        synchronized (m_transactionLockObject) {

            // The list is taken out under the monitor and the releases run after the monitor is
            // released, so releases that wait on level monitors don't hold up isLocked or
            // addToLockTable for other transactions.
            locksToRelease = m_locksAcquiredInTransaction.remove(trans);
        }
        if (locksToRelease != null) {

            for (Iterator iter = locksToRelease.iterator(); iter.hasNext();) {

                LockDescription ld = (LockDescription) iter.next();

                if (LockComponentLog.getInstance().isEnabled()) {
                    LockComponentLog.getInstance().log(
                            new String[]{
                                "::releaseLocksInTransaction()- Release Entry: " + ld.m_lockedEntryId,
                                "is-exclusive: " + ld.m_lockExclusive,
                                "name-string: " + ld.m_lockName,
                                "Lock handle:" + ld.m_lockHandle,
                                "Current-thread: " + Thread.currentThread(),

                                "Session-id:  " +
                                RequestStateManager.getInstance().getUserSession().getSessionId(),

                                "Request-id: " + RequestStateManager.getInstance().getRequestId(),
                                "Transaction-id: " + trans.toString(),
                            });
                }

                // m_lockKind picks the release path; each path calls the private release, which
                // skips validateLockKind and then removes the debug entry by handle.
                switch (ld.m_lockKind){

                    case DATABASE_LOCK:
                        releaseDatabaseLock(ld.m_lockedEntryId.getDatabaseId().getId(), ld.m_lockType, ld.m_lockExclusive, ld.m_lockHandle);
                        break;

                    case COLLECTION_LOCK:
                        releaseCollectionLock(ld.m_lockedEntryId.getDatabaseId().getId(),
                                ld.m_lockedEntryId.getCollectionId().getId(),
                                ld.m_lockType,
                                ld.m_lockExclusive,
                                ld.m_lockHandle);
                        break;

                    case DOCUMENT_LOCK:
                        releaseDocumentLock(ld.m_lockedEntryId.getDatabaseId().getId(),
                                ld.m_lockedEntryId.getCollectionId().getId(),
                                ld.m_lockedEntryId.getDocumentId().getId(),
                                ld.m_lockType,
                                ld.m_lockExclusive,
                                ld.m_lockHandle);
                        break;

                    case DOCUMENT_NAME_LOCK:
                        releaseNameLock(ld.m_lockedEntryId.getDatabaseId().getId(),
                                ld.m_lockedEntryId.getCollectionId().getId(),
                                ld.m_lockName,
                                ld.m_lockType,
                                ld.m_lockExclusive,
                                ld.m_lockHandle);
                        break;
                    default:
                        // An unexpected kind ends the loop with an exception, and locks later in
                        // the list stay held.
                        throw new RuntimeException("found no lock type matched on release.");
                }
            }
        }
    }

    /**
     * Determines is a transaction is active.
     *
     * @return whether in or not in a transaction
     * @throws SystemException
     */
    private boolean inTransaction() throws SystemException {
        // Any status other than STATUS_NO_TRANSACTION counts as in a transaction, including
        // marked-rollback, committing and rolled-back states.
        return getTransactionManager().getStatus() != Status.STATUS_NO_TRANSACTION;
    }

    /**
     * Every transaction call goes through the server's manager; acquireLock and releaseLock cast
     * it to TLTransactionManager to resolve lock owners.
     */
    private TransactionManager getTransactionManager() {
        return Server.getInstance().getTransactionManager();
    }

    private Transaction getCurrentTransaction() throws SystemException {
        return getTransactionManager().getTransaction();
    }

    /**
     * Builds the exception thrown when a lock wait runs out.
     */
    public static DatabaseSynchronizationDeadLockException getExternalLockErrorException(InternalEntryId id) {
        DatabaseSynchronizationDeadLockException appEx =
            new DatabaseSynchronizationDeadLockException();

        try {
            Object lockInfo = new ExternalEntryId(id);
            appEx.setArguments(lockInfo.toString());
        } catch (TLException ex) {
            TraceLogMessage.error("Failed to set the external form of lock error.", ex);
            // If building the external form fails, the message argument falls back to the internal
            // id's text.
            appEx.setArguments(id.toString());
        }

        return appEx;
    }
}
