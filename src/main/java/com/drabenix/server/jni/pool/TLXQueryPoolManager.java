package com.drabenix.server.jni.pool;

import com.drabenix.error.TLException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.jni.TLXNativeQuery;

/**
 * Defines the interface for QueryPoolManager which is responsible for managing
 * the native queries.
 */
public interface TLXQueryPoolManager
{
	/**
	 * Acquires a native query using the TLX File object
	 * 
	 * @param tlxFile
	 *            the file object which will be used create query.
	 * @return TLXNativeQuery the acuired or created query.
	 * @throws TLException
	 */
	public TLXNativeQuery acquire( TLXFile tlxFile ) throws TLException;

	/**
	 * Acquire the metadata file for the db, which it contain meta data
	 * information regarding to db, collections and documents
	 * 
	 * @param tlxMetaDataFile
	 *            the metadata account for the db.
	 * @return TLXNativeQuery the metadata native query that can be used for
	 *         various execution
	 * @throws TLException
	 */
	public TLXNativeQuery acquire( TLXAccount tlxMetaDataFile )
			throws TLException;

	/**
	 * Acquire the metadata file that holds the meta data of the metadatabase
	 * itself.
	 * 
	 * @return TLXNativeQuery the metadata query for the metadatabase
	 * @throws TLException
	 */
	public TLXNativeQuery acquire() throws TLException;

	/**
	 * Releases the given query.
	 * 
	 * @param queryObject
	 *            the native query to be released.
	 * @throws TLException the XDS client exception.
	 */
	public void release( TLXNativeQuery queryObject ) throws TLException;
}
