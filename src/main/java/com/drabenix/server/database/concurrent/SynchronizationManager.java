package com.drabenix.server.database.concurrent;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DatabaseSynchronizationDeadLockException;
import com.drabenix.error.server.LockingInterruptedException;
import com.drabenix.error.transaction.RollbackOnlyException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.exception.ApplicationException;

/**
 * An interface for use by the application to perform actions on a synchronization
 * manager.
 */
public interface SynchronizationManager
{
	/** Used to denote a read lock operation */
	public static final int LOCK_TYPE_READ = 0;
	/** Used to denote a write lock operation */
	public static final int LOCK_TYPE_WRITE = 1;
	/** The number of available lock types */
	public static final int NUM_LOCK_TYPES = 2;
	
	/** Used to specify lock actions against a Database */
	public static final int DESTINATION_DATABASE = 0;
	/** Used to specify lock actions against a Collection */
	public static final int DESTINATION_COLLECTION = 1;
	/** Used to specify lock actions against a Document */
	public static final int DESTINATION_DOCUMENT = 3;
	
	/** Signifies no lock is held on an entity */
	public static final long NO_LOCK_HANDLE = 0;
	
	/** The maximum time to wait for a lock request to be granted. */
	public void setLockTimeout(long milli);
	
	/**
	 * Acquires a lock on the given destination type.
	 * 
	 * @param entry the EntryId wrapper for the entity being locked.
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
	 * @param destination the destination type for this lock
	 * @return a hash code used as a unique value to store this lock in the system.
	 * 
	 * @exception ApplicationException
	 * @exception LockingInterruptedException
	 * @exception DatabaseSynchronizationDeadLockException
	 * @exception RollbackOnlyException
	 */
	public long acquireLock(InternalEntryId entry, int lockType, boolean lock, int destination) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;
	
	/**
	 * Acquires a database lock.  Database locks are distinctive from others in that
	 * they are not re-entrant.
	 * 
	 * @param entry the EntryId wrapper for a Database being locked.
	 * @param lockType one of six possible integers that correspond to read lock and write lock and the destination type
	 * @param lock lock if true, unlock if false 
  	 * @return a hash code used as a unique value to store this lock in the system
	 * 
	 * @exception ApplicationException
	 * @exception LockingInterruptedException
	 * @exception DatabaseSynchronizationDeadLockException
	 * @exception RollbackOnlyException
	 */
	public long acquireDatabaseLock(InternalEntryId entry, int lockType, boolean lock) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;
	
	/**
	 * Acquires a database lock, waiting at most the given timeout.
	 * 
	 * @param timeout timeout for waiting for an aquired new lock
	 * @return a hash code used as a unique value to store this lock in the system
	 */
	public long acquireDatabaseLock(InternalEntryId entry, int lockType, boolean lock, long timeout) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;
	/**
	 * Acquires a collection lock.  Collection locks are distinctive from others in that
	 * they are not re-entrant.
	 * 
	 * @param entry - the EntryId wrapper for a Collection being locked.
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
     * @return a hash code used as a unique value to store this lock in the system
	 * 
	 * @exception ApplicationException
	 * @exception LockingInterruptedException
	 * @exception DatabaseSynchronizationDeadLockException
	 * @exception RollbackOnlyException
	 */
	public long acquireCollectionLock(InternalEntryId entry, int lockType, boolean lock) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;
	
	/**
	 * Acquires a collection lock.  Collection locks are distinctive from others in that
	 * they are not re-entrant.
	 * 
	 * @param entry - the EntryId wrapper for a Collection being locked.
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
     * @param timeout timeout for waiting for an aquired new lock
     * @return a hash code used as a unique value to store this lock in the system
	 * 
	 * @exception ApplicationException
	 * @exception LockingInterruptedException
	 * @exception DatabaseSynchronizationDeadLockException
	 * @exception RollbackOnlyException
	 */
	public long acquireCollectionLock(InternalEntryId entry, int lockType, boolean lock, long timeout) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;	

	/**
	 * Acquires a document lock.  Document locks are distinctive from others in that
	 * they are re-entrant.
	 * 
	 * @param entry - the EntryId wrapper for a Document being locked.
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
	 * @return a hash code used as a unique value to store this lock in the system
	 * 
	 * @exception ApplicationException
	 * @exception LockingInterruptedException
	 * @exception DatabaseSynchronizationDeadLockException
	 * @exception RollbackOnlyException
	 */
	public long acquireDocumentLock(InternalEntryId entry, int lockType, boolean lock) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;
	
	/**
	 * Acquires a document lock.  Document locks are distinctive from others in that
     * they are re-entrant.
	 * 
	 * @param entry - the EntryId wrapper for a Document being locked.
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
	 * @param timeout timeout for waiting for an aquired new lock
     * @return a hash code used as a unique value to store this lock in the system
	 * 
	 * @exception ApplicationException
	 * @exception LockingInterruptedException
	 * @exception DatabaseSynchronizationDeadLockException
	 * @exception RollbackOnlyException	 */
	public long acquireDocumentLock(InternalEntryId entry, int lockType, boolean lock, long timeout) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;
		
	/**
	 * Acquires a name lock.  String locks are distinctive from others in that
	 * they are not re-entrant.  This means that a read locked string can be
	 * upgraded to a write lock by the same thread.
	 * 
	 * @param entry - the EntryId wrapper for a Collection being locked.
	 * @param name - the name to lock against
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
     * @return a hash code used as a unique value to store this lock in the system
	 * 
	 * @exception ApplicationException
	 * @exception LockingInterruptedException
	 * @exception DatabaseSynchronizationDeadLockException
	 * @exception RollbackOnlyException
	 */
	public long acquireNameLock(InternalEntryId entry, String name, int lockType, boolean lock) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;
	
	/**
	 * Acquires a name lock.  String locks are distinctive from others in that
	 * they are not re-entrant.  This means that a read locked string can be
	 * upgraded to a write lock by the same thread.
	 * 
	 * @param entry - the EntryId wrapper for a Collection being locked.
	 * @param name - the name to lock against
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
     * @param timeout timeout for waiting for an aquired new lock
     * @return a hash code used as a unique value to store this lock in the system
	 * 
	 * @exception ApplicationException
	 * @exception LockingInterruptedException
	 * @exception DatabaseSynchronizationDeadLockException
	 * @exception RollbackOnlyException
	 */
	public long acquireNameLock(InternalEntryId entry, String name, int lockType, boolean lock, long timeout) throws ApplicationException, LockingInterruptedException, DatabaseSynchronizationDeadLockException, RollbackOnlyException;
	
	/**
	 * Release an acquired lock<br>
	 * Lock * call with the Database, Collection or Document entity
	 * Lock readOrWrite - lock read = false, write = true
	 * Unlock - destination type, lockType and lockHandle
	 * 
	 * @param entry - an entry being locked
	 * @param destination - the destination type for this Lock
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param write true for a write lock, false for a read lock
	 * @param lockHandle locking handle to identify the lock being released
	 * 
	 * @exception ApplicationException
	 */
	public void releaseLock(InternalEntryId entry, int lockType, boolean write, int destination, long lockHandle) throws ApplicationException;
	
	/**
	 * Unlocks the specified database id with the specified access type
	 * pre-condition:  entity are identical to the entity used in lock call
	 * 
	 * @param entry
	 * @param name
	 * @param write
	 * @param lockType
	 * @param lockHandle locking handle to identify the lock being released
	 * @throws ApplicationException
	 */
	public void releaseNameLock(InternalEntryId entry, String name, boolean write, int lockType, long lockHandle) throws ApplicationException;
	
	/**
	 * release a lock for a database entity
	 * Unlock - lockType and lockHandle
	 * NOTE:  Should only be called when releasing a Database entity lock
	 * 
	 * @param entry - an entry previously used in call for acquireDatabaseLock
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
	 * @param lockHandle using to identify a specific lock element
	 * @throws ApplicationException
	 */
	public void releaseDatabaseLock(InternalEntryId entry, int lockType, boolean lock, long lockHandle) throws ApplicationException;
	
	/**
	 * release a lock for a collection entity
	 * Unlock - lockType and lockHandle
	 * NOTE:  Should only be called when releasing a Collection entity lock
	 * 
	 * @param entry - an entry previously used in call for acquireCollectionLock
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
	 * @param lockHandle using to identify a specific lock element
	 * @throws ApplicationException
	 */
	public void releaseCollectionLock(InternalEntryId entry, int lockType, boolean lock, long lockHandle) throws ApplicationException;

	/**
	 * release a lock for a document entity
	 * Unlock - lockType and lockHandle
	 * NOTE:  Should only be called when releasing a Document entity lock
	 * 
	 * @param entry - an entry previously used in call for acquireDocumentLock
	 * @param lockType one of six possible values:  Database read, Database write, Collection read,
	 * Collection write, Document read, Document write
	 * @param lock lock if true, unlock if false
	 * @param lockHandle using to identify a specific lock element
	 * @throws ApplicationException
	 */
	public void releaseDocumentLock(InternalEntryId entry, int lockType, boolean lock, long lockHandle) throws ApplicationException;

	
    /**
     * Returns whether the entry is locked.
     */
    public boolean isLocked(InternalEntryId entry) throws TLException;
}
