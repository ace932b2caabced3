/*
 * Drops the native index of the element or attribute at a given full path in the collection named
 * by a URI. On a publisher it records the drop as a delete-by-path redo entry. addStringParameter
 * takes the URI at index 0, which on a publisher also creates the redo header. It takes the path
 * at index 1, which on a publisher is written into that header, so index 0 must be added first.
 * execute works inside one internal transaction: it checks update permission, locks and reloads
 * the collection, finds the definition by path and node kind, then drops the index and saves,
 * rolling back on any failure.
 */
package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.error.server.NodeNotNativeException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.TLXIndexRedoHeader;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

/**
 * <code>DropTLIndexFromPath</code>
 */
public class DropTLIndexFromPath
	extends PathedIndexCustomFunction 
{
	// ------------------------------------------------------------------------
	// Instance attributes
	// ------------------------------------------------------------------------

	/** The <code>QueryRuntime</code> available at construction time. */
	private final QueryRuntime m_queryRuntime;

	/** The collection uri parameter. */
	private String m_collectionUriParameter;

	/** The full path of the node whose index is dropped. */
	private String m_nodeFullPath;

	/** Redo Header for the index being dropped. */
	private transient TLXIndexRedoHeader m_redoHeader;
	
	

	/**
	 * Creates a new <code>DropTLIndexFromPath</code>.
	 *
	 * @param queryRuntime The current <code>QueryRuntime</code>.
	 */
	public DropTLIndexFromPath(QueryRuntime queryRuntime)
	{
		m_queryRuntime = queryRuntime;
		m_collectionUriParameter = null;
		m_nodeFullPath = null;
		m_redoHeader = null;
	}

	// ------------------------------------------------------------------------
	// CustomFunction Implementation
	// ------------------------------------------------------------------------

	/**
	 * @see com.drabenix.server.customfunction.CustomFunction#addStringParameter(com.drabenix.xquery.QueryRuntime,int,java.lang.String)
	 */
	public void addStringParameter(
		QueryRuntime queryRuntime,
		int parameterIndex,
		String parameterValue)
		throws TLException
	{
		// Stores the URI only; on a publisher the redo header for it is created after this branch.
		if (parameterIndex == 0) {
			m_collectionUriParameter = parameterValue;
		} else if (parameterIndex == 1) {
			// Unless the node is a subscriber or in standby mode, the path is normalized with
			// normalizeFullPath; otherwise it is kept exactly as given.
			if (!Server.isSubscriber()
				&& !ReplicationImpl.getInstance().isInStandByMode()) {

				if (Server.isPublisher()) {
					m_nodeFullPath =
						normalizeFullPath(queryRuntime, parameterValue);
					// The redo header receives the normalized path; this assumes parameter 0 has
					// already created the header.
					m_redoHeader.setFullPath(m_nodeFullPath);
				} else {
					m_nodeFullPath =
						normalizeFullPath(queryRuntime, parameterValue);
				}

			} else {
				// On a subscriber or in standby mode no normalization is applied to the value.
				m_nodeFullPath = parameterValue;
			}
		} else {
			// Indices other than 0 and 1 are rejected before the header step below runs.
			CustomFunctionException ex = new CustomFunctionException();
			ex.setArguments(
				"A String is not accepted as parameter " + parameterIndex);
			throw ex;
		}

		// Runs after the branch above so the new header can copy the URI just stored; a header is
		// created only for index 0.
		if (Server.isPublisher() && parameterIndex == 0) {
			m_redoHeader =
				new TLXIndexRedoHeader(
					RedoConstants.INDEX_LEVEL,
					RedoConstants.DELETE_BY_PATH);
			m_redoHeader.setCollectionUri(m_collectionUriParameter);
		}
	}

	/**
	 * @see com.drabenix.server.customfunction.CustomFunction#execute(QueryRuntime, OutputSequence)
	 */
	public void execute(
		QueryRuntime queryRuntime,
		OutputSequence resultSequence)
		throws TLException
	{
		// Checked before the transaction begins, so a failure here needs no rollback.
		assertRequestBoundedInTransactionRequired();

		ReplicationImpl.assertIfSystemIsInReadOnlyState();

		try {

			InternalTransactionHandler.getInstance().begin();

			InternalEntryId internalEntryId =
				getInternalEntryIdFromGivenUriString(
					queryRuntime,
					m_collectionUriParameter);

			Collection collection =
				CollectionInstanceFactory.getCollection(
					internalEntryId.getCollectionId());

			TLSPermission.checkPermission(
				collection.getPermissions(),
				TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);

			Lock lock =
				new ExclusiveCollectionLock(
					(CollectionId)collection.getCollectionId());
			lock.acquire();

			collection.reload(queryRuntime);

			NodeDefinitionList nodeDefinitionList =
				collection.getNodeDefinitionList();

			TLXNodeDefinition nodeDefinition;

			// The node kind passed to the lookup follows pathIsAttributeNode: attribute paths are
			// searched as ATTRIBUTE definitions, and all other paths as ELEMENT.
			if (pathIsAttributeNode(m_nodeFullPath))
				nodeDefinition =
					(TLXNodeDefinition)nodeDefinitionList.get(
						m_nodeFullPath,
						NodeTypeType.ATTRIBUTE);
			else
				nodeDefinition =
					(TLXNodeDefinition)nodeDefinitionList.get(
						m_nodeFullPath,
						NodeTypeType.ELEMENT);

			// The cast above has already succeeded, so the drop runs on a native definition; the
			// change is persisted by the save that follows.
			nodeDefinition.dropIndex();

			collection.save(m_queryRuntime);

			// The redo header now holds the URI, the path and the entry id, and is added to the
			// transactional redo log entry before commit.
			if (Server.isPublisher()) {
				m_redoHeader.setInternalEntryId(internalEntryId.toString());
				RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(
					m_redoHeader);
				RedoLogManager
					.getTransactionalRedoLogEntry()
					.setComplete();
			}

			resultSequence.storeTypedValue(XSBoolean.TRUE);
			resultSequence.setComplete();

			InternalTransactionHandler.getInstance().commit();

		} catch (NodeDefinitionNotFoundException e) {
			// After rollback, a missing definition is reported as a CustomFunctionException that
			// names the path that was searched.
			InternalTransactionHandler.getInstance().rollback();

			CustomFunctionException ex = new CustomFunctionException();
			ex.setArguments(
				"No element or attribute found with path: "
					+ m_nodeFullPath);

			throw ex;
		} catch (ClassCastException cce) {
			// A definition that is not a TLXNodeDefinition fails the cast and is reported as
			// NodeNotNativeException.
			InternalTransactionHandler.getInstance().rollback();
			throw new NodeNotNativeException();
		} catch (TLException e) {
			InternalTransactionHandler.getInstance().rollback();
			throw e;
		} catch (AccessControlException e) {
			// AccessControlException is outside the TLException hierarchy, so it is matched here
			// before the Throwable handler and reported as TLSAccessDeniedException.
			InternalTransactionHandler.getInstance().rollback();
			throw new TLSAccessDeniedException();
		} catch (Throwable t) {
			InternalTransactionHandler.getInstance().rollback();
			throw new TLException(t);
		} finally {
			// The header and URI are cleared whatever the outcome; m_nodeFullPath keeps its value
			// until the next parameter call.
			m_redoHeader = null;
			m_collectionUriParameter = null;
		}
	}

}
