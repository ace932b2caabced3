/*
 * Creates an index on one node definition of a collection, chosen by its full path, when a
 * custom-function call runs. Position 0 is the collection URI and position 1 the path. After that,
 * two forms are possible: a boolean sync flag at 2 and a unique flag at 3, or a type string at 2,
 * sync at 3 and unique at 4. m_isUntypeForm records which form is in use and decides what the
 * boolean at position 3 means. On a publisher the redo header is created at position 0 and filled
 * with the normalized path, the raw type string and the flags; execute adds the form flag and,
 * after saving the collection, appends the header to the redo log. The index type, the flags and
 * the header are reset after every execute.
 */
package com.drabenix.server.customfunction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.IndexingNotSupportedException;
import com.drabenix.error.server.NodeDefinitionNotFoundException;
import com.drabenix.error.server.NodeNotNativeException;
import com.drabenix.error.server.TLSAccessDeniedException;
import com.drabenix.error.tlx.CreateIndexByPathWithUniqueConstraintOnBinaryNodeUnsupportedException;
import com.drabenix.error.tlx.UnableToCreateIndexWithUniqueConstraintOnNonemptyCollectionException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.collections.CollectionInstanceFactory;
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
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.SchemaType;
import com.drabenix.util.xml.SchemaTypeFactory;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryRuntime;

import java.security.AccessControlException;

/**
 * This class is used to create index using custom functions. 
 * <p/>
 * It should be invoked by using the following syntax:
 *<pre>
 * common:create-index($coll-uri as string, $full-path as string, [$isSync as boolean, [$isUnique as boolean] ]) as boolean
 *</pre>
 * OR
 *<pre>
 * common:create-index($coll-uri as string, $full-path as string, $type as string, $isSync as boolean, [$isUnique as boolean]) as boolean
 *</pre>   
 */
public class CreateTLIndexFromPath extends PathedIndexCustomFunction 
{
    /**
     * The parameter for the collection URL.
     */
    private String m_collectionUriParameter;
    
    /**
     * The full path parameter used to identify which node definition to use to create the index.
     */
    private String m_nodeFullPath;
    
    /**
     * The type of the index that will be created.
     */
    private int m_indexType = SchemaType.STRING.getIntValue();
    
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
     * Should we use the untype form for the index; if set to true
     * we should be using an index data type
     */
    private transient boolean m_isUntypeForm;

    /**
     * Constructs a CreateTLIndexFromPath instance. 
     */
    public CreateTLIndexFromPath() 
    {
        // m_indexType already starts as string through its field initializer, and the boolean
        // flags default to false.
        m_collectionUriParameter = null;
        m_nodeFullPath = null;
        m_redoHeader = null;
    }

    /** 
     * @see com.drabenix.server.customfunction.CustomFunction#addStringParameter(com.drabenix.xquery.QueryRuntime, int, java.lang.String)
     */
    @Override
    public void addStringParameter(QueryRuntime a_queryRuntime, int a_index, String a_value) throws TLException 
    {
        switch(a_index)
        {
            case 0:
                
                m_collectionUriParameter = a_value;
                
                if(Server.isPublisher())
                {
                    // Only a publisher has a header; the setters for positions 1 to 4 write into
                    // it on a publisher, so this argument must arrive first.
                    m_redoHeader = new TLXIndexRedoHeader(
                            RedoConstants.INDEX_LEVEL,
                            RedoConstants.CREATE_BY_PATH);
                    m_redoHeader.setCollectionUri(m_collectionUriParameter);
                }

                break;
                
            case 1:
                
                // Clearing the form here means a type form from the previous call never carries
                // over; a non-null type string at position 2 sets it again.
                m_isUntypeForm = false;
                
                //	Subscribers and standby servers use the path as given
                if(Server.isSubscriber() || ReplicationImpl.getInstance().isInStandByMode())
                {
                    m_nodeFullPath = a_value;
                }
                else
                {
                    // On a publisher the header stores the normalized path, not the caller's raw
                    // text.
                    if(Server.isPublisher())
                    {
                        m_nodeFullPath = normalizeFullPath(a_queryRuntime,a_value);
                        m_redoHeader.setFullPath(m_nodeFullPath);
                    }
                    else
                    {
                        m_nodeFullPath = normalizeFullPath(a_queryRuntime, a_value);        
                    }
                }

                break;
                
            case 2:
                
                if(a_value != null)
                {
                    m_isUntypeForm = true;

                    // Drops everything up to the first colon, so "xs:decimal" gives "decimal";
                    // with no colon, indexOf returns -1 and the whole string is kept.
                    String lexicalType = a_value.substring(a_value.indexOf(':')+ 1);

                    // The bare local name is looked up in the XML Schema namespace; a null result
                    // means the name is not a known type.
                    SchemaType schemaType = SchemaTypeFactory.getInstance().getSchemaTypeFromQName(new QName(SchemaType.SCHEMA_URI, new CharString(lexicalType)));

                    if(schemaType == null)
                    {
                        CustomFunctionException cfe = new CustomFunctionException();
                        cfe.setArguments("Invalid XML Schema type: " + lexicalType);
                        throw cfe;
                    }
                    else
                    {
                        // The type code is stored first and then checked, so anything other than
                        // string, float or decimal throws here.
                        m_indexType = schemaType.getIntValue();
                        
                        validateIndexType();
                    }
                    
                    if(Server.isPublisher())
                    {
                        // The header keeps the caller's raw type string, prefix included, rather
                        // than the parsed type code.
                        m_redoHeader.setIndexType(a_value);
                    }
                }
                else
                {
                    // A null type string keeps the boolean-only form, so position 3 will be read
                    // as the unique flag.
                    m_isUntypeForm = false;
                }
                break;
                
            default:
                
                // Strings are accepted only at positions 0 to 2.
                CustomFunctionException cfe = new CustomFunctionException();
                cfe.setArguments("A String is not accepted as parameter "+a_index);
                throw cfe;
        }
    }
    
    /**
     * @see com.drabenix.server.customfunction.CustomFunction#addBooleanParameter(int, boolean)
     */
    @Override
    public void addBooleanParameter(int a_index, boolean a_value) throws TLException
    {
        switch(a_index)
        {
            // A boolean at position 2 can only occur in the form without a type, so it is the sync
            // flag and the typed form is cleared.
            case 2:
                
                m_isUntypeForm = false;
                m_isCreateIndexSync = a_value;

                if(Server.isPublisher())
                {
                    m_redoHeader.setIsSynchronous(a_value);
                }

                break;

            case 3:
                
                // Position 3 depends on the form: create-index(uri, path, "xs:float", true) sets
                // sync, while create-index(uri, path, true, true) sets unique.
                if(m_isUntypeForm)
                {
                    m_isCreateIndexSync = a_value;

                    if(Server.isPublisher())
                    {
                        m_redoHeader.setIsSynchronous(a_value);
                    }
                }
                else
                {
                    m_isUnique = a_value;
                    
                    if(Server.isPublisher())
                    {
                        m_redoHeader.setIsUnique(a_value);
                    }            
                }
                
                break;
                
            case 4:
                
                // Position 4 occurs only in the typed form, where it is the unique flag.
                m_isUnique = a_value;
                
                if(Server.isPublisher())
                {
                    m_redoHeader.setIsUnique(a_value);
                }            

                break;

            default:
                
                CustomFunctionException cfe = new CustomFunctionException();
                cfe.setArguments("A boolean is not accepted as parameter "+a_index);
                throw cfe;
        }
    }
    
    /**
     * @see com.drabenix.server.customfunction.CustomFunction#execute(com.drabenix.xquery.QueryRuntime, com.drabenix.xml.io.OutputSequence)
     */
    public void execute(QueryRuntime a_queryRuntime, OutputSequence a_outputSequence) throws TLException
    {        
        // The form is known only once all arguments have arrived, so it is written into the header
        // here.
        if(Server.isPublisher())
        {
            m_redoHeader.setIsUntypedForm(m_isUntypeForm);
        }
        
        try
        {
            InternalTransactionHandler.getInstance().begin();

            /**
             *  Resolve the internal ids
             */
            InternalEntryId entryId = getInternalEntryIdFromGivenUriString(a_queryRuntime, m_collectionUriParameter);

            Collection collection = CollectionInstanceFactory.getCollection(entryId.getCollectionId());
            
            if (collection.isSupported(Index.class))
            {   
            	TLSPermission.checkPermission(collection.getPermissions(), TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
                new ExclusiveCollectionLock((CollectionId) collection.getCollectionId()).acquire();
                
                collection.reload(a_queryRuntime);
        
                NodeDefinitionList nodeDefList = collection.getNodeDefinitionList();            
                TLXNodeDefinition nodeDefinition = null;
        
                // The path is checked with the parent class's attribute test, which decides
                // whether it is looked up as an attribute or an element definition.
                if(pathIsAttributeNode(m_nodeFullPath))
                {
                    nodeDefinition = (TLXNodeDefinition)nodeDefList.get(m_nodeFullPath, NodeTypeType.ATTRIBUTE);
                }
                else
                {
                    nodeDefinition = (TLXNodeDefinition)nodeDefList.get(m_nodeFullPath, NodeTypeType.ELEMENT);
                }
                
                // Unique indexes are refused for binary nodes and for collections that already
                // hold documents; the count is reported together with the URI.
                if (m_isUnique)
                {
                    //	Check to see if the node is binary, if so then we cannot create an index...
                    if (nodeDefinition.getNodeType().getType() == NodeTypeType.BINARY_TYPE)                    
                    {
                        CreateIndexByPathWithUniqueConstraintOnBinaryNodeUnsupportedException ibos = new CreateIndexByPathWithUniqueConstraintOnBinaryNodeUnsupportedException();
                        ibos.setArguments(m_nodeFullPath);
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
        
                // m_indexType stays string unless a type argument was given; the sync argument is
                // also true when the collection is not visible to this query runtime.
                nodeDefinition.createIndex(new TLXIndex(
                        collection.getCollectionId(), 
                        nodeDefinition, 
                        false, 
                        m_indexType, 
                        m_isCreateIndexSync || !CollectionImpl.isVisible(a_queryRuntime, collection.getCollectionId()), 
                        m_isUnique));
                
                collection.save(a_queryRuntime);
                
                // The header is complete only after the save, when the entry id is added; it is
                // logged inside the same transaction, before commit.
                if(Server.isPublisher())
                {
                    m_redoHeader.setInternalEntryId(entryId.toString());
                    
                    RedoLogManager.getTransactionalRedoLogEntry().addEntryHeader(m_redoHeader);
                    RedoLogManager.getTransactionalRedoLogEntry().setComplete();                    
                }
                
                a_outputSequence.storeTypedValue(XSBoolean.TRUE);
            }
            else
            {
                a_queryRuntime.error(new IndexingNotSupportedException("typed-value", m_collectionUriParameter));
                a_outputSequence.storeTypedValue(XSBoolean.FALSE);
            }

            a_outputSequence.setComplete();
            
            InternalTransactionHandler.getInstance().commit();
        }
        catch (NodeDefinitionNotFoundException nod)
        {
            // A path that matches no definition becomes a CustomFunctionException that names the
            // path.
            InternalTransactionHandler.getInstance().rollback();

            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("No element or attribute found with path: " + m_nodeFullPath);
            throw cfe;
        }
        catch (ClassCastException cce)
        {
            // A definition that is not a TLXNodeDefinition fails the cast above.
            InternalTransactionHandler.getInstance().rollback();

            throw new NodeNotNativeException();
        }
        catch(TLException tle)
        {
            // Engine errors are thrown again unchanged after rollback, ahead of the Throwable
            // catch.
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
            InternalTransactionHandler.getInstance().rollback();

            throw new TLException(t);
        }
        finally
        {   
            // m_isUntypeForm is not reset here because position 1 of the next call clears it.
            m_indexType = SchemaType.STRING.getIntValue();
            m_isCreateIndexSync = false;
            m_isUnique = false;
            m_redoHeader = null;
        }
    }
    
    /**
     * Validates that the specified index type is supported; valid types are
     * string, float, decimal.
     */
    private void validateIndexType() throws CustomFunctionException
    {
        // Only the string, float and decimal type codes pass; each is compared by its integer
        // value.
        if(m_indexType != SchemaType.STRING.getIntValue() &&
           m_indexType != SchemaType.FLOAT.getIntValue() &&
           m_indexType != SchemaType.DECIMAL.getIntValue())
        {
            CustomFunctionException cfe = new CustomFunctionException();
            cfe.setArguments("A specified index type may only be one of string, float, or decimal.");
            throw cfe;
        }        
    }
}
