/*
 * Drops the native index of one node definition, chosen by its number, in the collection named by
 * a URI. On a publisher it also records the drop in the transactional redo log. Arguments arrive
 * first. addStringParameter takes the URI at index 0 and, on a publisher, creates the redo header.
 * addIntParameter then takes the node number at index 1 and writes it into that header, so on a
 * publisher the string must be added before the int. execute does all its work inside one internal
 * transaction, reports true on success, rolls back on every failure path, and always clears the
 * URI and header at the end.
 */
package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.NodeNotNativeException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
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
 * <code>DropTLIndex</code>
 */
public class DropTLIndex
        extends AbstractCustomFunctionAdapter
{
    // ------------------------------------------------------------------------
    // Instance attributes
    // ------------------------------------------------------------------------

    /** The <code>QueryRuntime</code> available at construction time. */
    private final QueryRuntime m_queryRuntime;

    /** The collection uri parameter. */
    private String m_collectionUriParameter;

    /** The number of the node definition whose index is dropped. */
    private int m_nodeNumberParameter;

    /** Redo Header for the index being dropped. */
    private transient TLXIndexRedoHeader m_redoHeader;

    /**
     * Creates a new <code>DropTLIndex</code>.
     *
     * @param queryRuntime The current <code>QueryRuntime</code>.
     */
    public DropTLIndex(QueryRuntime queryRuntime)
    {
        m_queryRuntime = queryRuntime;
        m_collectionUriParameter = null;
        // Stays -1 until addIntParameter sets it. The finally block in execute does not reset it,
        // so the last node number persists between executions.
        m_nodeNumberParameter = -1;
        m_redoHeader = null;
    }

    // ------------------------------------------------------------------------
    // CustomFunction Implementation
    // ------------------------------------------------------------------------

    /**
     * @see com.drabenix.server.customfunction.CustomFunction#addStringParameter(com.drabenix.xquery.QueryRuntime,int,java.lang.String)
     */
    public void addStringParameter(QueryRuntime queryRuntime,
            int parameterIndex, String parameterValue)
            throws TLException
    {
        // Only index 0 is accepted for a string; any other index throws before any field changes.
        if (parameterIndex != 0) {
            CustomFunctionException ex = new CustomFunctionException();
            ex.setArguments(
                    "Invalid index. " + "Expected value = 0, but found = "
                            + parameterIndex);
            throw ex;
        } else {
            m_collectionUriParameter = parameterValue;
        }

        // The header starts as an index-level delete-by-node-number entry carrying the URI. The
        // node number is added by addIntParameter and the entry id by execute.
        if (Server.isPublisher()) {
        	m_redoHeader = new TLXIndexRedoHeader(
                RedoConstants.INDEX_LEVEL,
                RedoConstants.DELETE_BY_NODE_NUMBER);
        	m_redoHeader.setCollectionUri(m_collectionUriParameter);
        }
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunction#addIntParameter(int,int)
     */
    public void addIntParameter(int parameterIndex, int parameterValue)
            throws TLException
    {
        // Only index 1 is accepted for an int; any other index throws before the node number or
        // header is touched.
        if (parameterIndex != 1) {
            CustomFunctionException ex = new CustomFunctionException();
            ex.setArguments("Invalid index. " + "Expected value = 1, but found = "
                    + parameterIndex);
            throw ex;
        } else {
            m_nodeNumberParameter = parameterValue;
        }

        // Relies on addStringParameter having already run on this publisher, because that is where
        // m_redoHeader is created.
        if (Server.isPublisher()) {
        	m_redoHeader.setNodeNumber(m_nodeNumberParameter);
        }
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunction#execute(com.drabenix.xquery.QueryRuntime,com.drabenix.xml.io.OutputSequence)
     */
    public void execute(QueryRuntime queryRuntime,
            OutputSequence resultSequence)
            throws TLException
    {
        // Both checks run before the try block, so a failure here propagates without any
        // transaction being begun or rolled back.
        assertRequestBoundedInTransactionRequired();

        ReplicationImpl.assertIfSystemIsInReadOnlyState();

        try {

            // Every failure path below rolls this transaction back.
            InternalTransactionHandler.getInstance().begin();

            // Resolves the URI to an internal entry id. Its collection id selects the collection,
            // and its string form is later stored in the redo header.
            InternalEntryId internalEntryId =
                    getInternalEntryIdFromGivenUriString(queryRuntime,
                            m_collectionUriParameter);

            Collection collection =
                    CollectionInstanceFactory.getCollection(
                            internalEntryId.getCollectionId());

            // Update permission on the collection is required before anything is locked or
            // changed.
            TLSPermission.checkPermission(
                    collection.getPermissions(),
                    TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);

            // The lock is acquired before the reload, so the definitions below are read only once
            // it is held.
            Lock lock =
                    new ExclusiveCollectionLock(
                            (CollectionId)collection.getCollectionId());
            lock.acquire();

            collection.reload(queryRuntime);

            NodeDefinitionList nodeDefinitionList =
                    collection.getNodeDefinitionList();

            // Looks the definition up by node number. If it is not a TLXNodeDefinition, the cast
            // throws ClassCastException, which the first handler reports as
            // NodeNotNativeException.
            TLXNodeDefinition nodeDefinition =
                    (TLXNodeDefinition)nodeDefinitionList.get(
                            m_nodeNumberParameter);

            nodeDefinition.dropIndex();

            // Saves with the runtime kept from construction, whereas the reload above used the
            // runtime passed to execute.
            collection.save(m_queryRuntime);

            // On a publisher the redo entry is filled in and marked complete before commit, so a
            // failure at any step up to commit still reaches a rollback handler.
            if (Server.isPublisher()) {
            	m_redoHeader.setInternalEntryId(internalEntryId.toString());
                RedoLogManager.getTransactionalRedoLogEntry()
                        .addEntryHeader(m_redoHeader);
                RedoLogManager.getTransactionalRedoLogEntry()
                        .setComplete();
            }

            // On success the result is always the single value true; failures surface as
            // exceptions, never as false.
            resultSequence.storeTypedValue(XSBoolean.TRUE);
            resultSequence.setComplete();

            InternalTransactionHandler.getInstance().commit();
        } catch (ClassCastException cce) {
            // Every handler rolls back before throwing. A TLException is rethrown unchanged, and
            // any throwable not matched earlier is wrapped in a new TLException.
            InternalTransactionHandler.getInstance().rollback();
            throw new NodeNotNativeException();
        } catch (TLException e) {
            InternalTransactionHandler.getInstance().rollback();
            throw e;
        } catch (AccessControlException e){
        	// AccessControlException is not a TLException, so it needs its own handler ahead of
        	// the Throwable one to be reported as TLSAccessDeniedException and not wrapped.
        	InternalTransactionHandler.getInstance().rollback();
        	throw new TLSAccessDeniedException();
        } catch (Throwable t) {
            InternalTransactionHandler.getInstance().rollback();
            throw new TLException(t);
        } finally {
            // Clears the URI and header after success or failure; the node number is left as it
            // was.
            m_redoHeader = null;
            m_collectionUriParameter = null;
        }
    }

}
