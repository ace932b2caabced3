/*
 * Locks a single document exclusively through the server synchronization manager, keeping the
 * returned handle so release can give back the same lock; a nonzero handle means held, and acquire
 * reports true only when this call took the lock.
 */
package com.drabenix.server.lock;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;

public class ExclusiveDocumentLock implements Lock
{

	private InternalEntryId m_internalEntryId;

	/**
	 * Volatile so the unsynchronized checks in acquire and release see the latest handle.
	 */
	private volatile long m_lockHandle;

	public ExclusiveDocumentLock( Id parDocumentId )
	{
		initInternalEntryId( parDocumentId );
		m_lockHandle = 0;
	}

	public ExclusiveDocumentLock( InternalEntryId parInternalEntryId )
	{
		m_internalEntryId = parInternalEntryId;
		m_lockHandle = 0;
	}

	public boolean acquire() throws TLException
	{
		boolean theIsEntryLockedTo = false;

		if ( !isLocked() )
		{
			synchronized ( this )
			{
				if ( !isLocked() )
				{
					m_lockHandle = Server.getInstance().getServerSynchronizationManager().acquireDocumentLock(
							m_internalEntryId,
							1,
							true );

					theIsEntryLockedTo = true;
				}
			}
		}

		return theIsEntryLockedTo;
	}

	public boolean isLocked()
	{
		return m_lockHandle != 0;
	}

	public void release() throws TLException
	{
		if ( isLocked() )
		{
			synchronized ( this )
			{
				if ( isLocked() )
				{

					Server.getInstance().getServerSynchronizationManager().releaseDocumentLock(
							m_internalEntryId,
							1,
							true,
							m_lockHandle );

					m_lockHandle = 0;
				}
			}
		}
	}

	/**
	 * Derives the ids from the document id's parents: its parent is taken as the collection and
	 * that collection's parent as the database.
	 */
	private void initInternalEntryId( Id parDocumentId )
	{
		m_internalEntryId = new InternalEntryId();

		Id theCollectionId = parDocumentId.getParentId();
		m_internalEntryId.setDatabaseId( theCollectionId.getParentId() );
		m_internalEntryId.setCollectionId( theCollectionId );
		m_internalEntryId.setDocumentId( parDocumentId );

	}

}
