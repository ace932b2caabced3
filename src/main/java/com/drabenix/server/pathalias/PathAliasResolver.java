/*
 * Keeps three named path aliases in step with values stored in the "environment" system file,
 * which is read through a pooled native query. resolvePathAliases calls
 * setPathAliasBasedOnDMInformation once per name. Each call looks up the alias object and raises
 * its override flag. It then reads the stored value with readPathAliasFromDM and saves the alias
 * only when that value differs from its current path. readPathAliasFromDM acquires an account,
 * then the file, then the query, and releases them in reverse order inside nested finally blocks.
 * Read failures become path-alias exceptions that carry the alias name.
 */
package com.drabenix.server.pathalias;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidPathAliasException;
import com.drabenix.error.server.PathAliasIsEmptyException;
import com.drabenix.error.server.PathAliasReadException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.server.common.TraceLogMessage;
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
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.xquery.ServerRuntime;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public class PathAliasResolver extends BaseNativePathAliasHandler implements
		QueryOperationType, TLXQueryConstants, TLXConstants {

	/**
	 * Constructor.
	 * 
	 * @throws TLException
	 *             Failed to create path alias resolver.
	 */
	public PathAliasResolver() throws TLException {
		super();
	}

	/**
	 * Obtain path alias information from dm for each path alias.
	 * 
	 * @throws TLException
	 *             Failed to obtain path alias information from dm.
	 */
	public void resolvePathAliases() throws TLException {
		// The calls run in this order, and an exception from one stops the rest, so later aliases
		// keep whatever path they already had.
		setPathAliasBasedOnDMInformation("xdms_dir");
		setPathAliasBasedOnDMInformation("backup");
		setPathAliasBasedOnDMInformation("collections");
	}

	private void setPathAliasBasedOnDMInformation(String pathAliasName)
			throws TLException {
		PathAlias pathAlias = null;
		try {
			pathAlias = PathAliasInstanceFactory
					.getPathAlias(PathAliasNameInstanceFactory
							.getName(pathAliasName));
			// The flag stays raised across the read, setPath and save, and the finally block
			// lowers it again on every exit.
			pathAlias.setOverRidePathAlias(true);
			String pathAliasValue = readPathAliasFromDM(pathAlias.getName());
			// If dm value isn't same of server value, the path alias will be
			// saved.
			if (!pathAlias.getPath().equals(pathAliasValue)) {
				pathAlias.setPath(pathAliasValue);
				pathAlias.save(ServerRuntime.getInstance());
			}
		} finally {
			// pathAlias is still null if the factory lookup threw, and then there is no flag to
			// reset.
			if (pathAlias != null) {
				pathAlias.setOverRidePathAlias(false);
			}
		}
	}

	// Reads the path alias value from the "environment" system file via a
	// native query and releases the query, file and account afterwards.
	private String readPathAliasFromDM(String pathAliasName)
			throws TLException {

		TLXAccount account = null;
		JFile systemFile = null;
		TLXNativeQuery query = null;

		try {
			account = TLXResourceManager.getInstance().acquireTLXAccount(
					m_collectionEntryId.getEntryIdOfDatabase());

			systemFile = new JFile(account, m_collectionEntryId
					.getCollectionId().getId(), "environment");

			query = JniQueryPool.getInstance().acquire(systemFile);

			query.setOwner();

			// The condition matches the item id against pathAliasName, so the query targets the
			// single entry named after the alias.
			query.addCondition(0, Field.ITEMID_FIELD, NO_CONVERSION, 12,
					1, pathAliasName, NO_SECOND_OPERAND);

			// The selection's id is stored on the query so that getDynamicResultId can find the
			// selected field's data after run.
			query.setDynamicResultId(query.addSelection(Field.DYNAMIC_FIELD,
					NO_CONVERSION, 12));

			if (query.run(1)) {
				int bytesRead;
				// At most 1024 bytes are requested, starting at offset 0 of the selected field.
				byte[] contentBuffer = new byte[1024];

				try {
					bytesRead = query.getFieldDataFromOffset(query
							.getDynamicResultId(), contentBuffer, 0, 0, 1024,
							2, Field.NO_INTRINSIC_SET);
				} catch (EOFException eof) {
					PathAliasReadException me = new PathAliasReadException();
					me.setArguments(pathAliasName);
					throw me;
				}

				// A count of zero or less is treated as an empty alias value, not as a read
				// failure.
				if (bytesRead <= 0) {
					PathAliasIsEmptyException pe = new PathAliasIsEmptyException();
					pe.setArguments(pathAliasName);
					throw pe;
				}

				try {
					return (new String(contentBuffer, 0, bytesRead,
							UTF16_OS_BASE_ENCODING));
				} catch (UnsupportedEncodingException uee) {
					PathAliasReadException me = new PathAliasReadException();
					me.setArguments(pathAliasName);
					throw me;
				}
			} else {
				PathAliasReadException me = new PathAliasReadException();
				me.setArguments(pathAliasName);
				throw me;
			}
		} catch (JXQueryException e) {
			// The native error code is translated through TLXNativeErrorMap before it is wrapped,
			// so the cause reflects the native query failure.
			InvalidPathAliasException pe = new InvalidPathAliasException(
					TLXNativeErrorMap.getInstance().getQueryException(
							e.getErrorCode()));
			pe.setArguments(pathAliasName);
			throw pe;
		} catch (TLException e) {
			// Any TLException reaching this point is rewrapped as an InvalidPathAliasException
			// tagged with the alias name.
			InvalidPathAliasException pe = new InvalidPathAliasException(e);
			pe.setArguments(pathAliasName);
			throw pe;
		} finally {
			try {
				// Each release still runs when an earlier one fails, and failures releasing the
				// query or the account are logged rather than thrown.
				releaseQuery(query);
			} catch (NativeQueryException e) {
				TraceLogMessage.error("Failed to release native query object.",
						e);
			} finally {
				try {
					releaseFile(systemFile);
				} finally {
					try {
						releaseAccount(account);
					} catch (TLException e) {
						TraceLogMessage.error(
								"Failed to release TLX account.", e);
					}
				}
			}
		}
	}
}
