package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.ValidationException;
import com.drabenix.error.server.AdminCollectionDescriptorReloadException;
import com.drabenix.error.server.AlterNodeDatatypeOnAnIndexedNodeDefinitionIsNotAllowedException;
import com.drabenix.error.server.AlterNodeDatatypeOnNonemptyCollectionIsNotAllowedException;
import com.drabenix.error.server.AssociateDatasourceToCollectionWarning;
import com.drabenix.error.server.CacheRemoveErrorException;
import com.drabenix.error.server.ClearDocumentsException;
import com.drabenix.error.server.CollectionAllocateNodeDefinitionException;
import com.drabenix.error.server.CollectionAlreadyExistsException;
import com.drabenix.error.server.CollectionAssociationDataSourceOpenException;
import com.drabenix.error.server.CollectionDatasourceInstantiateException;
import com.drabenix.error.server.CollectionDatasourceLookupException;
import com.drabenix.error.server.CollectionDatasourceLookupGeneralException;
import com.drabenix.error.server.CollectionDescriptorException;
import com.drabenix.error.server.CollectionEmptyNameException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionIdLookupFailedException;
import com.drabenix.error.server.CollectionOpenException;
import com.drabenix.error.server.CollectionQueryException;
import com.drabenix.error.server.CollectionReloadException;
import com.drabenix.error.server.CollectionUpdateStorageDataException;
import com.drabenix.error.server.CollectionValidationDocumentException;
import com.drabenix.error.server.DataSourceFileOpenException;
import com.drabenix.error.server.DatasourceCreateCollectionException;
import com.drabenix.error.server.DatasourceInstantiationFailureException;
import com.drabenix.error.server.DocumentIdLookupException;
import com.drabenix.error.server.DynamicNodeAllocationNotSupportedException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidIndexPatternException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.error.server.ListChildrenException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.error.server.NativeCollectionRequiredException;
import com.drabenix.error.server.NodeDefinitionAllocationException;
import com.drabenix.error.server.QueryFailedDatasourceInstantiationFailureException;
import com.drabenix.error.server.QueryFailedException;
import com.drabenix.error.server.QueryFailedXAResourceException;
import com.drabenix.error.server.ValidationDocumentRetrievalException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.Server;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.OnCommitAction;
import com.drabenix.server.action.SynchronousAction;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.database.DatabaseInstanceFactory;
import com.drabenix.server.database.concurrent.SynchronizationManager;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.NamespaceTableData;
import com.drabenix.server.dataobjects.NodeDefinitionData;
import com.drabenix.server.dataobjects.NodeDefinitions;
import com.drabenix.server.dataobjects.PatternType;
import com.drabenix.server.dataobjects.PrefixTable;
import com.drabenix.server.dataobjects.SemanticModel;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.dataobjects.ValidatingDocument;
import com.drabenix.server.dataobjects.ValidationDocumentUri;
import com.drabenix.server.dataobjects.types.ValidationDocumentUriTypeType;
import com.drabenix.server.datasources.AbstractNativeDataSource;
import com.drabenix.server.datasources.CollectionDataSource;
import com.drabenix.server.datasources.CollectionDataSourceParameters;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DelegatingCollectionDataSource;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.datasources.file.RulesDataSourceFile;
import com.drabenix.server.datatypes.NodeDefinitionDataExtension;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.features.DisableableFeatureSet;
import com.drabenix.server.features.DisableableGroupFeatureSet;
import com.drabenix.server.features.FeatureConstants;
import com.drabenix.server.features.FeatureGroupConstants;
import com.drabenix.server.features.FeatureSet;
import com.drabenix.server.index.datatype.IndexPatternRestrictedXPathParser;
import com.drabenix.server.index.datatype.Selector;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.CollectionNameInstanceFactory;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.nodedefinitions.NodeFullPathResolver;
import com.drabenix.server.plugin.PluginExtendedFeatures;
import com.drabenix.server.query.metanodes.TLSMetaNode;
import com.drabenix.server.resize.ResizeMonitor;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.semantic.DynamicSemanticModelFactory;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.server.transaction.ResourcesEnlistment;
import com.drabenix.server.trigger.Trigger;
import com.drabenix.server.trigger.TriggerSet;
import com.drabenix.server.xml.DTD;
import com.drabenix.server.xml.SampleXMLDocument;
import com.drabenix.server.xml.Schema;
import com.drabenix.server.xquery.MemorializedObject;
import com.drabenix.server.xquery.Renderable;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.BitVector;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.IntObjectMap;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.nlog.LogEventLevel;
import com.drabenix.util.nlog.component.DynamicNodeComponentLog;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.fulltext.model.FullTextModelFactory;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.tlx.filter.FilterSelector;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javax.transaction.xa.XAResource;

import org.exolab.castor.core.exceptions.CastorException;
import org.exolab.castor.xml.Marshaller;

/**
 * Represents a Collection object in an xml-data store.
 * Collections are named groupings of one or more XML documents.
 */
public class CollectionImpl extends DelegatingCollectionDataSource implements Collection, DataStructureBasedCollection
{
    // Id of this collection.
    protected CollectionId m_collectionId;

    // Collection descriptor.
    protected CollectionDescriptorHandler m_descriptorHandler;

    // Indicates whether Collection has already been reloaded from disk.
    protected boolean m_alreadyReloadedFromDisk;
    // Datasource for this collection.
    protected RulesDataSource m_dataSource;
    /**
     * Built from the datasource's features minus the ones the descriptor disables; null until the
     * collection is associated or loaded from disk.
     */
    protected DisableableFeatureSet m_collectionFeatures;

    // Indicates whether the collection descriptor was loaded from the system jar.
    protected boolean m_loadFromJar;

    // Indicates whether collection has been modified and subsequently written to disk.
    protected boolean m_writeForUpdate = false;
    // True if method setName is called on an existing collection.
    protected boolean m_nameModification;
    // Indicates whether a new node definition has been allocated and the collection descriptor needs to be rewritten.
    private boolean m_hasNodeAllocated = false;
    // True is node definitions are to be dynamically generated from the documents.
    private boolean m_shouldGenerateNodeDefinitions;
    // True if data model has been refreshed already.
    private boolean m_isRefreshed = false;
    // Collection id specifying a requested id, as in copy operations.
    private String m_collectionIdString;

    /**
     * Compiled validation documents, keyed by validation version.
     */
    private IntObjectMap<CompiledValidationDocumentCache> m_validationDocumentCaches;
    
    public static final boolean COPY_COLLECTION_OVERRIDE_COLLECTION = true;

    /**
     * Passed by cloneCollection so that a copy starts unwritten and unassociated and its first
     * save creates it.
     */
    private static final boolean COPY_COLLECTION_SHOULD_WRITE_FOR_UPDATE = false;
    private static final boolean COPY_COLLECTION_SHOULD_ASSOCIATE_WITH_COLLECTION = false;

    // Whether the collection was created by cloning another collection
    private boolean m_createdByCopy;
    // Cached index patterns.
    private List<PatternType> m_indexPatterns;
    /**
     * Combined selector over all valid index patterns, cached alongside m_indexPatterns.
     */
    private Selector m_selector;
   

    /** The collection's triggers. */
    private TriggerSet m_triggers;

    // Version of the semantic model targeted.
    private int m_lastSemanticModelVersion;
    
    // The semantic ID associated with the semantic model registered with the FullTextModelFactory.
    private String m_semanticModelID;
    
    /** The permissions that apply to this collection */
    private static final BitVector IS_RELEVANT;
    static
    {
        // The bits are the unique ids of the permissions that isRelevant accepts without asking
        // the datasource.
        IS_RELEVANT = new BitVector();
        IS_RELEVANT.set(TLSPermissionConstant.COLLECTION_DELETE_PERMISSION.
                getUniqueId());
        IS_RELEVANT.set(TLSPermissionConstant.COLLECTION_READ_PERMISSION.
                getUniqueId());
        IS_RELEVANT.set(TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION.
                getUniqueId());
        IS_RELEVANT.set(TLSPermissionConstant.DOCUMENT_CREATE_PERMISSION.
                getUniqueId());
        IS_RELEVANT.set(TLSPermissionConstant.DOCUMENT_DELETE_PERMISSION.
                getUniqueId());
        IS_RELEVANT.set(TLSPermissionConstant.DOCUMENT_READ_PERMISSION.
                getUniqueId());
        IS_RELEVANT.set(TLSPermissionConstant.DOCUMENT_UPDATE_PERMISSION.
                getUniqueId());
    }

    /**
     * Creates a new instance of this new collection object.
     */
    public CollectionImpl()
    {
        // Starts with the NO_ID string as the requested id; m_collectionId stays null until
        // getCollectionId builds it from the name.
        this(Id.NO_ID.getId());
    }

    /**
     * Instantiates a new Collection instance.
     * @param collectionId database identifier of this collection
     */
    public CollectionImpl(String collectionId)
    {
        m_descriptorHandler = new CollectionDescriptorHandler();
        m_shouldGenerateNodeDefinitions = true;
        m_createdByCopy = false;
        // m_collectionId stays null here, so getCollectionId derives it from the name and parent
        // database.
        m_collectionIdString = collectionId;
    }

    /**
     * Constructor.<br />
     * This form of constructor used when the collection id is to to be determined, ala copyCollection.
     * @param collectionId database identifier of this collection
     * @param isWrittenForUpdate true if the collection is flagged as already written
     */
    public CollectionImpl(CollectionId collectionId, boolean isWrittenForUpdate)
    {
        m_descriptorHandler = new CollectionDescriptorHandler();
        m_writeForUpdate = isWrittenForUpdate;
        m_hasNodeAllocated = m_alreadyReloadedFromDisk = m_createdByCopy = false;
        m_shouldGenerateNodeDefinitions = true;
        m_isRefreshed = false;
        m_collectionId = collectionId;
        m_collectionIdString = collectionId.getId();
    }

    /**
     * Constructor.<br />
     * Used strictly in clone operation.
     * @param prototypeCollectionImpl   object which 'this' will be modeled after
     * @param collectionId              collection id used for this clone
     * @param descriptorHandler         the descriptor handler used to model after a valid collection
     * @param dataSource                the datasource associated with 'this'
     * @throws TLException
     *              if an error occurred, such as failed connection to the underlying datasource
     */
    private CollectionImpl(CollectionImpl prototypeCollectionImpl, CollectionId collectionId, CollectionDescriptorHandler descriptorHandler, 
            CollectionDataSource dataSource)
	    throws TLException
    {
    	this(prototypeCollectionImpl, collectionId, descriptorHandler, dataSource, true, true);
    }

    /**
     * Constructor.<br />
     * Used in clone and copy operations.
     * @param prototypeCollectionImpl   object which 'this' will be modeled after
     * @param collectionId              collection id used for this clone
     * @param descriptorHandler         the descriptor handler used to model after a valid collection
     * @param dataSource                the datasource associated with 'this'
     * @param shouldAssociateWithCollectionDatasource     true if this collection should associate with its underlying collection dataSource
     * @param shouldWriteForUpdate      true if this collection should be written-for-update
     * @throws TLException
     *              if an error occurred, such as failed connection to the underlying datasource
     */
    private CollectionImpl(CollectionImpl prototypeCollectionImpl, CollectionId collectionId, CollectionDescriptorHandler descriptorHandler, 
            CollectionDataSource dataSource, boolean shouldAssociateWithCollectionDatasource, boolean shouldWriteForUpdate)
	    throws TLException
    {
        super(dataSource);
        m_descriptorHandler = descriptorHandler;
        m_collectionId = collectionId;
        // A null id leaves m_collectionIdString null, so the first save lets the descriptor writer
        // choose the id.
        if (m_collectionId != null)
        {
            m_collectionIdString = m_collectionId.toString();
        }
        // Association runs before the flags below are set. A recoverable instantiation failure
        // becomes a request warning and the clone is still built, while a non-recoverable one
        // aborts construction.
        if (shouldAssociateWithCollectionDatasource)
        {
	        try
	        {
	            doCollectionAssociation(ServerRuntime.getInstance(), false);
	        }
	        catch (final DatasourceInstantiationFailureException exception)
	        {
	            if (exception.isRecoverable())
	            {
	                issueDatasourceAssociationWarning(exception);
	            }
	            else
	            {
	                throw exception;
	            }
	        }
        }
        m_alreadyReloadedFromDisk = false;
        m_writeForUpdate = shouldWriteForUpdate;
        m_hasNodeAllocated = m_nameModification = false;
        m_shouldGenerateNodeDefinitions = true;
        m_isRefreshed = false;
        // Every collection made through this constructor counts as a copy, including plain clones.
        m_createdByCopy = true;
        // Keeps the prototype's jar flag, so a copy of a jar-loaded admin descriptor still reloads
        // from disk on first file open.
        m_loadFromJar = prototypeCollectionImpl.m_loadFromJar; // sync up values
    }

    /**
     * Instantiates a new Collection instance.
     * @param collectionId database identifier of this collection
     * @throws CollectionException
     */
    protected CollectionImpl(final CollectionId collectionId) throws CollectionException
    {
        m_collectionId = collectionId;
        m_shouldGenerateNodeDefinitions = true;
        init(ServerRuntime.getInstance(), false);
    }

    /**
     * Instantiates a new Collection instance, associates its underlying storage
     * to the specified datasource.
     * @param collectionId database identifier of this collection
     * @param datasourceId identifier of the datasource underlying this collection
     * @throws CollectionException if there is a problem initializing the Collection.
     */
    public CollectionImpl(CollectionId collectionId, DataSourceId datasourceId) throws CollectionException
    {
    	this(collectionId, datasourceId, false);
    }

    /**
     * Instantiates a new Collection instance, associates its underlying storage
     * to the specified datasource.
     * @param collectionId database identifier of this collection
     * @param datasourceId identifier of the datasource underlying this collection
     * @param creating true if the descriptor is just getting created.
     * @throws CollectionException if there is a problem initializing the Collection.
     */
    public CollectionImpl(CollectionId collectionId, DataSourceId datasourceId, boolean creating) throws CollectionException
    {
        m_collectionId = collectionId;
        m_shouldGenerateNodeDefinitions = true;
        lookUpCorrectDataSourceBasedOnDatasourceId(datasourceId);
        init(ServerRuntime.getInstance(), creating);
    }

    /**
     * Constructor
     * @param runtime		the server runtime environment. 
     * @param collectionId	The id of the collection to be created/loaded
     * @param loadFromDisk	True if the collection should be loaded, false otherwise
     * @throws CollectionException if there is a problem initializing the Collection
     */
    protected CollectionImpl(final QueryRuntime runtime, final CollectionId collectionId, final boolean loadFromDisk) throws CollectionException
    {
        m_collectionId = collectionId;

        // Without loadFromDisk this is the normal init path. With it, the descriptor and
        // datasource are loaded without associating, and the collection is bound to the
        // datasource's view of a collection being deleted.
        if (loadFromDisk == false)
        {
            init(ServerRuntime.getInstance(), false);
        }
        else
        {
            m_loadFromJar = false;
            loadDescriptor(runtime, false);
            lookUpCorrectDataSourceBasedOnCollectionId(runtime);
            final FeatureSet featureSet = m_dataSource.getFeatureSet();
            m_collectionFeatures = new DisableableGroupFeatureSet(featureSet, m_descriptorHandler);
            // Treated as already written, so a later save rewrites the descriptor in place.
            m_writeForUpdate = true;
            m_alreadyReloadedFromDisk = m_nameModification = m_hasNodeAllocated = m_isRefreshed = m_createdByCopy = false;

            // Bind the collection subordinate to the datasource of the collection being deleted.
            target(m_dataSource.getCollectionDataSourceOnDeletingCollection(m_collectionId));
        }
    }

    /** {@inheritDoc} */
    @Override
	public void onAlterTriggers(Triggers triggers, String databaseName)
        throws TLException
    {
        if (m_triggers != null)
        {
            // When the update returns false and a database name is given, update is called again
            // with that name. loadDescriptorFromDisk passes null, so it never makes this second
            // call.
            if (!m_triggers.update(triggers) && (databaseName != null))
            {
                m_triggers.update(databaseName, databaseName);
            }
        }
        else
        {
            // The first trigger set is built from the descriptor's triggers; later calls update it
            // in place.
            m_triggers = new TriggerSet(triggers);
        }
        super.onAlterTriggers(triggers, databaseName);
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#getGrantList()
     */
    /** {@inheritDoc} */
    public final GrantList getGrantList()
    {
        return m_descriptorHandler.getCollectionDescriptor().getPermissions();
    }

    /**
     * Returns true if the permission should be checked for this collection.
     * @param permissionConstant the permission in question
     * @return true if the permission is relevant to this datasource.
     */
    public final boolean isRelevant(final TLSPermissionConstant permissionConstant)
    {
        // The seven collection and document permissions are always relevant. Any other permission
        // is decided by the datasource, which must already be set.
        return IS_RELEVANT.test(permissionConstant.getUniqueId())
                || m_dataSource.isRelevant(permissionConstant);
    }

    /** {@inheritDoc} */
    @Override
	public final void grant(final QueryRuntime queryRuntime,
            final TLSGrantList grantList)
        throws TLException
    {
        // The lock is taken and the update permission checked before the descriptor is changed.
        // save then writes the change.
        acquireCollectionNameLock(getCollectionId().getId());
        checkCollectionPermission(
                TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
        m_descriptorHandler.grantPermissions(grantList.getGrantList());
        save(queryRuntime);
    }

    /** {@inheritDoc} */
    @Override
	public final void revoke(final QueryRuntime queryRuntime,
            final TLSGrantList grantList)
        throws TLException
    {
        acquireCollectionNameLock(getCollectionId().getId());
        checkCollectionPermission(
                TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);
        m_descriptorHandler.revokePermissions(grantList.getGrantList());
        save(queryRuntime);
    }

    /** {@inheritDoc} */
    @Override
    public final void set(final QueryRuntime queryRuntime,
            final TLSGrantList grantList)
        throws TLException
    {
        acquireCollectionNameLock(getCollectionId().getId());
        checkCollectionPermission(
                TLSPermissionConstant.COLLECTION_UPDATE_PERMISSION);

        // set starts from a copy of the current grants and replaces only the grants named in
        // grantList, rather than discarding the whole list.
        TLSGrantList currentGrantList = new TLSGrantList(getPermissions());
        currentGrantList.replaceGrants(grantList.getGrantList());
        m_descriptorHandler.setPermissions(currentGrantList.getGrantList());
        save(queryRuntime);
    }

    /** {@inheritDoc} */
    public QName setNodeDataType(final QueryRuntime queryRuntime,
            final String xmlNodePathInExternalForm,
            final QName typeExpr)
        throws TLException
    {
        // Data types can be altered only on a native datasource; any other datasource gets
        // NativeCollectionRequiredException naming the collection.
        if (m_dataSource.isNative())
        {
            final NodeFullPathResolver pathResolver = new NodeFullPathResolver(queryRuntime,
                    xmlNodePathInExternalForm);

            final NodeDefinitionList nodeDefinitionList = getNodeDefinitionList();
            final NodeDefinition nodeDefinition = nodeDefinitionList.get(
                    pathResolver.getResolvedPath(), pathResolver.getXMLNodeType());
            final QName oldType = nodeDefinition.getSchemaTypeName();

            // The constraints are checked before the new type is set, so a rejected change leaves
            // the node definition untouched.
            validateAlterDataTypeConstraint(queryRuntime,
                    nodeDefinition);

            nodeDefinition.setNewSchemaType(typeExpr);
            
            return oldType;
        }

        final ExternalEntryId externalId = new ExternalEntryId();
        externalId.setCollectionName(getName());
        throw new NativeCollectionRequiredException("tig:alter-data-type",
                externalId.toString());
    }

    /** {@inheritDoc} */
    public boolean supportsReplication()
    {
        return m_dataSource.supportsReplication();
    }

    /**
     * Returns the fulltext semantic ID associated with this collection.
     * @return the fulltext semantic ID, or <code>null</code> if none.
     */
    public String getSemanticID()
    {
        return m_semanticModelID;
    }

    /** {@inheritDoc} */
    @Override
	public void onAlterCollection(QueryRuntime runtime, CollectionStorageData data) throws TLException
    {
        super.onAlterCollection(runtime, data);
        
        checkAndLoadSemanticModel();
    }
    
    public Renderable memorialize()
    {
        final MemorializedObject memorizedObject = new MemorializedObject();
        final Marshaller marshaller = new Marshaller(memorizedObject.asDocumentHandler());
        marshaller.setMarshalAsDocument(true);
        try
        {
            marshaller.marshal(getCollectionDescriptor());
        }
        catch (final CastorException e)
        {
            // On a marshalling failure the error is logged and the object is returned as filled so
            // far.
            TraceLogMessage.error("Failed to memorialize collection.",e);
        }

        return memorizedObject;
    }

    public final PluginExtendedFeatures getPluginExtendedFeatures()
    {
        return m_dataSource.getPluginExtendedFeatures();
    }

    /**
        * Sets the name of this collection. If the collection already existed, it is
        * flagged for a name change. We do not allow the modification of a name if an
        * existing collection has the same name.
        * @param name  the name to set
        * @throws CollectionException 
        *              if an error occurred, such as duplicate collection name
        * @see com.drabenix.server.collections.Collection#setName(java.lang.String)
        */
    public void setName(final String name)
        throws CollectionException
    {
        // Only one of the two checks acts, depending on m_writeForUpdate: the empty and
        // existing-name check before the first write, the duplicate check after.
        verifyValidNamePriorCreation(name);
        verifyNonDuplicateUpdateName(name);

        // The rename flag is raised only for a written collection whose name really changed. An
        // unwritten collection's name change is not a rename.
        m_nameModification = false;
        boolean nameChanged = m_descriptorHandler.setName(name);
        if (m_writeForUpdate)
        {
            m_nameModification = nameChanged;
        }
    }

    /**
        * Sets a descriptor for the semantic model associated with this collection.
        * @param model
        *           the semantic model descriptor
        */
    public void setSemantic(final SemanticModel model)
    {
        m_descriptorHandler.setSemantics(model);
    }

    /**
     * Throws a duplicate collection exception if the operation specifies a name
     * that is already used by another collection. This is a noop when the
     * collection had not been written.
     *
     * @param name
     *          the name to verify
     * @throws CollectionException if names a duplicate detected.
     */
    private void verifyNonDuplicateUpdateName(final String name) throws CollectionException
    {
        // Applies only to a written collection; an unwritten one is checked by
        // verifyValidNamePriorCreation instead.
        if (m_writeForUpdate)
        {
            // Stays null when no duplicate is found. A match on this collection's own id is
            // accepted, so renaming to the current name passes.
            Id collectionIdOfDuplicateName = null;

            // Any failure to resolve the name or its id counts as no duplicate.
            boolean duplicateFound = true;
            try
            {
                Name duplicateNameOfNewName = CollectionNameInstanceFactory.getName(m_collectionId.getParentId().getAssociatedName(), name);
                collectionIdOfDuplicateName = duplicateNameOfNewName.getAssociatedId();
            }
            catch (NameLookupException nle)
            {
                duplicateFound = false;
            }
            catch (NameCreationException nce)
            {
                duplicateFound = false;
            }
            catch (IdLookupException ide)
            {
                duplicateFound = false;
            }

            // If another collection has that name, throw exception.
            if (duplicateFound && !m_collectionId.equals(collectionIdOfDuplicateName))
            {
                throw new CollectionAlreadyExistsException(name, "");
            }
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#setDescription(java.lang.String)
     */
    /** {@inheritDoc} */
    public void setDescription(String desc)
    {
        m_descriptorHandler.setDescription(desc);
    }

    /** {@inheritDoc} */
    public void setDataSource(final Id dataSourceId)
    {
        m_descriptorHandler.setDataSource(dataSourceId);
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#setValidatingDocument(com.drabenix.server.dataobjects.ValidatingDocument)
     */
    /** {@inheritDoc} */
    public void setValidatingDocument(final ValidatingDocument validatingDocument)
    {
        m_descriptorHandler.setValidatingDocument(validatingDocument);
    }

    /** {@inheritDoc} */
    public void setNodeDefinitions(final QueryRuntime queryRuntime, final NodeDefinitions nodeDefinitions)
    {
        m_descriptorHandler.setNodeDefinitions(nodeDefinitions);
    }

    /**
     * Replace the node definitions associated with this collection with those of the
     * rootnode definition in provided schema.
     * @param runtime   the server runtime
     * @param schema    the xml schema document
     * @param rootName  the root node name
     */
    public void setNodeDefinitions(final QueryRuntime runtime, final Schema schema, final QName rootName)
            throws TLException
    {
        getModifiableDataStructure(runtime).allocateNodeDefinitionsFromSchema(runtime, schema, rootName);
        m_descriptorHandler.setNodeDefinitions(getNodeDefinitionList().getNodeDefinitions());
    }

    /**
     * Replace the node definitions associated with this collection with those of the
     * rootnode definition in the provided dtd.
     * @param runtime   the servicing query runtime
     * @param dtd       the document type definition
     */
    public void setNodeDefinitions(final QueryRuntime runtime, final DTD dtd) throws TLException
    {
        setNodeDefinitions(runtime, dtd, null);
    }

    /**
     * Replace the node definitions associated with this collection with those of the
     * rootnode definition in the provided dtd.
     * @param runtime   the servicing query runtime
     * @param dtd       the document type definition
     * @param rootName  the root node name
     */
    public void setNodeDefinitions(final QueryRuntime runtime, final DTD dtd, final QName rootName) throws TLException
    {
        getModifiableDataStructure(runtime).allocateNodeDefinitionsFromSchema(dtd, rootName);
        m_descriptorHandler.setNodeDefinitions(getNodeDefinitionList().getNodeDefinitions());
    }


    /**
     * Returns the ID of the database containing this collection.
     *
     * @return database ID.
     */
    public final Id getParentDatabase()
    {
        return m_descriptorHandler.getParentDatabase();
    }

    /**
     * Sets this collection's parent database Id.
     * @param parentDatabaseId the parent database Id 
     */
    public void setParentDatabase(final Id parentDatabaseId)
    {
        m_descriptorHandler.setParentDatabase(parentDatabaseId);
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#setDisabledFeatures(com.drabenix.server.dataobjects.DisabledFeatures)
     */
    /** {@inheritDoc} */
    public void setDisabledFeatures(final DisabledFeatures disabledFeatures)
    {
        m_descriptorHandler.setDisabledFeatures(disabledFeatures);
    }

    /** {@inheritDoc} */
    public CollectionStorageData getStorageData()
    {
        return m_descriptorHandler.getStorageData();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#setStorageData(com.drabenix.server.dataobjects.CollectionStorageData)
     */
    /** {@inheritDoc} */
    public void setStorageData(final CollectionStorageData storageData) throws CollectionException
    {
        // The datasource is looked up from the descriptor when not yet set. Storage data is
        // validated only when that lookup finds one.
        if (m_dataSource == null)
        {
            m_dataSource = Server.getDatasource((DataSourceId) m_descriptorHandler
                    .getDataSourceId());
        }
        if (m_dataSource != null)
        {
            m_dataSource.validateCollectionStorageData(storageData);
        }

        m_descriptorHandler.setStorageData(storageData);
    }

    /** {@inheritDoc} */
    public void setStorageData(final QueryRuntime queryRuntime,
            final InputStream storageParams) throws CollectionException
    {
        // Associate the collection datasource to this collection.
        lookUpCorrectDataSourceBasedOnCollectionId(queryRuntime);

        m_descriptorHandler.setStorageData(queryRuntime, this, m_dataSource,
                storageParams);
    }

    /**
     * Sets the collection namespace list.
     * @param namespaceTable namespaces associated with this collection
     */
    public void setNamespaceTable(final NamespaceTableData namespaceTable)
    {
        m_descriptorHandler.setNamespaceTable(namespaceTable);
    }

    /**
     * Enables (or disables) document validation for this collection.
     * @param enable value to set.
     * @throws CollectionValidationDocumentException
     *          if an error occurs when enabling validation, like a failure
     *          to compile the validation document.
     */
    public void setValidationEnabled(boolean enable) throws CollectionValidationDocumentException
    {
        m_descriptorHandler.setValidationEnabled(enable);
    }

    /**
     * Returns whether validation is enabled or not.
     * @return value that controls document validation.
     */
    public boolean isValidationEnabled()
    {
        return m_descriptorHandler.isValidationEnabled();
    }

    /** {@inheritDoc} */
    public void save(final QueryRuntime queryRuntime) throws CollectionException
    {
        try
        {
            // This sets the resource as a 'resource' to be updated by the
            // transaction manager should an update of an underlying resource occur.
            onAlterCollection(queryRuntime, getStorageData());
        }
        catch (final TLException e)
        {
            throw new CollectionUpdateStorageDataException(e);
        }

        // The descriptor is written only after onAlterCollection has registered this collection
        // with the transaction.
        registerLocalSession();
        writeToDisk(queryRuntime);
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#getCollectionId()
     */
    /** {@inheritDoc} */
    public Id getCollectionId() throws IdLookupException
    {
        if (m_collectionId == null)
        {
            buildCollectionIdPriorCreation();
        }
        return m_collectionId;
    }

    /**
     * Builds the collection id of a collection not yet saved, from the parent
     * database and the id associated with the collection name.
     * @throws IdLookupException
     *          an error occurred with building up the collection id for the yet not saved collection
     */
    private void buildCollectionIdPriorCreation()
        throws IdLookupException
    {
        Name collectionName = null;
        try
        {
            collectionName = getName();
            // An unsaved collection's id comes from the parent database and the id associated with
            // its name.
            m_collectionId = new CollectionId(m_descriptorHandler.getParentDatabase(),
                    collectionName.getAssociatedId().getId());
        }
        catch (NameCreationException nce)
        {
            throw new CollectionIdLookupFailedException(nce);
        }
        catch (NameLookupException nle)
        {
            throw new CollectionIdLookupFailedException(nle);
        }
        catch (IdCreationException ide)
        {
            // collectionName is already set here, because getName throws only the other two
            // exceptions.
            CollectionIdLookupFailedException franken = new CollectionIdLookupFailedException(ide);
            franken.setArguments(collectionName.getName());
            throw franken;
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#allocateNodeDefinition(com.drabenix.util.xml.QName, com.drabenix.server.dataobjects.NodeDefinitionData, int)
     */
    /** {@inheritDoc} */
    public NodeDefinition allocateNodeDefinition(
            final QueryRuntime queryRuntime,
            final QName nodeName,
            final NodeDefinitionData nodeData,
            final int nodeDepth) throws CollectionAllocateNodeDefinitionException, DynamicNodeAllocationNotSupportedException
    {
        registerLocalSession();

        verifyDynamicNodeAllocationIsAllowed(nodeData);

        try
        {
            return addNodeDefinition(queryRuntime, nodeName, nodeData, nodeDepth);
        }
        catch (final Exception e)
        {
            // Every failure, runtime ones included, is logged and wrapped as an allocation
            // exception.
            errorLog(e);
            throw new CollectionAllocateNodeDefinitionException(e);
        }
    }
    
    /**
     * Builds the node definitions for this collection.
     * @param queryRuntime The query runtime.
     * @param sampleXmlDocument The sample xml document.
     * @throws TLException if an error occurs when building the node definitions 
     */
    public void buildNodeDefinitions(final QueryRuntime queryRuntime, final SampleXMLDocument sampleXmlDocument)
            throws TLException
    {
        try
        {
            sampleXmlDocument.createCollectionNodeDefinitions(queryRuntime, this);
        }
        catch (final CollectionException e)
        {
            throw new TLException(e);
        }
    }

    /**
     * Returns true if this structure has been written.
     * @return true if the collection has been written.
     */
    public boolean hasBeenWritten()
    {
        return m_writeForUpdate;
    }

    /**
     * Returns true if the underlying datasource is native.
     * @return true if native.
     */
    public boolean isNative()
    {
        // Note: when the collection cannot connect to the underlying datasource
        // this value should return false.
        return (m_dataSource != null) && m_dataSource.isNative();
    }

    /**
     * Returns a copy of this collection with a cloned descriptor, or this instance
     * itself if the collection has not been written.
     * @return copy of this collection.
     */
    @Override
    public Object clone()
    {
        CollectionImpl collectionImpl = null;
        try
        {
            // Force this instance's descriptor, if loaded from the jar,
            // to be reloaded from disk before copying.
            reloadFromDiskIfAlreadyLoadFromJar(ServerRuntime.getInstance(), m_collectionId);
            // Only a written collection gets a true copy, with a cloned descriptor handler and an
            // association to the same collection datasource. An unwritten collection is returned
            // as this very instance.
            if (hasBeenWritten())
            {
                final CollectionDescriptorHandler clonedDescriptorHandler = (CollectionDescriptorHandler)
                    m_descriptorHandler.clone();
                collectionImpl = new CollectionImpl(this, m_collectionId, clonedDescriptorHandler,
                		getCollectionDataSource());
            }
            else
            {
                collectionImpl = this;
            }
        }

        // No exception is expected here.
        catch (final Exception e)
        {
            // With assertions disabled, a failure is only logged and clone returns null.
            assert (false) : "Impossible failure.";
            TraceLogMessage.error(e);
        }
        return collectionImpl;
    }

    /**
     * Closes this collection; only makes the local session of its datasource current.
     */
    public void close()
    {
        registerLocalSession();
    }

    /**
     * Opens this collection by associating it with its underlying datasource.
     * @param queryRuntime  the associated query-runtime
     * @throws CollectionOpenException
     */
    public void open(final QueryRuntime queryRuntime)
        throws CollectionOpenException
    {
        registerLocalSession();
        try
        {
            doCollectionAssociation(queryRuntime, false);
        }
        catch (final TLException e)
        {
            throw new CollectionOpenException(e);
        }
    }

    /**
     * Removes the collection from its underlying datasource.
     *
     * @param runtime the query-runtime
     * @throws CollectionDeleteException
     *             if an error occurs during delete.
     */
    public void delete(QueryRuntime runtime) throws CollectionDeleteException
    {
        registerLocalSession();

        Trigger trigger = getTrigger("drop-collection");

        try
        {

        // The datasource's XA resource is enlisted before anything is deleted, so the deletes join
        // the current transaction.
        ResourcesEnlistment.getInstance().enlist(m_dataSource.getXAResource());

        if(trigger != null)
        {
            // The trigger gets the memorialized descriptor, built here while the descriptor still
            // exists on disk.
            OnCommitAction onCommitAction = new OnCommitAction(new SynchronousAction(
                    trigger.newInstance(ServerRuntime.getInstance(), this.memorialize())));
            onCommitAction.execute();
        }

        // Every step after the trigger runs under this instance's lock, in a fixed order. The
        // datasource is restricted first, then the collection datasource is deleted, then the
        // storage, then the descriptor, and last the native resize monitor.
        synchronized (this)
        {
            m_dataSource.restrict(runtime,"dropCollection", getCollectionId());

            CollectionDataSource source = getCollectionDataSource();
            // No collection datasource may be associated yet; its delete is then skipped, but the
            // storage and descriptor are still removed.
            if(source != null)
            {
                source.delete(runtime);
            }

            // Delete this collection's storage in its underlying datasource.
            m_dataSource.deleteCollection(runtime, this);

            m_descriptorHandler.removeDescriptorFromDisk(runtime, this.getCollectionDescriptorDocumentEntryId().getDocumentId());

            if(m_dataSource.isNative())
            {
                ResizeMonitor resizeMonitor = new ResizeMonitor(getCollectionId());
                resizeMonitor.delete(runtime);
            }
        }
        }
        catch (TLException e)
        {
            errorLog(e);
            throw new CollectionDeleteException(e.getCode(), e.getExternalCode(),e);
        }
        finally
        {
            try
            {
                // Runs whether or not the delete succeeded, so a failed drop still evicts this
                // collection from the cache. Errors here are logged and never replace the
                // exception from the delete.
                CacheManager.remove(m_collectionId, CacheType.COLLECTION_CACHETYPE);
            }
            catch (CacheRemoveErrorException e)
            {
                TraceLogMessage.error(new CollectionDeleteException(e.getCode(), e.getExternalCode(), e));
            }
        }
    }

    /**
     * Returns true if this id represents a collection in the
     * administrative domain.
     * @return value indicating administrative domain status.
     */
    public final boolean isAdministrative()
    {
        try
        {
            return DatabaseInstanceFactory.getDatabase(getParentDatabase())
                    .isAdministrative();
        }
        catch (final TLException e)
        {
            // A failing database lookup is treated as administrative.
            return true;
        }
    }

    /**
     * Returns the id for this collection's descriptor.
     * @return the entry id for this collection's descriptor.
     * @throws IdCreationException
     *          the designated entry id could not be created
     */
    private InternalEntryId getCollectionDescriptorDocumentEntryId() throws IdCreationException
    {
        final InternalEntryId entryId = getAdminCollectionEntryId();
        // Descriptors are stored as documents of the collection collection in the admin database,
        // with the document id equal to the collection id.
        entryId.setDocumentId(new DocumentId(CollectionId.COLLECTION_COLLECTION, m_collectionId.getId()));
        return entryId;
    }

    /**
     * Returns the entry id for the admin collection.
     * @return the id of the collection of administrative databases.
     */
    private static InternalEntryId getAdminCollectionEntryId()
    {
        return new InternalEntryId(DatabaseId.ADMIN_DATABASE, CollectionId.COLLECTION_COLLECTION);
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#getXAResource()
     */
    /** {@inheritDoc} */
    public XAResource getXAResource() throws RetrieveXAResourceFailureException
    {
        return m_dataSource.getXAResource();
    }

    /**
     * @see Collection#clear(QueryRuntime)
     */
    public void clear(final QueryRuntime queryRuntime)
            throws ClearDocumentsException
    {
        registerLocalSession();
        try
        {
            final XAResource xaResource = m_dataSource.getXAResource();
            ResourcesEnlistment.getInstance().enlist(xaResource);
            final CollectionDataSource resolvedDataSource =
                resolveCollectionDataSource(queryRuntime);
            resolvedDataSource.clear(queryRuntime);
        }
        catch (final DatasourceInstantiationFailureException e)
        {
            throw new ClearDocumentsException(e);
        }
        catch (final TLException e)
        {
            throw new ClearDocumentsException(e);
        }
    }

    /** {@inheritDoc} */
    public Name getName()
            throws NameCreationException, NameLookupException
    {
        return (m_descriptorHandler != null) ?
            m_descriptorHandler.getName() : Name.NO_NAME;
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#getDataModelVersion()
     */
    /** {@inheritDoc} */
    public int getDataModelVersion()
    {
        return AbstractNativeDataSource.getDataModelVersion(this);
    }

    /** {@inheritDoc} */
    public Id[] getChildren(final QueryRuntime queryRuntime) throws ListChildrenException
    {
        registerLocalSession();
        try
        {
            final XAResource xaResource = m_dataSource.getXAResource();
            ResourcesEnlistment.getInstance().enlist(xaResource);
            final CollectionDataSource resolvedDataSource =
                resolveCollectionDataSource(queryRuntime);
            return resolvedDataSource.getChildren();
        }
        catch (final DatasourceInstantiationFailureException e)
        {
            throw new ListChildrenException(e);
        }
        catch (final TLException e)
        {
            throw new ListChildrenException(e);
        }
    }

    /**
     * Returns custom function factories associated with the collection.
     * @throws CollectionException
     * @return A set of custom function factory objects.
     */
    @Override
	public CustomFunctionFactory[] getCustomFunctions() throws CollectionException
    {
        registerLocalSession();
        try
        {
            return resolveCollectionDataSource(ServerRuntime.getInstance()).getCustomFunctions();
        }
        catch (TLException e)
        {
            throw new CollectionDatasourceInstantiateException(e);
        }
    }

    /** {@inheritDoc} */
    public NodeDefinitionList getNodeDefinitionList(final QueryRuntime queryRuntime)
    {
        registerLocalSession();
        try
        {
	        final CollectionDataSource resolvedDataSource =
	            resolveCollectionDataSource(queryRuntime);
	        return resolvedDataSource.getNodeDefinitionList();
        }
        catch (TLException e)
        {
        	assert(false);
        	TraceLogMessage.error(e);
        	// This exception only occurs if the datasource cannot be accessed
        	throw new RuntimeException("Error: datasource could not be instantiated", e);
        }
    }

    /**
    * Returns a handler which provides information about the in-memory list
    * of prefixes associated with this collection.
    * @return the collection prefix handler.
    */
    @Override
	public CollectionPrefixHandler getCollectionPrefixHandler()
    {
        registerLocalSession();
        return getCollectionDataSource().getCollectionPrefixHandler();
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#getNamespaceList()
     */
    /** {@inheritDoc} */
    public NamespaceTable getNamespaceList() throws CollectionException
    {
        registerLocalSession();
        return m_descriptorHandler.getNamespaceList();
    }

    /** {@inheritDoc} */
    @Override
    public boolean documentExists(final QueryRuntime queryRuntime,
            final Id documentId)
        throws CollectionException
    {
        registerLocalSession();

        boolean documentExists;
        // NO_ID never names a document, so it is answered false without enlisting or resolving the
        // datasource.
        if (Id.NO_ID.equals(documentId))
        {
            documentExists = false;
        }
        else
        {
            try
            {
                final XAResource xaResource = m_dataSource.getXAResource();
                ResourcesEnlistment.getInstance().enlist(xaResource);
                final CollectionDataSource resolvedDataSource =
                    resolveCollectionDataSource(queryRuntime);
                documentExists = resolvedDataSource.documentExists(queryRuntime, documentId);
            }
            catch (DatasourceInstantiationFailureException e)
            {
                throw new CollectionDatasourceInstantiateException(e);
            }
            catch (TLException e)
            {
                throw new CollectionQueryException(e);
            }
            
        }
        return documentExists;
    }

    /**
     * @see Collection#documentCount(QueryRuntime, boolean)
     */
    @Override
    public long documentCount(final QueryRuntime queryRuntime,
            final boolean includeHidden) throws CollectionException
    {
        registerLocalSession();
        try
        {
            // Enlisting the datasource's XA resource before delegating puts the count in the
            // current transaction. clear, getChildren and documentExists follow the same order.
            final XAResource xaResource = m_dataSource.getXAResource();
            ResourcesEnlistment.getInstance().enlist(xaResource);
            final CollectionDataSource resolvedDataSource =
                resolveCollectionDataSource(queryRuntime);
            return resolvedDataSource.documentCount(queryRuntime, includeHidden);
        }
        catch (DatasourceInstantiationFailureException e)
        {
            throw new CollectionDatasourceInstantiateException(e);
        }
        catch (TLException e)
        {
            throw new CollectionQueryException(e);
        }
    }

    /**
     *  Returns a boolean value indicating the status of this collection.
     *  @param queryRuntime The query runtime.
     *  @return true if this collection is open.
    */
    @Override
	public boolean isOpen(QueryRuntime queryRuntime) throws CollectionException
    {
        registerLocalSession();
        try
        {
            return resolveCollectionDataSource(queryRuntime).isOpen(queryRuntime);
        }
        catch (TLException tle)
        {
            throw new CollectionDatasourceInstantiateException(tle);
        }
    }

    /** {@inheritDoc} */
    @Override
    public DataSourceFile openFile(QueryRuntime queryRuntime,
                                   Id documentId)
        throws DataSourceFileOpenException
    {
        return openFile(queryRuntime, documentId,
                        CollectionDataSourceParameters.DEFAULT_COLLECTION_DATASOURCE_PARAMS);
    }

    /** {@inheritDoc} */
    @Override
    public DataSourceFile openFile(
            final QueryRuntime queryRuntime,
            final Id documentId,
            final CollectionDataSourceParameters collectionDataSourceParameters)
        throws DataSourceFileOpenException
    {
        assert (null != documentId);
        registerLocalSession();
        try
        {
            ResourcesEnlistment.getInstance().enlist(getXAResource());
        }
        catch (TLException e)
        {
            throw new CollectionAssociationDataSourceOpenException(e);
        }

        // Reload the admin collection descriptor from disk if it was loaded from the jar.
        reloadFromDiskIfAlreadyLoadFromJar(queryRuntime, documentId);

        // Wrap the opened file in a RulesDataSourceFile, passing the validation
        // documents when validation is enabled.
        java.util.List validationDocs = null;
        try
        {
            // Validation documents are fetched only when validation is enabled; otherwise the file
            // is wrapped with a null list.
            if (isValidationEnabled())
            {
                validationDocs = getValidationDocument();
            }
        }
        catch (CollectionValidationDocumentException e)
        {
            ValidationDocumentRetrievalException vde = new ValidationDocumentRetrievalException(e);
            vde.setArguments(m_collectionId.getId());
            throw vde;
        }

        try
        {
            return new RulesDataSourceFile(
                    resolveCollectionDataSource(queryRuntime).openFile(
                            queryRuntime, documentId, collectionDataSourceParameters), this, validationDocs,
                            collectionDataSourceParameters);
        }
        catch (TLException e)
        {
            throw new CollectionAssociationDataSourceOpenException(e);
        }
    }

    /**
     * Creates the collection in its datasource and, for native datasources,
     * associates it and creates its resize monitor.
     *
     * @throws CollectionException
     */
    protected void create(final QueryRuntime queryRuntime) throws CollectionException
    {
        try
        {
            // Storage is created in the datasource first. Only a native datasource is then
            // associated as just created and given a resize monitor.
            m_dataSource.createCollection(queryRuntime, this);
            if (m_dataSource.isNative())
            {
                doCollectionAssociation(queryRuntime, true);
                ResizeMonitor resizeMonitor = new ResizeMonitor(getCollectionId());
                resizeMonitor.create(queryRuntime);
            }
        }
        catch (TLException e)
        {
            throw new DatasourceCreateCollectionException(e);
        }

    }

    /**
     * Reloads the descriptor from disk if this is the admin collection and its
     * descriptor was loaded from the jar, unless the id specified is the
     * collection collection's own descriptor.
     * @param docId the id to investigate
     * @throws DataSourceFileOpenException
     *          if invalid id
     */
    private void reloadFromDiskIfAlreadyLoadFromJar(final QueryRuntime queryRuntime,
            final Id docId) throws DataSourceFileOpenException
    {
        if (isAdminCollectionId() && m_loadFromJar)
        {
            try
            {
                // Cleared before the reload is tried. The reload is therefore attempted at most
                // once, even when it throws.
                m_loadFromJar = false;
                // Asking for the collection collection's own descriptor skips the reload, but the
                // jar flag is still cleared.
                if (!new DocumentId(CollectionId.COLLECTION_COLLECTION,
                        CollectionId.COLLECTION_COLLECTION.getId()).equals(docId))
                {
                    performReload(queryRuntime, false);
                }
            }
            catch (IdCreationException e)
            {
                throw new DocumentIdLookupException(e);
            }
            catch (final CollectionException e)
            {
                AdminCollectionDescriptorReloadException dfofe = new
                        AdminCollectionDescriptorReloadException(e);
                dfofe.setArguments("tig:///admin/collection/" + docId.getId());
                throw dfofe;
            }
        }
    }

    /* (non-Javadoc)
     * @see com.drabenix.server.collections.Collection#queryDescriptor()
     */
    /** {@inheritDoc} */
    public InputSequence queryDescriptor(final QueryRuntime queryRuntime) throws CollectionQueryException
    {
        registerLocalSession();
        InputSequence inputSequence = null;
        boolean inSystemMode = false;
        try
        {
            // inSystemMode records whether system mode was entered, so finally returns to user
            // mode only in that case.
            RequestStateManager.getUserSession().enterSystemMode();
            inSystemMode = true;
            final InternalEntryId entryId = getCollectionDescriptorDocumentEntryId();
            inputSequence = Server.getInstance().getDatabaseEngine().getUserQueriable(
                queryRuntime, entryId).loadDocument(ServerRuntime.getInstance(),
                LoadOptions.DEFAULT);
        }
        catch (TLException e)
        {
            throw new CollectionQueryException(e);
        }
        finally
        {
            if (inSystemMode)
            {
                RequestStateManager.getUserSession().returnToUserMode();
            }
        }
        return inputSequence;
    }

    /**
     * Conducts a qusi-general query of the particular entries specified within a given
     * collection.
     * @param queryRuntime  the query runtime
     * @param criteria      the query criteria
     * @param selector      the filter selector
     * @return a queriable result
     * @throws QueryFailedException
     *          an error occurred with this query
     */
    @Override
	public Queriable queryDocuments(final QueryRuntime queryRuntime,
                                    final InternalEntryId criteria,
                                    final FilterSelector selector)
        throws QueryFailedException
    {
        registerLocalSession();
        try
        {
            final XAResource xaResource = getXAResource();
            ResourcesEnlistment.getInstance().enlist(xaResource);
            return resolveCollectionDataSource(queryRuntime).query(queryRuntime, criteria, selector);
        }
        catch (DatasourceInstantiationFailureException e)
        {
            throw new QueryFailedDatasourceInstantiationFailureException(e);
        }
        catch (QueryFailedException e)
        {
            // A query failure passes through as is instead of being wrapped as an XA resource
            // failure.
            throw e;
        }
        catch (TLException e)
        {
            throw new QueryFailedXAResourceException(e);
        }
    }

    /**
     * Performs a collection query, as the Collection class itself can be queried.
     * @param queryRuntime  the query runtime
     * @param userId        the current user
     * @param selector      the filter selector
     * @return the computed value as a sequence
     * @throws QueryFailedException an error occurred during the query.
     */
    @Override
	public Queriable query(
            final QueryRuntime queryRuntime,
            final InternalEntryId userId,
            final FilterSelector selector)
        throws QueryFailedException
    {
        registerLocalSession();
        return queryDocuments(queryRuntime, userId, selector);
    }

    /**
     * Registers the local session if it already hasn't been registered.
     * The current local session value is set to the one derived from the datasource
     * directly associated with this collection.
     * @return the collection whose local session was set
     */
    public Collection registerLocalSession()
    {
        lookUpCorrectDataSourceBasedOnDescriptor();
        final Name datasourceName = m_dataSource.getName();
        final Session session = RequestStateManager.getUserSession();
        // A local session is created at most once per datasource name in a user session, and only
        // when the datasource offers a factory. It is made current in every case.
        if ((! session.hasLocalSession(datasourceName))
            && (m_dataSource.getLocalSessionFactory() != null))
        {
            session.registerLocalSession(m_dataSource.getLocalSessionFactory().
                    createLocalSession(datasourceName));
        }
        session.setCurrentLocalSession(datasourceName);
        return this;
    }

    /**
     * Returns the latest version of the collection validation document.
     *
     * @return the latest
     * @throws CollectionValidationDocumentException if an error occurs while getting the version.
     */
    public int getLatestValidationVersion() throws CollectionValidationDocumentException
    {
        return m_descriptorHandler.getLatestValidationVersion();
    }

    /**
     * Returns the latest versions of the collection validation documents.  If a single collection validation document
     * is used, it will be returned in a list as the only element.
     *
     * @return the latest validating document.
     * @throws CollectionValidationDocumentException if an error occurs while getting the latest validation document.
     */
	public List<ValidationDocumentUri> getValidationDocument() throws CollectionValidationDocumentException
    {
        registerLocalSession();
        return m_descriptorHandler.getLatestValidationDocuments();
    }

    /**
     * Returns the given version of the collection validation documents.  If a single collection validation document
     * is used, it will be returned in a list as the only element.
     * @param version The version.
     * @return the validating documents.
     * @throws CollectionValidationDocumentException if an error occurs while getting the validation documents.
     */
    public List<ValidationDocumentUri> getValidationDocuments(final int version) throws CollectionValidationDocumentException
    {
        registerLocalSession();
        return m_descriptorHandler.getValidationDocuments(version);
    }

    /**
     * Returns this collection descriptor's version.
     * @param queryRuntime  a query runtime
     * @return the version of this collection descriptor.
     */
    public int getVersion(final QueryRuntime queryRuntime)
    {
        // Integer.MIN_VALUE marks a closed collection or a failed check rather than a real
        // version.
        int savedVersion = Integer.MIN_VALUE;
        try
        {
            if (isOpen(queryRuntime))
            {
               savedVersion = m_descriptorHandler.getVersion();
            }
        }
        catch (CollectionException e)
        {
            // Nothing to do at this point just return Integer.MIN_VALUE.
        }

        return savedVersion;
    }

    /**
     * Returns the grant list.
     * @return the grant list.
     */
    @Override
	public final GrantList getPermissions()
    {
        return m_descriptorHandler.getPermissions();
    }

    /**
     * Sets the collection validation.
     * @param validatingDocuments The validation documents.
     * @param validatingDocumentType The validation document type.
     * @return the version of the validating document.
     * @param transactionCookie the current transaction id.
     * @throws CollectionException an error occurred with this collection
     * @throws CollectionValidationDocumentException if an error occurs while setting the validation documents.
     */
    public int setValidation(final List<ValidationDocumentUri> validatingDocuments,
            final ValidationDocumentUriTypeType validatingDocumentType, final CharArrayReference transactionCookie)
            throws CollectionException, CollectionValidationDocumentException
    {
        return m_descriptorHandler.setValidation(validatingDocuments,
                validatingDocumentType, transactionCookie);
    }

    /**
     * Convenience method for setting the collection validation from a string.
     * @param content The content.
     * @param type The validation document type.
     * @param transactionCookie the current transaction id.
     * @return the version of the validating document.
     * @throws CollectionException an error occurred with this collection
     * @throws CollectionValidationDocumentException if an error occurs while setting the validation documents.
     */
    public int setValidation(final String content, final ValidationDocumentUriTypeType type,
            final CharArrayReference transactionCookie)
            throws CollectionException, CollectionValidationDocumentException
    {
        // Build the list of validation documents.

        @SuppressWarnings("unchecked")
		final java.util.List validatingDocuments = new ArrayList(1);

        // The single content string is wrapped in a one-element list so that the list form can be
        // used.
        final ValidationDocumentUri validatingDocument = new ValidationDocumentUri();
        validatingDocument.setContent(content);
        validatingDocuments.add(validatingDocument);
        return setValidation(validatingDocuments, type, transactionCookie);
    }

    /**
     * Sets the collection validation.
     * @param validatingDocuments The validation document.
     * @param validatingDocumentType The validation document type.
     * @param version The new version of the validation documents.
     * @param transactionCookie The transaction id.
     * @return the version of the validating document.
     * @throws CollectionException an error occurred with this collection
     * @throws CollectionValidationDocumentException if an error occurs while setting the validation documents.
     */
    public int setValidation(
            final List<ValidationDocumentUri> validatingDocuments,
            final ValidationDocumentUriTypeType validatingDocumentType,
            final int version, final CharArrayReference transactionCookie)
        throws CollectionException, CollectionValidationDocumentException
    {
        return m_descriptorHandler.setValidation(validatingDocuments,
                validatingDocumentType, version, transactionCookie);
    }

    /**
     * Returns the internal collection descriptor.
     * @return the internal descriptor.
     */
    public CollectionDescriptor getCollectionDescriptor()
    {
        return m_descriptorHandler.getCollectionDescriptor();
    }

    /**
     * Returns the name of the data source associated with this collection.
     * @return the name of the data source associated with this collection, expressed as a string.
     * @throws NameCreationException
     *              when a name cannot be created from an id or a relative name
     * @throws NameLookupException
     *              when the data source's name cannot be looked up.
     */
    public String getDataSourceName()
        throws NameCreationException, NameLookupException
    {
        return m_descriptorHandler.getDataSourceId().getAssociatedName().getName();
    }

    /** {@inheritDoc} */
    public void reload(final QueryRuntime queryRuntime) throws CollectionException
    {
        // Clears the guard so that performReload always reads the descriptor from disk again.
        m_alreadyReloadedFromDisk = false;
        performReload(queryRuntime, true);
    }

    /** {@inheritDoc} */
    public void reloadForUpdate(final QueryRuntime queryRuntime, final boolean ignorePriorReloadPerhaps)
            throws CollectionException
    {
        if ((ignorePriorReloadPerhaps) || (!m_alreadyReloadedFromDisk))
        {
            reload(queryRuntime);
        }
    }

    /** {@inheritDoc} */
    public Collection cloneCollection(final QueryRuntime queryRuntime,
            final URI documentUri,
            final Id documentId,
            final CollectionDataSource dataSource)
        throws TLException
    {
        try
        {
            // Force this instance's descriptor, if loaded from the jar,
            // to be reloaded from disk before copying.
            reloadFromDiskIfAlreadyLoadFromJar(queryRuntime, m_collectionId);

            final ExternalEntryId collectionId = new ExternalEntryId(documentUri.toURL());
            // The name checks use this source collection's written state. For a written source
            // only the duplicate-name check runs; for an unwritten one only the empty and
            // existing-name checks run.
            verifyNameForCopying(collectionId.getCollectionName().getName());

            final CollectionDescriptorHandler newDescriptorHandler =
                (CollectionDescriptorHandler) m_descriptorHandler.clone();
            newDescriptorHandler.setName(collectionId.getCollectionName().getName());
            newDescriptorHandler.setParentDatabase(
                collectionId.getDatabaseName().getAssociatedId());
            // The copy is built without datasource association and marked as not written. Its
            // first save therefore follows the new-collection path under the id requested here.
            // documentId must be a CollectionId, or the cast throws.
            return new CollectionImpl(this, (CollectionId) documentId, newDescriptorHandler, dataSource,
                    CollectionImpl.COPY_COLLECTION_SHOULD_ASSOCIATE_WITH_COLLECTION, CollectionImpl.COPY_COLLECTION_SHOULD_WRITE_FOR_UPDATE);
        }
        catch (final MalformedURLException e)
        {
            InvalidUriException iue = new InvalidUriException(e);
            iue.setArguments(documentUri.toString());
            throw iue;
        }
    }

    /**
        * Reloads the descriptor, node definitions and prefixes if
        * the collection has not yet been re-loaded from disk.
        * @param queryRuntime  the associated query runtime
        * @param rewriteCollectionAnyway   passed on as the force-reload flag of the descriptor load
        * @throws CollectionException
        */
    private void performReload(final QueryRuntime queryRuntime,
            final boolean rewriteCollectionAnyway)
        throws CollectionException
    {

        try
        {
            // No reload happens once the flag is set. reload and refresh clear it first to force
            // one.
            if (!m_alreadyReloadedFromDisk)
            {
                loadDescriptor(queryRuntime, rewriteCollectionAnyway);
                // Set before the node definitions and prefixes are pushed, so a failure in either
                // of those still counts as reloaded.
                m_alreadyReloadedFromDisk = true;

                // Reload the NodeDefinitionList and prefixes from the reloaded descriptor.
                resolveCollectionDataSource(queryRuntime).getNodeDefinitionList().load(queryRuntime,
                    m_descriptorHandler.getCollectionDescriptor());
                resolveCollectionDataSource(queryRuntime).getCollectionPrefixHandler().load(getPrefixTable());
            }
        }
        catch (final CollectionException e)
        {
            errorLog(e);
            throw e;
        }
        catch (final TLException e)
        {
            errorLog(e);
            throw new CollectionReloadException(e);
        }
    }

    /**
     * Getter for hasNodeAllocated
     *
     * @return true if a node definition has been allocated
     */
    public boolean hasNodeAllocated()
    {
        return m_hasNodeAllocated;
    }

    /**
     * Resets the hasNodeAllocated flag.
     */
    public void resetHasNodeAllocatedFlag()
    {
        m_hasNodeAllocated = false;
    }

    /**
     * Notify a new node definition has been allocated and the collection descriptor
     * needs to be rewritten.
     */
    public void setRequiresSaving()
    {
        m_hasNodeAllocated = true;
        // Also marks the collection as already reloaded. performReload and reloadForUpdate without
        // the force flag then skip reloading, which would replace the node definitions that are
        // not yet saved.
        m_alreadyReloadedFromDisk = true;
    }

    /**
     * Allocates a new node definition object, using the node data supplied.
     * @param queryRuntime
     *          the associated query-runtime
     * @param nodeName
     *          the name of node to allocate
     * @param nodeData
     *          the node data to use
     * @param depth
     *          the depth of this node
     * @return  the allocated node definition object
     * @throws NodeDefinitionAllocationException
     */
    private NodeDefinition addNodeDefinition(
            final QueryRuntime queryRuntime,
            final QName nodeName,
            final NodeDefinitionData nodeData,
            final int depth)
            throws NodeDefinitionAllocationException
    {
       final NodeDefinitionList nodeDefinitionList = getModifiableDataStructure(queryRuntime);

       // Note: pessimistically set here, though this may fail within nodeDefintion list.
       m_hasNodeAllocated = true;
       // m_hasNodeAllocated is already true at this point, so a failing allocate still leaves the
       // collection flagged for rewriting and for refreshOnError.
       final NodeDefinition nodeDefinition = nodeDefinitionList.allocate(nodeName, nodeData, depth);

        try
        {
            // Hook failures are logged and swallowed. An allocation that succeeded is never undone
            // by a failing hook.
            beforeNodeAllocation(queryRuntime, nodeDefinition);
        }
        catch (TLException e)
        {
            //Log the exception and move on.
            TraceLogMessage.error(e);
        }

        // The descriptor takes the new list between the two hooks. The before-hook sees the old
        // descriptor and the after-hook sees the new one.
        m_descriptorHandler.setNodeDefinitions(nodeDefinitionList.getNodeDefinitions());
        
        try
        {
            afterNodeAllocation(queryRuntime, nodeDefinition);
        }
        catch (TLException e)
        {
            //Log the exception and move on.
            TraceLogMessage.error(e);
        }

		if (DynamicNodeComponentLog.getInstance().isEnabled())
        {
			DynamicNodeComponentLog.getInstance().log(new String[]{
				" ---- DNA called. New node added. -------",
                "| Node Number  = " + nodeDefinition.getNodeNumber(),
                "| Node Type    = " + nodeDefinition.getNodeType(),
                "| Node Name    = " + nodeDefinition.getLocalName(),
                "| Node Depth   = " + depth,
                "| Parent Node  = " + nodeDefinition.getParentNodeNumber(),
                "| Content Type = " + nodeDefinition.getContentType()});     
        }
		
        return nodeDefinition;
    }

    /**
     * Returns the disableable feature set for this collection.
     * @return the feature set.
     */
    @Override
	public DisableableFeatureSet getFeatureSet()
    {
        return m_collectionFeatures;
    }

    /**
     * Throws an exception
     * if dna cannot be performed on this collection.
     * @param nodeData The nodedefinition data.
     * @throws DynamicNodeAllocationNotSupportedException if the Dna is not allowed on the collection.
     *
     */
    protected void verifyDynamicNodeAllocationIsAllowed(
            final NodeDefinitionData nodeData)
            throws DynamicNodeAllocationNotSupportedException
    {
        // DNA is allowed only by the collection feature group. Full DNA permits any node; the
        // foreign-attribute feature permits only foreign attributes. A missing feature set falls
        // through to the exception.
        if (m_collectionFeatures != null)
        {
            final FeatureSet featureSet =
                m_collectionFeatures.getFeatureSet(FeatureGroupConstants.COLLECTION);
            if (featureSet != null)
            {
                // If collection feature is enabled, then return since DNA is allowed.
                if (featureSet.hasFeature(FeatureConstants.DYNAMIC_NODE_ALLOCATION))
                {
                    return;
                }
                else if (featureSet.hasFeature(FeatureConstants.FOREIGN_ATTRIBUTE_DYNAMIC_NODE_ALLOCATION))
                {
                    final NodeDefinitionDataExtension definitionDataExtension = new
                        NodeDefinitionDataExtension(nodeData);
                    if (definitionDataExtension.isForeignAttribute(getNodeDefinitionList()))
                    {
                        return;
                    }
                }
            }
        }
        throw new DynamicNodeAllocationNotSupportedException();
    }

    /**
     * Resolves this collection to the datasource associated with its collection id,
     * if no datasource is set yet.
     * @param queryRuntime  the current associated query-runtime
     * @throws CollectionException
     */
private synchronized void lookUpCorrectDataSourceBasedOnCollectionId(
    final QueryRuntime queryRuntime)
            throws CollectionException
    {
        if (m_dataSource == null)
        {
            // The lookup runs inside an Action in system mode, and user mode is restored in
            // finally even when the lookup throws.
            Action doAssociate = new Action()
            {
                public void doExecute()
                {
                    RequestStateManager.getUserSession().enterSystemMode();
                    try
                    {
                        m_dataSource = Server.getDatasourceAssociatedWithCollection(
                                queryRuntime, m_collectionId);
                    }
                    finally
                    {
                        RequestStateManager.getUserSession().returnToUserMode();
                    }
                }
            };
            doAssociate.execute();
            // A null datasource is reported without a cause, even when the Action recorded an
            // error.
            if (m_dataSource == null)
            {
                throw new CollectionDatasourceLookupGeneralException();
           		
            }
            if(!doAssociate.wasSuccessful())
            {
            	throw new CollectionDatasourceLookupGeneralException(doAssociate.getError());
            }
        }
    }

    /**
     * Looks up the datasource named in the collection descriptor, if no
     * datasource is set yet. Errors are logged.
     */
    private void lookUpCorrectDataSourceBasedOnDescriptor()
    {
        boolean iAmInSystemMode = false;
        try
        {
            if (m_dataSource == null)
            {
                // Look up the datasource in system mode.
	            RequestStateManager.getUserSession().enterSystemMode();
	            iAmInSystemMode = true;

                m_dataSource = Server.getDatasource((DataSourceId) m_descriptorHandler.getDataSourceId());
                if(m_dataSource == null)
                {
                    CollectionDatasourceLookupException cdle = new CollectionDatasourceLookupException();
                    cdle.setArguments(m_descriptorHandler.getDataSourceId().
                            getAssociatedName().getName());
                    throw cdle;
                }
            }
        }
        catch (final TLException e)
        {
        	// Lookup failures here are logged and rethrown unchecked, since the caller declares
        	// no checked exception.
        	TraceLogMessage.error(e);
        	throw new RuntimeException(e);
        }
        finally
        {
            if (iAmInSystemMode)
            {
                RequestStateManager.getUserSession().returnToUserMode();
            }
        }
    }

    /**
     * Looks up the datasource for this collection based on the specified datasource id.
     * @param dataSourceId  the associated datasource id
     * @throws CollectionException
     */
    private void lookUpCorrectDataSourceBasedOnDatasourceId(final DataSourceId dataSourceId)
            throws CollectionException
    {
        boolean iAmInSystemMode = false;
        try
        {
            if (m_dataSource == null)
            {
                // Look up the datasource in system mode.
	            RequestStateManager.getUserSession().enterSystemMode();
	            iAmInSystemMode = true;

                m_dataSource = Server.getDatasource(dataSourceId);
                if(m_dataSource == null)
                {
                    CollectionDatasourceLookupException cdle = new CollectionDatasourceLookupException();
                    cdle.setArguments(dataSourceId.
                            getAssociatedName().getName());
                    throw cdle;
                }
            }
        }
        catch (final Exception e)
        {
            // Re-throw any exception as a CollectionException
            throw new CollectionDatasourceLookupGeneralException(e);
        }
        finally
        {
            if (iAmInSystemMode)
            {
                RequestStateManager.getUserSession().returnToUserMode();
            }
        }
    }

    /**
        * Associates this collection with the collection datasource provided
        * by its underlying datasource.
        * @param queryRuntime the associated query runtime
        * @param justCreated   true if the collection has just been created
        * @throws TLException
        */
    private void doCollectionAssociation(final QueryRuntime queryRuntime, final boolean justCreated)
        throws TLException
    {
        try
        {
            // Registering the local session also resolves m_dataSource from the descriptor, ahead
            // of the collection-id lookup below.
            registerLocalSession();

            lookUpCorrectDataSourceBasedOnCollectionId(queryRuntime);
            // The feature set combines the datasource's features with the features the descriptor
            // disables. It is rebuilt on every association.
            m_collectionFeatures = new DisableableGroupFeatureSet(m_dataSource.getFeatureSet(),
                m_descriptorHandler);
            target(m_dataSource.associateDatasourceToCollection(queryRuntime, this, justCreated));
        }
        catch (final CollectionException e)
        {
            errorLog(e);
            throw e;
        }
        catch (final TLException e)
        {
            throw e;
        }
        catch (final Exception e)
        {
            // Failures other than TLException become a DatasourceInstantiationFailureException,
            // which init and the copy constructor may downgrade to a warning when it is
            // recoverable.
            errorLog(e);
            throw new DatasourceInstantiationFailureException(e);
        }
    }

    /**
        * Loads the collection descriptor.
        * @param queryRuntime the associated query runtime.
        * @param forceReload if true forces a reload of the collection descriptor
        *                    from disk.
        * @throws CollectionException
        */
    protected void loadDescriptor(final QueryRuntime queryRuntime, final boolean forceReload)
        throws CollectionException
    {
        // The collection collection without a descriptor yet is loaded from the jar.
        if (isAdminCollectionId() && m_descriptorHandler == null)
        {
            // The jar copy is used only for the admin collection before it has any descriptor
            // handler. Every other case loads from the datasource.
            loadDescriptorFromJar();
        }
        else
        {
            loadDescriptorFromDisk(queryRuntime, forceReload);
        }
    }

    public CollectionDescriptor getDescriptor()
    {
        return m_descriptorHandler.getCollectionDescriptor();
    }

    protected static void errorLog(Exception e)
    {
        TraceLogMessage.error(e);
    }


    /**
        * Writes this collection to disk, as a descriptor.
        * @param queryRuntime  the associated query runtime
        * @throws CollectionException
        */
    private void writeToDisk(final QueryRuntime queryRuntime)
            throws CollectionException
    {
        try
        {
            // A descriptor is rewritten in place when the collection is already written, or when a
            // node definition was allocated since the last save. Any other state counts as a new
            // collection, and the else branch creates its storage as well as its descriptor.
            if ((m_writeForUpdate) || (m_hasNodeAllocated))
            {
                // Existing collection: rewrite its descriptor.
                m_hasNodeAllocated = m_alreadyReloadedFromDisk = false;

                final InternalEntryId documentEntryId = getCollectionDescriptorDocumentEntryId();
                m_descriptorHandler.writeDescriptor(queryRuntime,
                    documentEntryId, m_writeForUpdate);
                // Passes m_nameModification so the cache can act on a rename. The flag is cleared
                // right after, so it applies to one write only.
                CacheManager.add(this, m_collectionId, CacheType.COLLECTION_CACHETYPE, m_nameModification);

                m_nameModification = false;
            }
            else
            {
                // New collection: write the descriptor into the admin collection.
                final InternalEntryId entryId = getAdminCollectionEntryId();

                // Request specific saving
                if (m_collectionIdString != null)
                {
                    // A requested id, as set by the copy and string constructors, becomes the
                    // descriptor's document id. Without one, choosing the id is left to
                    // writeDescriptor.
                    entryId.setDocumentId(new DocumentId(entryId.getCollectionId(),
                            m_collectionIdString));
                }

                // For a new collection the descriptor writer returns the id it stored under. That
                // id is the one this instance keeps from here on, replacing whatever
                // m_collectionId held before.
                m_collectionId =
                    m_descriptorHandler.writeDescriptor(queryRuntime, entryId, m_writeForUpdate);

                // Set before create and init so that any later save of this instance takes the
                // rewrite branch instead of writing a second new descriptor.
                m_writeForUpdate = true;
                create(queryRuntime);
                init(queryRuntime, true);

                // Points the entry at the id just assigned. A non-native collection's descriptor
                // is then written again under the correct collection id.
                entryId.setDocumentId(new DocumentId(entryId.getCollectionId(),
                        m_collectionId.getId()));
                if (! m_dataSource.isNative())
                {
                    // Save a version with the correct collection id for non-native collections.
                    m_descriptorHandler.writeDescriptor(queryRuntime, entryId, true);
                    m_writeForUpdate = true;
                }
                // A new collection enters the cache with no name-change flag, since it had no
                // earlier name to replace.
                CacheManager.add(this, m_collectionId, CacheType.COLLECTION_CACHETYPE, false);
            }
        }
        catch (CollectionException e)
        {
            throw e;
        }
        catch (final Exception e)
        {
            throw new CollectionDescriptorException(e);
        }
    }

    /**
     * Returns true if the collection id assigned is the collection collection.
     *
     * @return true if id is the collection collection.
     */
    private boolean isAdminCollectionId()
    {
        boolean isKnownAdminCollection = false;
        try
        {
            isKnownAdminCollection = CollectionId.COLLECTION_COLLECTION.equals(
                m_collectionId);
        }
        catch (final Exception e)
        {
            // This should never happen, bad code.
            assert(false) : e.getMessage();
        }
        return isKnownAdminCollection;
    }

    /**
     * Loads the collection descriptor from the system jar.
     * @throws CollectionException   an error occured when loading the descriptor.
     * @see CollectionDescriptorHandler
     */
    private synchronized void loadDescriptorFromJar()
        throws CollectionException
    {
        assert(m_descriptorHandler == null);
        m_loadFromJar = true;
        if (m_dataSource == null)
        {
            lookUpCorrectDataSourceBasedOnCollectionId(ServerRuntime.getInstance());
        }
        // Uses the class loader of the datasource's class to read the descriptor from the jar.
        m_descriptorHandler = new CollectionDescriptorHandler(ServerRuntime.getInstance(),
                m_dataSource.getClass().getClassLoader(),m_collectionId,
                m_loadFromJar, false);
    }


    /**
     * Loads the collection descriptor from the servicing datasource.
     * @param queryRuntime  the associated query runtime
     * @param forceReload   if true forces a reload of the descriptor.
     * @throws CollectionException
     * @see CollectionDescriptorHandler
     */
    private void loadDescriptorFromDisk(final QueryRuntime queryRuntime,
            final boolean forceReload)
        throws CollectionException
    {
        if (m_dataSource == null)
        {
            lookUpCorrectDataSourceBasedOnCollectionId(queryRuntime);
        }

        if (m_descriptorHandler == null)
        {
            m_descriptorHandler = new CollectionDescriptorHandler(ServerRuntime.getInstance(),
                    m_dataSource.getClassLoader(), m_collectionId, false,
                    forceReload);
        }
        else
        {
            // An existing handler is reloaded in place rather than replaced, so references to it
            // stay valid.
            m_descriptorHandler.reload(ServerRuntime.newInstance(),
                    m_dataSource.getClassLoader(),
                m_collectionId, false, forceReload);
        }

        // Set triggers.
        final CollectionDescriptor collectionDescriptor =
            m_descriptorHandler.getCollectionDescriptor();
        // The triggers are synced again after each load. The null database name makes
        // onAlterTriggers only update or create the trigger set.
        if (collectionDescriptor != null)
        {
            try
            {
                onAlterTriggers(collectionDescriptor.getTriggers(), null);
            }
            catch (TLException tle)
            {
               throw new CollectionException((tle.getCode()), tle.getExternalCode(), tle);
            }
        }
    }

    /**
     * Verifies that the specified collection name is not an empty name and
     * not already used in the parent database.
     * @param name the proposed name of this collection.
     * @throws CollectionException
     */
    private void verifyValidNamePriorCreation(final String name)
        throws CollectionException
    {
        // Applies only to a collection not yet written. An empty or null name is rejected.
        if (!m_writeForUpdate)
        {
            if ((name == null) || (name.length() < 1))
            {
                // No name has been assigned.
                throw new CollectionEmptyNameException();
            }

            try
            {
                final Name databaseName =
                    m_descriptorHandler.getParentDatabase().getAssociatedName();
                // When the parent database has no name, the existence check is skipped entirely.
                // The test is by identity with Name.NO_NAME.
                if ((databaseName != Name.NO_NAME) &&
                    CollectionNameInstanceFactory.getName(databaseName, name).idExists())
                {
                    CollectionAlreadyExistsException cdle =
                        new CollectionAlreadyExistsException();
                    cdle.setArguments(name, databaseName.getName());
                    throw cdle;
                }
            }
            catch (final NameLookupException e)
            {
                throw new CollectionDescriptorException(e);
            }
            catch (final NameCreationException e)
            {
                throw new CollectionDescriptorException(e);
            }
        }
    }

    /**
     * Verifies that the specified collection name is valid as well as it being
     * an unused name when copying a collection.
     * @param name the name to copy
     * @throws CollectionException an error occurred during copy verification
     */
    private void verifyNameForCopying(final String name) throws CollectionException
    {
        verifyValidNamePriorCreation(name);
        verifyNonDuplicateUpdateName(name);
    }

    /**
        * Initialization method, loads the descriptor and associates the collection
        * with its datasource.
        * @param queryRuntime  the associated query runtime
        * @param justCreated   true if this collection was just created
        * @throws CollectionException
        */
    private void init(final QueryRuntime queryRuntime, final boolean justCreated)
        throws CollectionException
    {
        // The order matters here: the descriptor is loaded first, the collection is marked
        // written, and only then is it associated. doCollectionAssociation reads the descriptor to
        // build the feature set.
        m_loadFromJar = false;
        loadDescriptor(queryRuntime, false);
        m_writeForUpdate = true;
        try
        {
            doCollectionAssociation(queryRuntime, justCreated);
        }
        catch (final DatasourceInstantiationFailureException exception)
        {
            // A recoverable association failure leaves the collection initialized without a
            // collection datasource. Later calls to resolveCollectionDataSource try the
            // association again.
            if (exception.isRecoverable())
            {
                issueDatasourceAssociationWarning(exception);
            }
            else
            {
                throw exception;
            }
        }
        catch (CollectionException cde)
        {
            throw cde;
        }
        catch (TLException tle)
        {
            throw new CollectionException((tle.getCode()), tle.getExternalCode(), tle);
        }

        // The flags are reset only after a successful or recovered association.
        m_alreadyReloadedFromDisk = false;
        m_nameModification = false;
        m_hasNodeAllocated = m_isRefreshed = m_createdByCopy = false;

        // Runs last so the semantic model is taken from the descriptor that was just loaded.
        checkAndLoadSemanticModel();
    }

    /**
     * Returns true if the Collection was copied from another collection, false otherwise.
     * @return Whether the collection was copied from another.
     */
    public boolean isCopy()
    {
        return m_createdByCopy;
    }

    /**
     * Returns a string containing the collection id followed by the
     * superclass description of this instance.
     * @return a string describing this instance.
     */
    @Override
	public String toString()
    {
        final UnsyncStringBuffer buffer = new UnsyncStringBuffer();
        buffer.append(m_collectionId);
        buffer.append(" ");
        buffer.append(super.toString());
        return buffer.toString();
    }

    /**
     * Returns the modifiable node definition list associated with this collection.
     * @param queryRuntime  the queryRuntime
     * @return the definition list ascociated with this collection
     */
    @Override
	public NodeDefinitionList getModifiableDataStructure(final QueryRuntime queryRuntime)
    {
        try
        {
	        // A datasource that cannot be reached becomes an unchecked RuntimeException, because
	        // this method declares no checked exception.
	        final CollectionDataSource collectionDS = resolveCollectionDataSource(queryRuntime);

	        return collectionDS.getNodeDefinitionList();
        }
        catch (TLException tle)
        {
        	// This exception only occurs if the datasource cannot be accessed
        	throw new RuntimeException("Error: datasource could not be instantiated", tle);
        }
    }

    /**
     * Causes this collection to re-extract its definitions
     * from its collection descriptor, once until the refresh flag is reset.
     * @param queryRuntime  the queryRuntime
     * @throws TLException
     *          If an error occurs while re-extracting the definition.
     */
    public void refresh(final QueryRuntime queryRuntime)
        throws TLException
    {
        if (!m_isRefreshed)
        {
            // Set before the reload, so a failing reload is not retried until refreshOnError
            // clears the flag again.
            m_isRefreshed = true;

            // The collection collection is not reloaded.
            if (!isAdminCollectionId())
            {
                // Refresh reloads the descriptor unconditionally by clearing the guard, and it
                // never forces a rewrite.
                m_alreadyReloadedFromDisk = false;
                performReload(queryRuntime, false);
            }
        }
    }

    /**
    * Refreshes the collection if a node definition has been allocated.
    * @param queryRuntime  the applied query runtime
    * @throws TLException
    *           if a problem occurs during the refresh
    */
    public void refreshOnError(QueryRuntime queryRuntime) throws TLException
    {
        if (m_hasNodeAllocated)
        {
            // Clearing m_isRefreshed forces refresh to run even when it already ran. The
            // allocation flag is reset only after a refresh that did not throw.
            m_isRefreshed = false;
            refresh(queryRuntime);
            m_hasNodeAllocated = false;
        }
    }

    /**
     * returns the datasource associated directly with this collection.
     * <p>
     * If no collection datasource is set yet, the collection is first associated with one.
     * </p>
     * @param queryRuntime the current query runtime
     * @throws TLException
     *              if an error occurred, such as failed connection to the underlying datasource    
     * @return the current collection datasource.
     */
    public CollectionDataSource resolveCollectionDataSource(final QueryRuntime queryRuntime)
            throws TLException
    {
        if (getCollectionDataSource() == null)
        {
            // The collection datasource is associated lazily on first use; a failed association
            // throws and leaves it unset.
            doCollectionAssociation(queryRuntime, false);
        }
        return getCollectionDataSource();
    }

    /**
     * Returns true if this collection has a datasource directly associated with it.
     * @return true if this collection has a datasource directly associated with it.
     */
    public boolean isDatasourceAssociated()
    {
        return getCollectionDataSource() != null;
    }

    /**
     * Sets a flag indicating if the node definitions are to be dynamically
     * generated from the documents in this collection.
     * @param shouldGenerate true if node definitions should be generated
     *		from documents in this collection, false if not.
     **/ 
     public void setShouldGenerateNodeDefinitions(
		boolean shouldGenerate)
     {
             m_shouldGenerateNodeDefinitions = shouldGenerate;
     }


    /**
     * Returns true if the node definitions are to be dynamically
     * generated from the documents in this collection.
     * @return true if node definitions are to be generated for this collection,
     * 	false if not.
     */
    public boolean shouldGenerateNodeDefinitions()
    {
        return m_shouldGenerateNodeDefinitions;
    }

    /**
     * Sets the collection descriptor based on the given collection descriptor.
     * @param descriptor The collection descriptor to set.
     * @throws TLException if an error occurs.
     */
    public void setCollectionDescriptor(
        CollectionDescriptor descriptor) throws TLException
    {
        m_descriptorHandler = new CollectionDescriptorHandler(descriptor);
        ExternalEntryId externalId = new ExternalEntryId();
        // The parent database id is resolved to its name and back to an id before it is stored in
        // the new handler.
        externalId.setDatabaseName(DatabaseNameInstanceFactory.getInstance().getName(
                m_descriptorHandler.getParentDatabase().getId()));
        m_descriptorHandler.setParentDatabase(new InternalEntryId(externalId).getDatabaseId());
    }

    public CompiledValidationDocumentCache getCompiledValidationDocument(final int version)
    {
        CompiledValidationDocumentCache compiledDocument = null;
        if (m_validationDocumentCaches != null)
        {
            compiledDocument = m_validationDocumentCaches.get(version);
        }

        return compiledDocument;
    }

    public void removeCompiledValidationDocument(final int version)
    {
        if (m_validationDocumentCaches != null)
        {
            m_validationDocumentCaches.remove(version);
        }
    }

    public void setCompiledValidationDocument(
        final CompiledValidationDocumentCache validationCache,
        final int version)
    {
        // The map is created on first store and keyed by validation version. A lookup before any
        // store returns null.
        if (m_validationDocumentCaches == null)
        {
            m_validationDocumentCaches = new IntObjectMap<CompiledValidationDocumentCache>();
        }

        m_validationDocumentCaches.put(version, validationCache);
    }

    /**
     * Returns the trigger with the given name associated with this collection.
     *
     * @param name The name of the trigger to return.
     * @return The trigger with the given name, or <code>null</code> if there
     *    is no such trigger.
     */
    public Trigger getTrigger(final String name)
    {
        return (m_triggers != null) ? m_triggers.get(name) : null;
    }

    /** {@inheritDoc} */
    public final void setGrantList(TLSGrantList grantList)
    {
        m_descriptorHandler.setPermissions(grantList.getGrantList());
    }

    /**
     * Returns the fulltext flag for this collection.
     * @return whether or not this collection is fulltext enabled.
     */
    public boolean hasFulltext()
    {
        return m_descriptorHandler.hasFulltext();
    }

    /**
     * Returns the index patterns associated with this collection.
     * @return the index patterns.
     */
    public List<PatternType> getIndexPatterns()
    {
        // Built once from the descriptor and cached. The cached list itself is returned, so
        // changes made through it change the cache.
        if (m_indexPatterns == null)
        {
            PatternType[] patternArray = m_descriptorHandler.getIndexPatterns();
            m_indexPatterns = new ArrayList<PatternType>();
    
            for (PatternType patternType : patternArray)
            {
                m_indexPatterns.add(patternType);
            }
        }
        
        return m_indexPatterns;
    }

    /**
     * Sets an index pattern for this collection.
     * @param pattern the pattern definition.
     * @return the index for the new pattern.
     */
    public int setIndexPattern(final PatternType pattern)
    {
        // Clears both caches so that the next read rebuilds the patterns and the selector from the
        // descriptor.
        m_indexPatterns = null;
        m_selector = null;
        return m_descriptorHandler.addIndexPattern(pattern);
    }

    /**
     * Removes the pattern at the given index.
     * @param index the index to remove.
     */
    public boolean removeIndexPattern(int index)
    {
        m_indexPatterns = null;
        m_selector = null;
        return m_descriptorHandler.removeIndexPattern(index);
    }

    /**
     * Returns the external entry id of the collection.
     * @param collectionId the collection id
     * @return the external collection entry id.
     * @throws EntryIdException
     */
    public static ExternalEntryId getExternalCollectionName(final Id collectionId)
            throws EntryIdException
    {
        InternalEntryId internalId = new InternalEntryId(collectionId);
        return new ExternalEntryId(internalId);
    }

    /**
     * Returns the collection prefixes.
     * @return the prefix table.
     */
	@Override
	public PrefixTable getPrefixTable()
    {
        return m_descriptorHandler.getPrefixTable();
    }

    /**
    * Sets the prefix table of this collection.
    * @param nodePrefixList
    *              the prefix table
    */
	@Override
	public void setPrefixTable(final PrefixTable nodePrefixList)
    {
        m_descriptorHandler.setPrefixTable(nodePrefixList);
    }

    /**
    * Returns a list of the selectors for this collection's RIs.
    * @return the node selectors used by this collection.
    */
    public Selector getIndexPatternSelector()
    {
        if (m_selector == null)
        {
            // Built lazily from the current patterns and cached until a pattern is added or
            // removed.
            m_selector = new Selector();
            List<PatternType> patterns = getIndexPatterns();

            for (PatternType pattern : patterns)
            {
                try
                {
                    IndexPatternRestrictedXPathParser ipParser = new IndexPatternRestrictedXPathParser(
                            ServerRuntime.getInstance());
                    ipParser.setNameSpaceType(pattern.getNameSpaceElement());
                    Selector selector = ipParser.parse(new CharString(pattern.getXPath()));
                    pattern.setType(pattern.getType());
                    m_selector.addSelector(selector);
                }
                catch (ValidationException e)
                {
					// A pattern that does not parse is logged and left out, so the selector covers
					// only the valid patterns.
					TraceLogMessage.trace(LogEventLevel.ERROR, e);
                }
                catch (InvalidIndexPatternException ipe)
                {
					TraceLogMessage.trace(LogEventLevel.ERROR, ipe);
                }
            }
        }
        return m_selector;
    }

    /**
    * Returns true if the collection collection holds a descriptor for the
    * id specified, checked within a system session and its own transaction.
    * @param queryRuntime  the associated query-runtime
    * @param documentId    the id of this document
    * @return true if the descriptor exists; false if not or on any error
    * @throws TLException
    *           if an error occurred
    */
    public static boolean isVisible(final QueryRuntime queryRuntime, final Id documentId)
        throws TLException
    {
        // The current request session is saved so it can be restored. The check runs under a fresh
        // system session that carries a copy of the caller's current local session.
        final Session priorUserSession = RequestStateManager.getUserSession();
        Session systemSession = null;
        try
        {
            systemSession = SessionFactory.createSystemSession();
            systemSession.registerLocalSession(priorUserSession.getCurrentLocalSession().copy());
            RequestStateManager.setSession(systemSession);

            // The existence check runs in its own internal transaction, begun and committed here.
            InternalTransactionHandler.getInstance().begin();
            final boolean documentExists = CollectionInstanceFactory.getCollection(
                CollectionId.COLLECTION_COLLECTION).documentExists(
                queryRuntime,
                new DocumentId(CollectionId.COLLECTION_COLLECTION, documentId.getId()));
            InternalTransactionHandler.getInstance().commit();
            return documentExists;
        }
        catch (final Throwable t)
        {
            // Any Throwable, an Error included, is rolled back and reported as not visible rather
            // than thrown.
            InternalTransactionHandler.getInstance().rollback();
            return false;
        }
        finally
        {
            try
            {
                if (systemSession != null)
                {
                    systemSession.flagForTermination();
                    systemSession.release();
                }
            }
            finally
            {
                // Sits in an inner finally so the caller's session is restored even if terminating
                // or releasing the system session throws.
                RequestStateManager.setSession(priorUserSession);
            }
        }
    }

    /**
        * Returns true if this collection has already been flagged at being re-read
        * from disk.
        * @return true if this collection has already been reloaded from disk.
        */
    public boolean alreadyReloaded()
    {
        return m_alreadyReloadedFromDisk;
    }

    /**
     * Returns the total number of nodes in this collection.
     * @return the total number of nodes associated with a collection
     * @see NodeDefinitionList#size
     */
    public int getNodeSize()
    {
        return getNodeDefinitionList().size();
    }

    /**
     * Locks the name.
     *
     * @param name the name.
     * @return the lock cookie.
     * @throws TLException if an error occurs locking the name.
     */
    private static long acquireCollectionNameLock(String name) throws TLException
    {
        final SynchronizationManager synchronizationManager =
                Server.getInstance().getServerSynchronizationManager();
        final InternalEntryId internalId = new InternalEntryId();
        internalId.setCollectionId(CollectionId.COLLECTION_COLLECTION);
        // The lock is keyed by the collection collection plus the given name, and grant, revoke
        // and set pass the collection id string as that name.
        return synchronizationManager.acquireNameLock(internalId, name, 1, true);
    }

    /** Throws an exception if the current user does not hold a given permission. */
    private void checkCollectionPermission(TLSPermissionConstant permission)
    {
        TLSPermission.checkPermission(new TLSPermission(getPermissions(), permission));
    }

    /**
     * Issues a warning which will be added to the request's warning status.
     * @param originalException
     *          the original exception leading up to this warning
     */
    private static void issueDatasourceAssociationWarning(final DatasourceInstantiationFailureException originalException)
    {
        final AssociateDatasourceToCollectionWarning warning = 
            new AssociateDatasourceToCollectionWarning();
        warning.setArguments(originalException.getMessage());
        RequestStateManager.addWarningStatus(warning);
    }

    /**
     * Verifies that the specified data type can be assigned to the given node.
     *   
     * @param nodeDefinition The node definition.
     * @throws TLException When the type cannot be set for the node. 
     */
    private void validateAlterDataTypeConstraint(final QueryRuntime queryRuntime, final NodeDefinition nodeDefinition)
            throws TLException
    {
        // Verify that this collection is empty of documents.
        if (documentCount(queryRuntime, true) > 0)
        {
            // Any document, hidden ones included, blocks a type change.
            final ExternalEntryId externalEntryId = new ExternalEntryId();
            externalEntryId.setCollectionName(getName());
            throw new AlterNodeDatatypeOnNonemptyCollectionIsNotAllowedException(externalEntryId.toString());
        }
        // Verify that node is not indexed
        final TLSMetaNode metaNode = nodeDefinition.getMetaNode();
        // A node with either a value index or a word index cannot change type.
        if (metaNode.isIndexed() || metaNode.isWordIndexed())
        {
            final AlterNodeDatatypeOnAnIndexedNodeDefinitionIsNotAllowedException exception =
                new AlterNodeDatatypeOnAnIndexedNodeDefinitionIsNotAllowedException();
                exception.setArguments(nodeDefinition.getFullPathInExternalFormat());
                throw exception;
        }
    }

    /**
     * Validates if the collection schema
     * contains a semantic model and loads it.
     */
    private void checkAndLoadSemanticModel()
    {
    	SemanticModel currentSemanticModel = getCollectionDescriptor().getSemanticModel();
        
        if (currentSemanticModel != null)
        {
            // The id is "custom/tig-", the parent database id, "/", and the collection id; parent
            // "7" with collection "12" gives "custom/tig-7/12".
            m_semanticModelID = new UnsyncStringBuffer().append("custom/tig-").
                append(m_collectionId.getParentId().getId()).append('/')
                    .append(m_collectionId.getId()).toString();
        
            // Do not load semantic model if the version is the same as
            // that one previously loaded.
            if (m_lastSemanticModelVersion < currentSemanticModel.getVersion())
            {
                // A model is registered only when its version is above the last one registered.
                // Since that starts at 0, a model at version 0 or below is never registered.
                FullTextModelFactory.register(getSemanticID(),
                    new DynamicSemanticModelFactory(getSemanticID(), currentSemanticModel));
                m_lastSemanticModelVersion = currentSemanticModel.getVersion();
            }
        }
        else if (m_lastSemanticModelVersion > 0)
        {
            // The semantic model has been removed from the collection; unregister it.
            FullTextModelFactory.deregister(getSemanticID());
            // Deregistering happens only when a model was registered before, so a collection that
            // never had one does nothing here.
            m_lastSemanticModelVersion = 0;
            m_semanticModelID = null;
        }
    }
}
