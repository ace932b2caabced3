/*
 * Creates an index on one node definition of a collection, chosen by node number, when a
 * custom-function call runs. The caller's arguments arrive first: addStringParameter takes
 * position 0 (the collection URI), addIntParameter takes position 1 (the node number) and
 * addBooleanParameter takes positions 2 and up. execute then does the work inside one internal
 * transaction. On a publisher server each argument is also copied into a redo header, and that
 * header is created by the string call, so on a publisher the string call must come before the int
 * and boolean calls. After saving the collection, execute appends the header to the transactional
 * redo log entry.
 */
package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.IndexingNotSupportedException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.error.server.NodeNotNativeException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.tlx.CreateIndexWithUniqueConstraintOnBinaryNodeUnsupportedException;
import com.drabenix.error.tlx.UnableToCreateIndexWithUniqueConstraintOnNonemptyCollectionException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.Index;
import com.drabenix.server.index.TLXIndex;
import com.drabenix.server.lock.ExclusiveCollectionLock;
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
 * This class is used to create index using custom functions. 
 * <p>
 * It should be invoked by using the following syntax:
 *<pre>
 * common:create-index($coll-uri as string, $node-number as int, $isCanonical as boolean, [$isSync as boolean, [$isUnique as boolean ] ]) 
 *</pre>
 */
public class CreateTLIndex extends AbstractCustomFunctionAdapter
{
    /**
     * The parameter for the collection URL.
     */
    private String m_collectionUriParameter;

    /**
     * The node number of the node used to build the TLIndex.
     */
    private int m_nodeNumberParameter;

    /**
     * Indicates if the values will be stored in the index as a cannonical value.
     */

    private boolean m_isCanonicalParameter;

    /**
     * Indicates if the index will be created synchronously or not. 
     */
    private transient boolean m_isCreateIndexSync;

    /**
     * Indicate if the index should be unique or not
     */    
    private transient boolean m_isUnique;

    /**
     * The redo log header for this operation.
     */
    private transient TLXIndexRedoHeader m_redoHeader;

    /**
     * Constructs a new CreateTLIndex instance. 
     */
    public CreateTLIndex()
    {
        // -1 stands until position 1 supplies a node number; the sync and unique flags also start
        // false, and execute sets them back to false after every call.
        m_collectionUriParameter = null;
        m_nodeNumberParameter = -1;
        m_isCanonicalParameter = false;
        m_redoHeader = null;
        m_isCreateIndexSync = false;
        m_isUnique = false;
    }
    
    /** 
     * @see com.drabenix.server.customfunction.CustomFunction#addStringParameter(com.drabenix.xquery.QueryRuntime, int, java.lang.String)
     */
    @Override
    public void addStringParameter(QueryRuntime a_queryRuntime, int a_index, String a_value) throws TLException
    {
        // Only the collection URI at position 0 is accepted as a string argument.
        if (a_index != 0)
        {
            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("Invalid index. Expected value = 0, but found = " + a_index);
            throw cfe;
        }
        
        
        m_collectionUriParameter = a_value;

        if(Server.isPublisher())
        {
            // The redo header exists only on a publisher, and the int and boolean setters write
            // into it there, so on a publisher this call has to run first or those setters find a
            // null header.
            m_redoHeader = new TLXIndexRedoHeader(
                    RedoConstants.INDEX_LEVEL,
                    RedoConstants.CREATE_BY_NODE_NUMBER);
            m_redoHeader.setCollectionUri(m_collectionUriParameter);            
        }
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunction#addIntParameter(int, int)
     */
    @Override
    public void addIntParameter(int index, int value) throws TLException
    {
        // Only the node number at position 1 is accepted as an int argument.
        if (index != 1)
        {
            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("Invalid index. Expected value = 1, but found = "
                        + index);
            throw cfe;
        }
        
        
        m_nodeNumberParameter = value;
        
        if(Server.isPublisher())
        {
            // Relies on the header built by addStringParameter for position 0.
            m_redoHeader.setNodeNumber(m_nodeNumberParameter);
        }
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunction#addBooleanParameter(int, boolean)
     */
    @Override
    public void addBooleanParameter(int index, boolean value) throws TLException
    {
        // Positions below 2 are rejected; the message names 2, but positions 3 and higher are
        // accepted too.
        if (index < 2)
        {
            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("Invalid index. Expected value = 2, but found = "
                        + index);
            throw cfe;
        }

        // Position 2 is the canonical flag, position 3 the sync flag, and any higher position is
        // taken as the unique flag, so a call with index 4 (or 5) sets m_isUnique.
        if (index == 2)
        {
            m_isCanonicalParameter = value;
            
            if(Server.isPublisher())
            {
                m_redoHeader.setIsCanonical(m_isCanonicalParameter);
            }            
        }
        else if (index == 3)
        {
            m_isCreateIndexSync = value;

            if(Server.isPublisher())
            {
                m_redoHeader.setIsSynchronous(m_isCreateIndexSync);
            }            
        }
        else
        {
            m_isUnique = value;
            
            if(Server.isPublisher())
            {
                m_redoHeader.setIsUnique(m_isUnique);
            }            
        }
    }

    /**
     * @see com.drabenix.server.customfunction.CustomFunction#execute(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
     */
    public void execute(QueryRuntime a_queryRuntime, OutputSequence out) throws TLException
    {       
        // Both guards run before the transaction begins, so a failure here needs no rollback.
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();

        try
        {
            // Every catch branch below rolls this transaction back before it throws.
            InternalTransactionHandler.getInstance().begin();

            /**
             *  Resolve the internal ids
             */
            InternalEntryId entryId = getInternalEntryIdFromGivenUriString(a_queryRuntime, m_collectionUriParameter);

            Collection collection = CollectionInstanceFactory.getCollection(entryId.getCollectionId());
            
            // If the collection does not support indexes, no exception is thrown: the error is
            // reported to the query runtime and FALSE is written as the result.
            if (collection.isSupported(Index.class))
            {
            	// If this check raises an AccessControlException, the matching catch rolls back
            	// and throws TLSAccessDeniedException instead.
            	TLSPermission.checkPermission(collection.getPermissions(), TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
                // The exclusive lock is taken before the reload, so the definitions that are read,
                // changed and saved below are handled while the lock is held.
                new ExclusiveCollectionLock((CollectionId) collection.getCollectionId()).acquire();

                collection.reload(a_queryRuntime);

                NodeDefinitionList list = collection.getNodeDefinitionList();

                // A definition that is not a TLXNodeDefinition fails this cast and ends up as
                // NodeNotNativeException; a NodeDefinitionNotFoundException from the lookup
                // becomes a CustomFunctionException that names the node number.
                TLXNodeDefinition nodeDef = (TLXNodeDefinition) list.get(m_nodeNumberParameter);

                // A unique index needs a node that is not binary and a collection with no
                // documents; for example, a count of 3 throws with the URI and 3 as its arguments.
                if (m_isUnique)
                {
                    //	Check to see if the node is binary, if so then we cannot create an index...
                    if (nodeDef.getNodeType().getType() == NodeTypeType.BINARY_TYPE)                    
                    {
                        CreateIndexWithUniqueConstraintOnBinaryNodeUnsupportedException ibos = new CreateIndexWithUniqueConstraintOnBinaryNodeUnsupportedException();
                        ibos.setArguments(m_nodeNumberParameter);
                        throw ibos;
                    }
                    else
                    {
                        long count = collection.documentCount(a_queryRuntime, true);
                        if (count > 0)
                        {
                            UnableToCreateIndexWithUniqueConstraintOnNonemptyCollectionException elce = new UnableToCreateIndexWithUniqueConstraintOnNonemptyCollectionException();
                            elce.setArguments(m_collectionUriParameter, count);
                            throw elce;
                        }
                    }
                }

                // The fourth argument is true when the caller asked for sync or when the
                // collection is not visible to this query runtime.
                nodeDef.createIndex(new TLXIndex(
                        collection.getCollectionId(),
                        nodeDef,
                        m_isCanonicalParameter,
                        m_isCreateIndexSync || !CollectionImpl.isVisible(a_queryRuntime, collection.getCollectionId()),
                        m_isUnique));

                // The save comes before the redo entry is written, so nothing is logged for an
                // index that was not saved.
                collection.save(a_queryRuntime);

                if(Server.isPublisher())
                {
                    // The entry id is filled in only here, once the collection is resolved; it and
                    // the rest of the header are added to the redo entry before commit.
                    m_redoHeader.setInternalEntryId(entryId.toString());
                    
                    RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(m_redoHeader);
                    RedoLogManager.getTransactionalRedoLogEntry().setComplete();                    
                }
                
                out.storeTypedValue(XSBoolean.TRUE);
            } 
            else
            {
                a_queryRuntime.error(new IndexingNotSupportedException("typed-value", m_collectionUriParameter));
                out.storeTypedValue(XSBoolean.FALSE);
            }

            // Both branches complete the output before the commit.
            out.setComplete();

            InternalTransactionHandler.getInstance().commit();
        }        
        catch (ClassCastException cce)
        {
            InternalTransactionHandler.getInstance().rollback();
            
            throw new NodeNotNativeException();
        }
        catch (NodeDefinitionNotFoundException nod)
        {
            InternalTransactionHandler.getInstance().rollback();
            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("No element or attribute found on given node number: " + m_nodeNumberParameter);
            throw cfe;
        }
        catch(TLException tle)
        {
            // TLException subtypes are thrown again unchanged; this catch must stay ahead of the
            // Throwable catch, or they would be wrapped.
            InternalTransactionHandler.getInstance().rollback();
            throw tle;
        }
        catch (AccessControlException ace)
        {
            InternalTransactionHandler.getInstance().rollback();
            throw new TLSAccessDeniedException();
        }        
        catch (Throwable t) 
        {
            // Any other failure is rolled back and wrapped in a TLException.
            InternalTransactionHandler.getInstance().rollback();
            
        	throw new TLException(t);
        }
        finally
        {
            // Only the optional flags and the header are reset, so a later call that leaves out
            // sync or unique gets false; the URI, node number and canonical flag keep their last
            // values.
            m_isCreateIndexSync = false;
            m_isUnique = false;
            m_redoHeader = null;
        }
    }
}
