/*
 * Locks one document in the admin database's user collection exclusively through the server
 * synchronization manager; acquire and release use the same double check as the other exclusive
 * locks and a nonzero handle means held.
 */
package com.drabenix.server.lock;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;

public class ExclusiveUserDocumentLock implements Lock
{

	private InternalEntryId m_internalEntryId;

	private volatile long m_lockHandle;

	public ExclusiveUserDocumentLock( Id parDocumentId )
	{
		initInternalEntryId( parDocumentId );
		m_lockHandle = 0;
	}

	public ExclusiveUserDocumentLock( InternalEntryId parInternalEntryId )
	{
		m_internalEntryId = parInternalEntryId;
		m_lockHandle = 0;
	}

	public boolean acquire() throws TLException
	{
		boolean theIsEntryLockedTo = false;

		// A second check inside the monitor keeps two threads from both taking the lock after
		// passing this one.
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

	private void initInternalEntryId( Id parDocumentId )
	{
		// Only the document id comes from the caller; database and collection are always the admin
		// database and its user collection.
		m_internalEntryId = new InternalEntryId(
				DatabaseId.ADMIN_DATABASE,
				CollectionId.USER_COLLECTION,
				parDocumentId );

	}

}
