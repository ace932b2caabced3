package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.PathAliasWriteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.NativeQueryReleaseException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;

public abstract class BaseNativePathAliasHandler {
	/**
	 * Name of the environment collection: '{@value}'.
	 */
	protected final static String ENVIRONMENT = "environment";
	/**
	 * Field code written before the path data: '{@value}'.
	 */
	protected final static String P_CODE = "p";
	/**
	 * Default buffer size: '{@value}'.
	 */
	protected final static int DEFAULT_BUFFER_SZ = 1024;
	/**
	 * Name of the database: '{@value}'.
	 */
	protected final static String DM_DATABASE = "dm";
	/**
	 * Name of the catalog collection: '{@value}'.
	 */
	protected final static String CATALOG = "catalogue";

	/**
	 * Entry id to the path alias collection.
	 */
	protected InternalEntryId m_collectionEntryId;
	/**
	 * Constructor.
	 * 
	 * @throws TLException
	 */
	public BaseNativePathAliasHandler() throws TLException {
		super();
		try {
			// The collection id is resolved once per handler; an IdCreationException surfaces as
			// PathAliasWriteException, even for a handler that only deletes.
			m_collectionEntryId = getNativePathaliasCollectionEntryId();
		} catch (IdCreationException e) {
			throw new PathAliasWriteException(e);
		}
	}

	/**
	 * Always points at the catalogue collection of the dm database; each call builds a new id.
	 */
	protected static InternalEntryId getNativePathaliasCollectionEntryId() throws IdCreationException {
		return new InternalEntryId(DM_DATABASE, CATALOG);
	}

	/**
	 * Release the file.
	 * 
	 * @param file The file to release.
	 */
	protected static void releaseFile(TLXFile file) {
		// Null-safe so that finally blocks can call this when acquisition stopped before the file
		// was created.
		if (file != null) {
			file.release();
		}
	}
	/**
	 * Release the account.
	 * 
	 * @param account The account to release.
	 * @throws TLException On TLX failure.
	 */
	protected static void releaseAccount(TLXAccount account) throws TLException {
		if (account != null) {
			// Accounts are handed back to the shared resource manager rather than being closed
			// here.
			TLXResourceManager.getInstance().releaseTLXAccount(account);
		}
	}
	/**
	 * Release the query.
	 * 
	 * @param query The query to release.
	 * @throws NativeQueryException
	 */
	protected static void releaseQuery(TLXNativeQuery query) throws NativeQueryException {
		if (query != null) {
			try {
				// Any pool failure is rethrown as NativeQueryReleaseException so callers only need
				// to catch NativeQueryException.
				JniQueryPool.getInstance().release(query);
			} catch (TLException e) {
				throw new NativeQueryReleaseException(e);
			}
		}
	}
}
