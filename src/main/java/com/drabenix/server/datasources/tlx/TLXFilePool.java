package com.drabenix.server.datasources.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidCollectionIdException;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.ntask.Queue;

/**
 *
 * TLXFilePool provides a mechanism for
 * recycling TLXFile objects across multiple
 * calls. Typical access should be restricted
 * to the TLXFile objects provided by a pool's
 * collection to prevent memory leaks, i.e., a
 * file pool has reference to a TLXFile that
 * comes from another collection. The caller
 * is responsible for destroying TLXFile objects
 * when they have finished with them.
 *
 */
public class TLXFilePool
{
	/**
	 * At most 30 idle files are kept. Files checked in beyond that go straight back to the
	 * resource manager.
	 */
	private static final int MAX_ALLOWED = 30;

	private final Queue m_queue = new Queue();
	private final Id    m_collectionId;

	/**
	 * Constructs a TLXFilePool object for a
	 * specific collection.
	 */
	private TLXFilePool(Id collectionId)
	{
		m_collectionId = collectionId;
	}

	/**
	 * Creates a TLXFilePool for the specified
	 * collection's identifier if possible.
	 * Returns null if a pool cannot be made.
	 */
	public static TLXFilePool create(Id collectionId)
	{
		// Stays null for collections of internal databases, and on any exception, which is logged
		// as a warning. Callers must handle a null pool.
		TLXFilePool pool = null;

		try {
			// only collections of non-internal databases get a pool
			Id parentId = collectionId.getParentId();
			DatabaseInstanceFactory factory;
			factory = DatabaseInstanceFactory.getInstance();
			if (!factory.getDatabase(parentId).isInternal())
				pool = new TLXFilePool(collectionId);
		}
		catch(Exception ex)
		{
			ServerRuntime runtime;
			runtime = ServerRuntime.getInstance();
			runtime.getSystemLog().warn("Unable to create a file pool.", ex);
		}

		return pool;
	}

	/**
	 * Obtains a handle to a TLXFile object for the
	 * collection of the supplied entry identifier.
	 */
	public TLXFile checkOut(InternalEntryId entryId)
	    throws TLException
	{
		// Checking the collection first keeps a file from another collection from ever leaving or
		// entering this pool.
		verify(entryId.getCollectionId());
		TLXFile tlxFile;

		if (!m_queue.isEmpty()) {
			// A queued file may have served a different entry of the same collection. It is
			// reenlisted before reuse.
			tlxFile = (TLXFile)m_queue.dequeue();
			tlxFile.reenlist();
		}
		else {
			TLXResourceManager rm;
			rm = TLXResourceManager.getInstance();
			tlxFile = rm.acquireTLXFile(entryId);
		}

		return tlxFile;
	}

	/**
	 *
	 * Puts a handle to a TLXFile object that
	 * was obtained through this pool back
	 * in the pool so it can be recycled.
	 */
	public void checkIn(TLXFile tlxFile)
	    throws TLException
	{
		// A file from another collection throws here and is neither queued nor released.
		verify(tlxFile.getInternalEntryId().getCollectionId());

		if (m_queue.size() < MAX_ALLOWED) {
			m_queue.queue(tlxFile);
		}
		else {
			TLXResourceManager rm;
			rm = TLXResourceManager.getInstance();
			rm.releaseTLXFile(tlxFile);
		}
	}

	/**
	 * Destroys all TLXFile objects that are currently
	 * in the pool queue.
	 */
	public synchronized void destroy()
	    throws TLException
	{
		// Only idle files are released. Files still checked out remain the caller's to release.
		while (!m_queue.isEmpty()) {
			TLXFile tlxFile = (TLXFile)m_queue.dequeue();
			TLXResourceManager rm;
			rm = TLXResourceManager.getInstance();
			rm.releaseTLXFile(tlxFile);
		}
	}

	/**
	 * Verifies that the supplied entry ID has the same
	 * collection as that of the queue.
	 */
	protected void verify(Id collectionId)
	    throws TLException
	{
		if (!(m_collectionId.equals(collectionId)))
			throw new InvalidCollectionIdException();
	}
}
