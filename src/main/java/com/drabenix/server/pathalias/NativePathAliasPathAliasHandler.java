/*
 * Creates, deletes and rewrites the record for one path alias in the catalogue collection of the
 * dm database, through pooled native queries. Each operation acquires an account for the database,
 * opens the collection's environment file on it, and takes a query from the pool bound to that
 * file. It then matches the record whose item id equals the alias name and runs the query with an
 * operation code. Create and update then write the field code and the path into the dynamic
 * result. The query, file and account are then released in nested finally blocks, in that order.
 */
package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidPathAliasException;
import com.drabenix.error.server.PathAliasDeleteException;
import com.drabenix.error.server.PathAliasInvalidPathException;
import com.drabenix.error.server.PathAliasWriteException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.QueryOperationType;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;

import java.io.UnsupportedEncodingException;

class NativePathAliasPathAliasHandler extends BaseNativePathAliasHandler implements QueryOperationType, TLXQueryConstants, TLXConstants {

	/**
	 * Supplies the name that selects the record and the path that create and update write; it is
	 * fixed for the handler's lifetime.
	 */
	private final PathAlias m_pathAlias;

	/**
	 * Constructor.
	 * 
	 * @param pathAlias
	 * @throws TLException
	 */
	NativePathAliasPathAliasHandler(PathAlias pathAlias) throws TLException {
		// The base constructor sets m_collectionEntryId, so the collection id is ready before any
		// operation uses it.
		super();
		m_pathAlias = pathAlias;
	}
	/**
	 * Creates a native path alias.
	 * 
	 * @throws PathAliasWriteException On TLX failure.
	 * @throws PathAliasInvalidPathException On TLX failure.
	 */
	void create() throws PathAliasWriteException, PathAliasInvalidPathException {
		// These start as null so that, if an acquisition fails partway, the release helpers skip
		// the resources that were never obtained.
		TLXAccount account = null;
		JFile file = null;
		TLXNativeQuery query = null;
		try {
			// The acquisition order is fixed: the file needs the account, and the query needs the
			// file.
			account = TLXResourceManager.getInstance().acquireTLXAccount(m_collectionEntryId.getEntryIdOfDatabase());
			file = new JFile(account, m_collectionEntryId.getCollectionId().getId(), ENVIRONMENT);
			query = JniQueryPool.getInstance().acquire(file);
			query.setOwner();
			// Adds the match condition that the item id field equals the alias name.
			query.addCondition(0, Field.ITEMID_FIELD, NO_CONVERSION, 12, 1, m_pathAlias
					.getName(), NO_SECOND_OPERAND);
			// Stores the id of the dynamic-field selection as the dynamic result id, which
			// setLocalFieldDataDynamic later uses for its writes.
			query.setDynamicResultId(query.addSelection(Field.DYNAMIC_FIELD, NO_CONVERSION, 12));
			// Each operation passes its own code to run: 2 here, 4 in delete, 12 in update. A
			// false result ends the operation with an exception.
			if (!query.run(2)) {
				throw new PathAliasWriteException();
			}
			// Field 1 receives the code P_CODE and field 2 the alias path, both encoded by
			// toByteArray.
			setLocalFieldDataDynamic(query, 1, toByteArray(P_CODE));
			setLocalFieldDataDynamic(query, 2, toByteArray(m_pathAlias.getPath()));
		} catch (JXQueryException e) {
			// Translates the native error code through the error map, and tags the new exception
			// with the alias name.
			InvalidPathAliasException pae = new InvalidPathAliasException(TLXNativeErrorMap.getInstance().getQueryException(e
					.getErrorCode()));
			pae.setArguments(m_pathAlias.getName());
			throw pae;
		} catch (TLException e) {
			InvalidPathAliasException pae = new InvalidPathAliasException(e);
			pae.setArguments(m_pathAlias.getName());
			throw pae;
		} finally {
			// Each release sits in a finally under the previous one, so the file and account are
			// still released when an earlier release throws. A throw from this block replaces any
			// exception that is already propagating.
			try {
				releaseQuery(query);
			} catch (NativeQueryException e) {
				throw new PathAliasWriteException(e);
			} finally {
				try {
					releaseFile(file);
				} finally {
					try {
						releaseAccount(account);
					} catch (TLException e) {
						throw new PathAliasWriteException(e);
					}
        }
			}
		}
	}
  /**
   * Delete the path alias.
   * 
   * @throws PathAliasDeleteException On TLX failure.
   */
	void delete() throws PathAliasDeleteException {
		TLXAccount account = null;
		JFile file = null;
		TLXNativeQuery query = null;
		try {
			account = TLXResourceManager.getInstance().acquireTLXAccount(m_collectionEntryId.getEntryIdOfDatabase());
			file = new JFile(account, m_collectionEntryId.getCollectionId().getId(), ENVIRONMENT);
			query = JniQueryPool.getInstance().acquire(file);
			query.setOwner();
			query.addCondition(0, Field.ITEMID_FIELD, NO_CONVERSION, 12, 1, m_pathAlias.getName(),
					NO_SECOND_OPERAND);
			// Delete adds no selection and writes no field data; it only runs the matched query.
			if (!query.run(4)) {
				throw new PathAliasWriteException();
			}
		} catch (JXQueryException e) {
			throw new PathAliasDeleteException(TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode()));
		} catch (TLException e) {
			throw new PathAliasDeleteException(e);
		} finally {
			try {
				releaseQuery(query);
			} catch (NativeQueryException e) {
				throw new PathAliasDeleteException(e);
			} finally {
				try {
					releaseFile(file);
				} finally {
					try {
						releaseAccount(account);
					} catch (TLException e) {
						throw new PathAliasDeleteException(e);
					}
        }
			}
		}
	}
  /**
   * Update the path alias.
   * 
   * @throws PathAliasWriteException On TLX failure.
   * @throws PathAliasInvalidPathException On TLX failure.
   */
	void update() throws PathAliasWriteException, PathAliasInvalidPathException {
		TLXAccount account = null;
		JFile file = null;
		TLXNativeQuery query = null;
		try {
			account = TLXResourceManager.getInstance().acquireTLXAccount(m_collectionEntryId.getEntryIdOfDatabase());
			file = new JFile(account, m_collectionEntryId.getCollectionId().getId(), ENVIRONMENT);
			query = JniQueryPool.getInstance().acquire(file);
			query.setOwner();
			query.addCondition(0, Field.ITEMID_FIELD, NO_CONVERSION, 12, 1, m_pathAlias
					.getName(), NO_SECOND_OPERAND);
			query.setDynamicResultId(query.addSelection(Field.DYNAMIC_FIELD, NO_CONVERSION, 12));
			// Update follows the same steps as create but runs with code 12.
			if (!query.run(12)) {
				throw new PathAliasWriteException();
			}
			setLocalFieldDataDynamic(query, 1, toByteArray(P_CODE));
			setLocalFieldDataDynamic(query, 2, toByteArray(m_pathAlias.getPath()));
		} catch (JXQueryException e) {
			InvalidPathAliasException pae = new InvalidPathAliasException(TLXNativeErrorMap.getInstance().getQueryException(e
					.getErrorCode()));
			pae.setArguments(m_pathAlias.getName());
			throw pae;
		} catch (TLException e) {
			InvalidPathAliasException pae = new InvalidPathAliasException(e);
			pae.setArguments(m_pathAlias.getName());
			throw pae;
		} finally {
			try {
				releaseQuery(query);
			} catch (NativeQueryException e) {
				throw new PathAliasWriteException(e);
			} finally {
				try {
					releaseFile(file);
				} finally {
					try {
						releaseAccount(account);
					} catch (TLException e) {
						throw new PathAliasWriteException(e);
					}
        }
			}
		}
	}
	/**
	 * Convenience method to return the UNICODE byte array for given string.
	 * 
	 * @param string The string.
	 * @return The UNICODE representation of this string.
	 */
	private byte[] toByteArray(String string) {
		// The result stays null if the encoding is unsupported and assertions are disabled.
		byte[] result = null;
		try {
			// UTF16_OS_BASE_ENCODING comes from one of the implemented constants interfaces.
			result = string.getBytes(UTF16_OS_BASE_ENCODING);
		} catch (UnsupportedEncodingException e) {
			assert false : e.getMessage();
		}
		return result;
	}
	/**
	 * Convenience method to set field data of the dynamic result with the given index.
	 * 
	 * @param query The query.
	 * @param index The field index in the result list.
	 * @param data The field data to set.
	 * @throws JXQueryException on failure.
	 */
	private final void setLocalFieldDataDynamic(TLXNativeQuery query, int index, byte[] data) throws JXQueryException {
		// When assertions are disabled, a null buffer instead fails at data.length with a
		// NullPointerException.
		assert data != null : "null buffer given.";
		// Writes the whole array, from offset 0 for data.length bytes, into the field at index of
		// the dynamic result.
		query.setFieldDataAtOffset(query.getDynamicResultId(),data,0,data.length,0, index, -1);
	}
}
