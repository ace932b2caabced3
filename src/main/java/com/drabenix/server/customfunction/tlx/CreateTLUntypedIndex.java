/*
 * Creates an index with a chosen value type on one node definition, picked by node number, when a
 * custom-function call runs. The URI arrives at position 0, the node number at 1 and an integer
 * type code at 2, which is checked right away against string, float and decimal. execute resolves
 * the collection, checks update permission, locks and reloads it, builds a TLXIndex with the type
 * code, saves and commits, and returns TRUE. No redo header is built and no field is reset after
 * execute, so every value keeps its last setting for the next call.
 */
package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.NodeNotNativeException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.customfunction.AbstractCustomFunctionAdapter;
import com.drabenix.server.dsa.tlx.TLXNodeDefinition;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.TLXIndex;
import com.drabenix.server.lock.ExclusiveCollectionLock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

/**
 * This class creates untyped index for a particular node.
 * <p>
 * This class should be used for query for argument untyped data types and invoked with the following example. 
 * <pre>
 * (common:create-untyped-index-by-id($collection-uri as xs:string, $node-number as xs:int, $untyped as xs:int) as xs:boolean
 * </pre>
 */
public class CreateTLUntypedIndex extends AbstractCustomFunctionAdapter
{
    /**
     * The URL of the collection.
     */
    private String m_collectionUriParameter;
    
    /**
     *  The node number for this node.
     */
    private int m_nodeNumberParameter;
    
    /**
     * The untype form to use for this index.
     */
    private int m_untypedType;
    
    /**
     * Construct an CreateTLUntypedIndex instance.
     */
    public CreateTLUntypedIndex()
    {
        m_collectionUriParameter = null;
        m_nodeNumberParameter = -1;
        // Defaults to string, so a call that gives no type code builds a string index.
        m_untypedType = SchemaType.STRING.getIntValue();
    }
    
    /**
     * @see com.drabenix.server.customfunction.CustomFunction#addStringParameter(com.drabenix.xquery.QueryRuntime, int, java.lang.String)
     */
    @Override
    public void addStringParameter(QueryRuntime a_queryRuntime, int a_index, String a_value) throws TLException
    {
        if (a_index != 0)
        {
            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("Invalid index. Expected value = 0, but found = " + a_index);
            throw cfe;
        }

        m_collectionUriParameter = a_value;
    }
    
    /**
     * @see com.drabenix.server.customfunction.CustomFunction#addIntParameter(int, int)
     */
    @Override
    public void addIntParameter(int a_index, int a_value) throws TLException
    {
        // Int arguments are accepted only at position 1 (node number) and position 2 (type code).
        if (a_index  != 1 && a_index != 2)
        {
            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("Invalid index. Expected value = 1 or 2, but found = "+ a_index);
            throw cfe;
        }

        if (a_index == 1)
        {
            m_nodeNumberParameter = a_value;
        }
        else
        {
            // The code is stored before it is checked, so an unsupported value throws from
            // validateIndexType right after.
            m_untypedType = a_value;
            validateIndexType();
        }
    }
    
    /**
     * @see com.drabenix.server.customfunction.CustomFunction#execute(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
     */
    public void execute(QueryRuntime a_queryRuntime, OutputSequence out) throws TLException
    {
        // Both guards run outside the try, so a failure here skips the rollback path.
        assertRequestBoundedInTransactionRequired();
        ReplicationImpl.assertIfSystemIsInReadOnlyState();

        try
        {
        	InternalTransactionHandler.getInstance().begin();
            /**
             *  Resolve the internal ids
             */
            InternalEntryId entryId = getInternalEntryIdFromGivenUriString(a_queryRuntime, m_collectionUriParameter);
            
            Collection collection = CollectionInstanceFactory.getCollection(entryId.getCollectionId());
            
            // This goes straight to the permission check with no index-support test; an
            // AccessControlException becomes TLSAccessDeniedException after rollback.
            TLSPermission.checkPermission(collection.getPermissions(), TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);

            // The lock is held before the reload so the definition list read below is the one that
            // gets saved.
            new ExclusiveCollectionLock((CollectionId) collection.getCollectionId()).acquire();
            
            collection.reload(a_queryRuntime);
            
            NodeDefinitionList list = collection.getNodeDefinitionList();
            
            // A non-native definition fails this cast and becomes NodeNotNativeException. There is
            // no separate TLException catch, so any TLException raised in this block is wrapped
            // again by the Throwable catch.
            TLXNodeDefinition nodeDef = (TLXNodeDefinition) list.get(m_nodeNumberParameter); 
            
            nodeDef.createIndex(new TLXIndex(collection.getCollectionId(), nodeDef, m_untypedType));
            
            collection.save(a_queryRuntime);
            
            out.storeTypedValue(XSBoolean.TRUE);
            
            out.setComplete();
            
            InternalTransactionHandler.getInstance().commit();
        }
        catch (ClassCastException cce)
        {
        	InternalTransactionHandler.getInstance().rollback();
            throw new NodeNotNativeException();
        }
        catch (AccessControlException ace)
        {
        	InternalTransactionHandler.getInstance().rollback();
            throw new TLSAccessDeniedException();
        }        
        catch (Throwable t)
        {
        	InternalTransactionHandler.getInstance().rollback();
            throw new TLException(t);
        }
    }
    
    
    /**
     * Indicates if this index is cannonical or not.
     * 
     * @return Returns true if the values of this index are cannonical, false otherwise.
     */
    protected boolean isCannonical()
    {
        // True only for the float type code; for example, a decimal or string code gives false.
        return  (m_untypedType == SchemaType.FLOAT.getIntValue());
    }
    
    /**
     * Validates that the specified index type is supported; valid types are
     * string, float, decimal.
     */
    private void validateIndexType() throws CustomFunctionException
    {
        // Rejects every type code except string, float and decimal.
        if(m_untypedType != SchemaType.STRING.getIntValue() &&
           m_untypedType != SchemaType.FLOAT.getIntValue() &&
           m_untypedType != SchemaType.DECIMAL.getIntValue())
        {
            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("For untyped data, only a string, float, or decimal index may be created.");
            throw cfe;
        }        
    }

}
