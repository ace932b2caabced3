/*
 * Holds one exclusive document lock on the descriptor document that stands for a collection in the
 * admin database's collection of collections, taken and given back through the server
 * synchronization manager; a nonzero handle means held.
 */
package com.drabenix.server.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.server.Server;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;

public class ExclusiveCollectionLock implements Lock
{

	private final CollectionId m_toLockCollectionId;

	/**
	 * Handle from the synchronization manager, kept so release can return the same lock; zero
	 * means nothing held.
	 */
	private long m_lockHandle;

	public ExclusiveCollectionLock( CollectionId parCollectionId )
	{
		m_toLockCollectionId = parCollectionId;
		m_lockHandle = 0;
	}

	public boolean acquire() throws TLException
	{
		boolean theIsEntryLockedTo = false;

		// The check outside the monitor returns false at once when already held; the repeated
		// check inside stops two racing threads from both acquiring.
		if ( !isLocked() )
		{
			synchronized ( this )
			{
				if ( !isLocked() )
				{
					InternalEntryId theInternalEntryId = getCollectionDescriptorDocumentEntryId();

					m_lockHandle = Server.getInstance().getServerSynchronizationManager().acquireDocumentLock(
							theInternalEntryId,
							1,
							true );

					theIsEntryLockedTo = true;
				}
			}
		}

		return theIsEntryLockedTo;
	}

	private InternalEntryId getCollectionDescriptorDocumentEntryId()
			throws IdCreationException
	{
		InternalEntryId theEntry = getAdminCollectionEntryId();

		// A fresh entry id is built on each call, so acquire and release address the same
		// document: the collection-of-collections id paired with the locked collection's id.
		theEntry.setDocumentId( new DocumentId(
				CollectionId.COLLECTION_COLLECTION,
				m_toLockCollectionId.getId() ) );
		return theEntry;
	}

	private static InternalEntryId getAdminCollectionEntryId()
	{
		return new InternalEntryId(
				DatabaseId.ADMIN_DATABASE,
				CollectionId.COLLECTION_COLLECTION );
	}

	public synchronized boolean isLocked()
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
					InternalEntryId theInternalEntryId = getCollectionDescriptorDocumentEntryId();

					Server.getInstance().getServerSynchronizationManager().releaseDocumentLock(
							theInternalEntryId,
							1,
							true,
							m_lockHandle );

					// Resetting to zero lets a later acquire lock again and makes further release
					// calls do nothing.
					m_lockHandle = 0;
				}
			}
		}
	}

}
