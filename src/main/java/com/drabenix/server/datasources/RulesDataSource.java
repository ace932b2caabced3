package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AdapterException;
import com.drabenix.error.server.CollectionCreationFeatureNotSupportedException;
import com.drabenix.error.server.CollectionDataSourceAssociationException;
import com.drabenix.error.server.CollectionDataSourceCloseException;
import com.drabenix.error.server.CollectionDataSourceNotFoundException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionStorageException;
import com.drabenix.error.server.DataSourceAssociationException;
import com.drabenix.error.server.DataSourceCustomFunctionRegistrationException;
import com.drabenix.error.server.DataSourceDeletionException;
import com.drabenix.error.server.DataSourceDescriptorPersistException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.DataSourceFileOpenException;
import com.drabenix.error.server.DataSourceFileQueryException;
import com.drabenix.error.server.DataSourceFileWriteException;
import com.drabenix.error.server.DataSourceLoadException;
import com.drabenix.error.server.DataSourceReadContentsException;
import com.drabenix.error.server.DeleteFailureContainsAssociatedCollectionsException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NamesException;
import com.drabenix.error.server.RulesDataSourceException;
import com.drabenix.error.server.ServiceNotExistException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.CollectionUnknownToDataSourceException;
import com.drabenix.error.tlx.DropReadOnlyCollectionException;
import com.drabenix.error.tlx.GeneralCollectionCreateException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.InputSequenceWrapper;
import com.drabenix.server.Server;
import com.drabenix.server.adapter.Adapter;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.customfunction.DataSourceCustomCallFactory;
import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.CustomFeature;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.DependentCollections;
import com.drabenix.server.dataobjects.Feature;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.dataobjects.LoggingConfig;
import com.drabenix.server.dataobjects.Services;
import com.drabenix.server.dataobjects.types.DescriptorStateConstants;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.features.FeatureConstants;
import com.drabenix.server.features.FeatureGroupConstants;
import com.drabenix.server.features.FeatureSet;
import com.drabenix.server.features.ManageFeatures;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.plugin.PluginExtendedFeatures;
import com.drabenix.server.query.customfunction.QueryCustomCall;
import com.drabenix.server.security.Permissible;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.session.LocalSessionFactory;
import com.drabenix.server.session.Session;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.module.XQueryModules;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAResource;

/**
 * 
 * A mediator DataSource implementation handles the rules that are common to all
 * datasources. The rules are managed in this mediator DataSource.
 *
 */
public class RulesDataSource implements ManageFeatures, Permissible
{
	private final Object				m_lock;
	protected /*@non_null*/ Adapter		m_adapter ;
	protected /*@peer@non_null*/ DataSource m_dataSource ;

	private /*@non_null*/ Map<Id, CollectionDataSource> m_collectionDataSources ;
	private /*@non_null*/ Id				m_id;
	protected DataSourceCustomCallFactory	m_customCallFactory;
	private FeatureSet						m_dataSourceFeatures;
	private boolean							m_isOpenForced;
	
	private PluginExtendedFeatures			m_pluginExtendedFeatures; // decorated properties
	
	/** whether collections may be created or dropped even if the datasource is read-only */ 
	private boolean							m_allowCollectionCreation;
	
	
	/**
	 * constructor
	 * 
	 * <p>Adapters call this constructor to create a RulesDataSource.</p> 
	 */
	public RulesDataSource( DataSource dataSource, Adapter adapter,
			boolean isOpenForced ) throws DataSourceException
	{
		// With no id given, getId() derives it from the descriptor name on first use.
		this( dataSource, adapter, isOpenForced, null );
	}
	
	
	/**
	 * constructor
	 * 
	 * <p>This version of the constructor allows the id to be passed.</p> 
	 */
	public RulesDataSource( DataSource dataSource, Adapter adapter,
			boolean isOpenForced, DataSourceId id ) throws DataSourceException
	{
		// Collection creation and dropping stay blocked on a read-only datasource.
		this( dataSource, adapter, isOpenForced, id, false );
	}
	
	
	/**
	 * constructor
	 * 
	 * <p>This version allows the id to be passed, and the data source to be 
	 * decorated with new functionality if supported by the associated plugin.</p>
	 */
	public RulesDataSource( DataSource dataSource, Adapter adapter,
		boolean isOpenForced, DataSourceId id, boolean allowCreation )
			throws DataSourceException
	{
		// Order matters here. setupFeatures reads the disabled features from the undecorated
		// delegate's descriptor. The plugin manager may then replace m_dataSource with a decorated
		// instance. open() runs last, so it acts on the decorated instance. Since open() checks
		// admin permission and opens the delegate, construction fails when the caller lacks that
		// permission or the open fails.
		m_lock = new Object();
		
		m_dataSource  = dataSource;
		m_adapter = adapter;
		m_isOpenForced = isOpenForced;
		m_id = id;
		m_collectionDataSources = new HashMap<Id, CollectionDataSource>(); //NOSONAR Map is internal, not returned
		m_allowCollectionCreation = allowCreation;
		setupFeatures( adapter );
		
		// decorate this instance with extended feature(s) if configured
		PluginExtendedFeatures pluginExtendedFeatures = new PluginExtendedFeatures();
		m_dataSource = Server.getPluginManager().decorate( 
				m_dataSource, pluginExtendedFeatures );
		// m_pluginExtendedFeatures stays null when the plugin added nothing, and
		// getPluginExtendedFeatures then returns null.
		if ( !pluginExtendedFeatures.isEmpty() )
		{
			m_pluginExtendedFeatures = pluginExtendedFeatures;
		}
		
		open();
	}
	
	
	/**
	 * Work on a permission basis.
	 * 
	 * <p><pre>  {@link com.drabenix.server.security.Permissible}</pre></p> 
	 * 
	 * @return
	 */
	public final GrantList getGrantList()
	{
        DatasourceDescriptorDecorator descriptor = m_dataSource.getDataSourceDescriptor();
        return descriptor.getPermissions();
	}

	
	/**
	 * <p><pre>  {@link com.drabenix.server.security.Permissible}</pre></p>
	 * 
	 * @param permission
	 * @return
	 */
    public final boolean isRelevant( TLSPermissionConstant permission )
    {
        // Custom function execute permission always counts as relevant here, whatever the delegate
        // answers.
        return ( permission == TLSPermissionConstant.CUSTOM_FUNCTION_EXECUTE_PERMISSION || m_dataSource.isRelevant( permission ) );
    }
    

	/**
	 * <p><pre>  {@link com.drabenix.server.security.Grantable#grant}</pre></p> 
	 * 
	 * @param runtime
	 * @param grants
	 */
    public final void grant( QueryRuntime runtime, TLSGrantList grants ) throws TLException
    {
        // The name lock on this datasource's entry is taken before the permission check. The
        // change requires DATASOURCE_MANAGE_PERMISSION under the datasource's current grant list.
        DatasourceDescriptorDecorator.acquireNameLock( CollectionId.DATASOURCE_COLLECTION, getName().toString() );
        verify( TLSPermissionConstant.DATASOURCE_MANAGE_PERMISSION );
        getDescriptor().grantPermissions( grants.getGrantList() );
        save();
    }
    

	/**
	 * <p><pre>  {@link com.drabenix.server.security.Grantable#revoke}</pre></p> 
	 * 
	 * @param runtime
	 * @param grants
	 */
    public final void revoke( QueryRuntime runtime, TLSGrantList grants ) throws TLException
    {
        DatasourceDescriptorDecorator.acquireNameLock( CollectionId.DATASOURCE_COLLECTION, getName().toString() );
        verify( TLSPermissionConstant.DATASOURCE_MANAGE_PERMISSION );
        getDescriptor().revokePermissions( grants.getGrantList() );
        save();
    }
    

	/**
	 * <p><pre>  {@link com.drabenix.server.security.Grantable#set}</pre></p> 
	 * 
	 * @param runtime
	 * @param grants
	 */
    public final void set( QueryRuntime runtime, TLSGrantList grants ) throws TLException
    {
        DatasourceDescriptorDecorator.acquireNameLock( CollectionId.DATASOURCE_COLLECTION, getName().toString() );
        verify( TLSPermissionConstant.DATASOURCE_MANAGE_PERMISSION );
        getDescriptor().setPermissions( runtime, grants.getGrantList() );
        save();
    }
	
	
	
	/**
	 * get custom call factory
	 * 
	 * <p>Get the DataSourceCustomCallFactory for this DataSource.</p>
	 * 
	 * @return DataSourceCustomCallFactory
	 */
	public DataSourceCustomCallFactory getCustomCallFactory() 
		throws DataSourceException
	{
		// Created on first use and reused afterwards, keyed by the id at that time.
		if( m_customCallFactory == null )
		{
			initializeDataSourceCustomCallFactory();
		}
		
		return m_customCallFactory;
	}
	
	
	/**
	 * remove dependent collection uris
	 * 
	 * <p>Removes the given dependent collections from the datasource descriptor 
	 * and from memory.</p>
	 * 
	 * @param ids List of dependent InternalEntryId to remove
	 */
	public void removeDependentCollectionUri( List<InternalEntryId> ids ) 
		throws TLException
	{
		// prevent ugly surprises
		if ( ids == null || ids.isEmpty() )
		{
			return;
		}
		
		synchronized ( m_lock )
		{
			reload();
		
			DatasourceDescriptorDecorator dataSourceDescriptor = m_dataSource.getDataSourceDescriptor();
			DependentCollections dependentCollections = dataSourceDescriptor.getDependentCollections();
		
			// Every id is removed from both the descriptor and the map, followed by a single save.
			for ( InternalEntryId id : ids )
			{
				CollectionDocument collectionDocument = new CollectionDocument();
				collectionDocument.setUri( id.toString() );
				dependentCollections.removeCollection( collectionDocument );
				// 	also remove from in memory
				m_collectionDataSources.remove( id.getCollectionId() );		
			}
			
			save();
		}
	}
	

	/**
	 * remove collection from datasource
	 * 
	 * <p>Removes the collection with the given uri from the datasource and 
	 * removes a leftover collection descriptor if one exists.</p>
	 * 
	 * @param runtime a {@link QueryRuntime}
	 * @param uri the collection uri to remove
	 */
	public void removeCollectionFromDatasource( QueryRuntime runtime, String uri ) 
		throws TLException
	{
		// Parsed before the try, so an IdCreationException leaves the map and descriptor untouched
		// and also skips the cleanup in the finally block.
		Id collectionId = createCollectionIdFromString( uri );
		
		try
		{
			synchronized ( m_lock )
			{
				reload();

				//	Remove CollectionDataSources associated with this datasource.  
				//	This removes just the collection from the datasource memory	
				m_collectionDataSources.remove( collectionId );
				removeDependentCollection( uri );			

				save();
			}
		}
		finally
		{
			// Runs even when reload or save fails. With NO_ID the map and the descriptor entry
			// were still removed above; only the leftover collection descriptor is left alone,
			// since no document id can be formed for it.
			if ( collectionId != Id.NO_ID )
			{
				removePotentialCorruptedCollectionDescriptorIfExists( runtime, uri, collectionId );
			}
			else
			{
				TraceLogMessage.warn( "Remove bad collection URI [" + uri + "] referenced by data-source [" 
						+ m_id.getAssociatedName().getName() + "]." );
			}
		}
	}
	
	
	/**
	 * associateDatasourceToCollection
	 * 
	 * @param runtime 			a QueryRuntime
	 * @param collection  		the Collection to be associated
	 * @param isEmptyCollection boolean isEmptyCollection
	 * @return the associated CollectionDataSource
	 */
	public CollectionDataSource associateDatasourceToCollection( QueryRuntime runtime, CollectionImpl collection, boolean isEmptyCollection )
		throws TLException, DataSourceException
	{
		CollectionDataSource collectionDatasource = null;
		synchronized ( m_lock )
		{
			// Returns null when the datasource is not open. For a collection already in the map,
			// the cached entry is returned without calling the delegate again, and
			// isEmptyCollection is then ignored.
			if ( isOpen() )
			{
				try
				{
					// associate the datasource to the given collection
					Id collectionId = collection.getCollectionId();
					if ( ! m_collectionDataSources.containsKey( collectionId ) )
					{
						collectionDatasource = m_dataSource.associateDatasourceToCollection( 
								runtime, collection, isEmptyCollection );
						m_collectionDataSources.put( collectionId, collectionDatasource );
					}
					// Associate again with the same Collection/Datasource
					else
					{
						collectionDatasource = m_collectionDataSources.get( collectionId );
					}
				}
				catch ( IdLookupException join )
				{
					throw new DataSourceAssociationException( join );
				}
			}
		}
		return collectionDatasource;
	}

	
	/**
	 * alterAssociateCollection
	 * 
	 * @param runtime
	 * @param xmlConfig
	 * @param collection
	 * @param legacyStorageData
	 * @throws TLException
	 */
	public void alterAssociatedCollection(
		QueryRuntime runtime, CharArrayReference xmlConfig, 
		Collection collection, CollectionStorageData legacyStorageData ) 
			throws TLException
	{
		m_dataSource.alterAssociatedCollection( runtime, xmlConfig, collection, legacyStorageData );
	}
	

	/**
	 * getCollectionDataSourceOnDeletingCollection
	 * 
	 * @param collectionId
	 * @return
	 */
	public CollectionDataSource getCollectionDataSourceOnDeletingCollection( Id collectionId )
	{
		return m_dataSource.getCollectionDataSourceOnDeletingCollection( collectionId );
	}
	
	
	/**
	 * close
	 * 
	 * @param forced
	 * @throws RulesDataSourceException
	 */
	public void close( boolean forced ) throws RulesDataSourceException
	{
		synchronized ( m_lock )
		{
			// Closing a datasource that is not open does nothing, not even the permission check.
			if ( isOpen() )
			{
				// check the permission to make sure the caller is allowed to closed a datasource
				TLSPermission.checkAdminPermission();
	
				// Collection datasources are closed before the delegate, and the CLOSED state is
				// written last. Any failure in these steps comes out as RulesDataSourceException,
				// and the CLOSED state is then not written.
				try
				{
					// reload the descriptor
					reload();
	
					// cascade closing the registered datasources
					closeAllOpenCollectionDataSources( forced );
	
					m_dataSource.close( forced );
					m_dataSource.getDataSourceDescriptor().setState( 
							DescriptorStateConstants.CLOSED );
					removeModulesFromScope();
					save();
				}
				catch ( Exception ex )
				{
					throw new RulesDataSourceException( ex );
				}
			}
		}
	}
	
	
	/**
	 * delete
	 * 
	 * <p>This method implements the deletion of the datasource</p>
	 * 
	 * @param runtime a QueryRuntime
	 */
	public void delete( QueryRuntime runtime ) throws DataSourceDeletionException,DataSourceException
	{
		synchronized ( m_lock )
		{
			// Unlike close, the descriptor is reloaded before the open check, so the state comes
			// from the stored descriptor. A datasource that is not open is left in place and no
			// error is raised.
			reload();
			
			if ( isOpen() )
			{
				// check permission for deleting the collection
				TLSPermission.checkAdminPermission();

				DataSourceFile dataSourceFile = null;
	
				try
				{
					// The delegate restriction comes first, then the associated-collections check.
					// Neither the delegate nor the stored descriptor file is touched while
					// collections still refer to this datasource. Every failure, including
					// DeleteFailureContainsAssociatedCollectionsException, reaches the caller
					// wrapped in DataSourceDeletionException.
					m_dataSource.restrict( runtime, "dropDataSource", Id.NO_ID );
					
					// check for Databases referencing this DS
					if  ( m_dataSource.getDataSourceDescriptor().hasAssociatedCollections() )			
					{	
						DeleteFailureContainsAssociatedCollectionsException e
							= new DeleteFailureContainsAssociatedCollectionsException();
						e.setArguments( m_dataSource.getDataSourceDescriptor().getName() );
						throw e;
					}
					
					m_dataSource.delete( runtime );
	
					Collection datasourceCollection = CollectionInstanceFactory.getCollection(
						new CollectionId( DatabaseId.ADMIN_DATABASE, "datasource" ) );
					// The descriptor file is looked up in the admin "datasource" collection by
					// this datasource's id. The finally block closes it even after it has been
					// deleted.
					dataSourceFile = datasourceCollection.openFile( runtime, getId() );
	
					dataSourceFile.delete( runtime );
	
					// deregister the custom functions
					deregisterCustomFunctionsAssociatedWithDatasource();
	
					// remove the modules
					removeModulesFromScope();
	
					// The cache entry is removed last, so it stays cached if any earlier step
					// fails.
					CacheManager.remove( m_id, CacheType.DATASOURCE_CACHETYPE );
				}
				catch ( Exception e )
				{
					throw new DataSourceDeletionException( e );
				}
				finally
				{
					if ( dataSourceFile != null )
					{
						dataSourceFile.close( runtime );
					}
				}
			}
		}
	}
	

	/**
	 * getXAResource for datasource
	 * 
	 * @return XAResource
	 */
	public XAResource getXAResource() throws RetrieveXAResourceFailureException
	{
		return m_dataSource.getXAResource();
	}	
	
	
	/**
	 * getDefaultStorageData
	 * 
	 * @return
	 */
	public CollectionStorageData getDefaultStorageData() 
		throws TLException
	{
		return m_dataSource.getDefaultStorageData();	
	}	
	
	
	/**
	 * validateCollectionStorageData
	 * 
	 * @param legacyStorageData
	 * @throws CollectionException
	 */
	public void validateCollectionStorageData( CollectionStorageData legacyStorageData ) 
		throws CollectionException
	{
		m_dataSource.validateCollectionStorageData( legacyStorageData );	
	}	
	

	/**
	 * validateDataSourceConfiguration
	 * 
	 * @param instanceData
	 * @return
	 * @throws DataSourceException
	 */
	public DataSourceInstanceData validateDataSourceConfiguration( DataSourceInstanceData instanceData ) 
		throws DataSourceException
	{
		return m_dataSource.validateDataSourceConfiguration( instanceData );
	}	

	
	
	/**
	 * getDelegatingDataSource
	 * 
	 * @return DataSource
	 */
	public DataSource getDelegatingDataSource()
	{
		return m_dataSource;
	}
	

	/**
	 * getPluginExtendedFeatures - if data source has enabled extended features
	 * 
	 * <p>If the plugin did not add any extended features then a null 
	 * is returned.</p>
	 *  
	 * @return the PluginExtendedFeatures or null
	 */
	public final PluginExtendedFeatures getPluginExtendedFeatures()
	{
		return m_pluginExtendedFeatures;
	}
	
	
	/**
	 * 
	 * <p>The CollectionStorageData class is used to verify Storage Data, 
	 * and create Document models that can be used in the Descriptor.
	 * @return the CollectionStorageData class
	 */
	public /*@non_null*/ Class<? extends CollectionStorageData> getCollectionStorageClass() 
		throws DataSourceException
	{
		try
		{
			return (Class<? extends CollectionStorageData>) m_adapter.getCollectionStorageClass();
		}
		catch ( AdapterException ex )
		{
			throw new CollectionStorageException( ex );
		}
	}
	
	
	/**
	 * 
	 * get adapter
	 * 
	 * <p>This method returns the {@link Adapter}.</p>
	 * 
	 * @return
	 * @see FeatureSet
	 * @see ManageFeatures
	 * @see Collection
	 * @see Feature
	 * @see FeatureConstants
	 * @see FeatureGroupConstants
	 */
	public final /*@non_null*/ Adapter getAdapter()
	{
		return m_adapter;
	}
	
	
	/**
	 * initialize Data Source Custom Call Factory
	 * 
	 * <p>Initialize the DataSourceCustomCallFactory for this specific 
	 * DataSource.</p>
	 */
	private void initializeDataSourceCustomCallFactory()
	{
		m_customCallFactory = new DataSourceCustomCallFactory( (DataSourceId) getId() );
	}
	
	
	/**
	 * registerCustomFunctions
	 * 
	 * <p>Register custom functions with QueryCustomCall so that the user 
	 * can dynamically extend XQuery with the new functionality.</p>
	 */
	private void registerCustomFunctions()
		throws DataSourceException
	{
		try
		{
			//	Register XModules these must be registered for queries to find 
			//	and compile Xquery Modules defined within the data source.
			Iterator xqueryModules = m_dataSource.getXQueryModules();
			
			while( xqueryModules.hasNext() )
			{
				XQueryModule module = (XQueryModule) xqueryModules.next();
				
				XQueryModules.register( module );
			}
			
			QueryCustomCall.registryCustomFunctions( getCustomFunctions() );
		}
		catch( TLException e )
		{
			DataSourceCustomFunctionRegistrationException dscfre = 
				new DataSourceCustomFunctionRegistrationException( e );
			
			dscfre.setArguments( getName().getName() );
			 
			throw dscfre;
		}
	}


	/**
	 * log an inaccessible collection
	 * 
	 * @param ex the failure accessing the collection
	 * @param uri uri of the inaccessible collection
	 */
	public void logInAccessibleCollection( TLException ex, String uri ) 
			throws TLException
	{
		TraceLogMessage.error( "Inaccessible collection [" + uri + "] from data-source [" 
				+ getName() + "]", ex );
	}
	

	/**
	 * removePotentialCorruptedCollectionDescriptorIfExists
	 * 
	 * @param runtime
	 * @param uri
	 * @param id
	 */
	private static void removePotentialCorruptedCollectionDescriptorIfExists( QueryRuntime runtime, String uri, Id id )
	{
		Collection collection = null;
		DocumentId document = null; 
		DataSourceFile dataSourceFile = null;
		try
		{
			// The lookup and delete of the collection descriptor run in system mode. The nested
			// finally returns to user mode even when close throws. A TLException here is only
			// logged and never reaches the caller.
			Session userSession = RequestStateManager.getUserSession();
			userSession.enterSystemMode();
			
			collection = CollectionInstanceFactory.getCollection( CollectionId.COLLECTION_COLLECTION );
			document = new DocumentId( CollectionId.COLLECTION_COLLECTION, id.getId() );
			if ( collection.documentExists( runtime, document ) )
			{
				dataSourceFile = collection.openFile( runtime, document );
				dataSourceFile.delete( runtime );
				TraceLogMessage.error( "Removing collection-descriptor whose internal-uri is ["+ uri + "]." );
			}
		}
		catch ( TLException igonre )
		{
			//	failure to clean up is not serious
			TraceLogMessage.warn( igonre );
		}
		finally
		{
			try
			{
				if ( dataSourceFile != null )
				{
					dataSourceFile.close( runtime );
				}
			}
			finally
			{
				RequestStateManager.getUserSession().returnToUserMode();
			}
		}
	}


	/**
	 * createCollectionIdFromString - create CollectionId from dependent CollectionId
	 * 
	 * <p>Creates the CollectionId from the format of 
	 * "tiginternal:///<database-name>/<collection-name>".</p>
	 * 
	 * @param collectionUri
	 * @return the CollectionId, or Id.NO_ID if the uri has no database part
	 * @throws IdCreationException
	 */
	private static Id createCollectionIdFromString( String collectionUri ) 
		throws IdCreationException
	{
		Id collectionId = Id.NO_ID;
		
		int beginIndex = "tiginternal:///".length();
		
		//	determine database name
		int nextToLast = collectionUri.lastIndexOf( '/' );
		if ( nextToLast > beginIndex )
		{
			String databaseName = collectionUri.substring( beginIndex, nextToLast );
			
			//	determine collection name
			String collectionName = collectionUri.substring( collectionUri.lastIndexOf( '/' ) + 1 );
			
			DatabaseId databaseId = new DatabaseId( databaseName );
			
			collectionId = new CollectionId( databaseId, collectionName );
		}
		
		return collectionId;
	}
	
	
	/**
	 * remove dependent collection
	 * 
	 * <p>Removes the dependent collection with the given uri from the 
	 * datasource descriptor.</p>
	 * 
	 * @param dependentCollectionUri
	 */
	private void removeDependentCollection( String dependentCollectionUri )
	{
		DependentCollections dependentCollections = 
			m_dataSource.getDataSourceDescriptor().getDependentCollections();
		
		if ( dependentCollections != null )
		{
			CollectionDocument collectionDocument = new CollectionDocument();
			collectionDocument.setUri( dependentCollectionUri );
			dependentCollections.removeCollection( collectionDocument );
		}
	}


	/**
	 * close all open collection data sources
	 * 
	 * 
	 * @param forced Wheter or not closing the collection is forced.
	 */
	protected void closeAllOpenCollectionDataSources( boolean forced ) throws RulesDataSourceException
	{
		// get all the collection datasources
		CollectionDataSource[] collectionDataSources = listCollectionDataSources();

		if ( collectionDataSources != null )
		{
			// With forced set, a collection datasource that fails to close is skipped and the rest
			// are still closed. Without it, the first failure stops the loop and the remaining
			// ones stay open.
			for ( CollectionDataSource collectionDataSource : collectionDataSources )
			{
				try
				{
					collectionDataSource.close();
				}
				catch ( CollectionDataSourceCloseException e )
				{
					if ( !forced )
					{
						throw new RulesDataSourceException();
					}
				}
			}
		}
	}
	

	/**
	 * deregisterCustomFunctionsAssociatedWithDatasource
	 * 
	 * @throws DataSourceException
	 * @throws TLException
	 */
	private void deregisterCustomFunctionsAssociatedWithDatasource()
		throws DataSourceException, TLException
	{
		CustomFunctionFactory[] factories = getCustomFunctions();

		for ( CustomFunctionFactory factory : factories )
		{
			Server.getInstance().getFunctionRegistry().deregister( factory.getFunctionQName() );
		}
	}
	

	/**
	 * get custom functions associated with this data source
	 * 
	 * @return CustomFunctionFactory[]
	 */
	public CustomFunctionFactory[] getCustomFunctions() 
		throws DataSourceException
	{
		return m_dataSource.getCustomFunctions();
	}


	/**
	 * get custom function factories for a collection
	 * 
	 * @param collectionId
	 *            - id of collection for which customfunction factories are
	 *            requested
	 * 
	 * @return {@link CustomFunctionFactory} CustomFunctionFactory
	 *         for the collection with id provided as input param
	 */
	public CustomFunctionFactory[] getCustomFunctions( Id collectionId )
		throws CollectionException, DataSourceException
	{
		return getCollectionDatSourceFromGivenId( collectionId ).getCustomFunctions();
	}
	
	
	/**
	 * get the FeatureSet
	 * 
	 * <PRE>
	 * {@link FeatureSet}
	 * {@link com.drabenix.server.features.FeatureConstants}
	 * {@link com.drabenix.server.features.FeatureGroupConstants}
	 * </PRE>
	 */
	public /*@non_null*/ FeatureSet getFeatureSet()
	{
		return m_dataSourceFeatures;
	}

	
	/**
	 * get the local session factory
	 * 
	 * @return LocalSessionFactory
	 */
	public /*@non_null*/ LocalSessionFactory getLocalSessionFactory()
	{
		return m_dataSource.getLocalSessionFactory();
	}
	
	
	/**
	 * getName
	 * 
	 * @return
	 */
	public /*@non_null*/ Name getName()
	{
		return DataSourceNameInstanceFactory.getInstance().getName( 
			m_dataSource.getDataSourceDescriptor().getName() );
	}

	
	/**
	 * get data model id
	 * 
	 * <p>For those entities which can be identified by a name, we keep the Id
	 * as well lest we have to perform lookup of the eariler ID wrapped inside
	 * the name.</p>
	 * 
	 * @return the cached Id of this DataSource
	 */
	public /*@non_null*/ Id getId()
	{
		// The id is cached after the first lookup. A failed lookup caches NO_ID, and because m_id
		// is then non-null, the lookup is never retried.
		try
		{
			if ( m_id == null )
			{
				m_id = getName().getAssociatedId();
			}
		}
		catch ( IdLookupException e )
		{
			m_id = Id.NO_ID;
		}
		return m_id;
	}
	
	
	/**
	 * listCollectionDataSources
	 * 
	 * <p>Lists the Collection DataSources for this Mediator DataSource.</p>
	 * 
	 * @return array of CollectionDataSource
	 */
	public /*@non_null,null_protected@*/ CollectionDataSource[] 
			listCollectionDataSources()
	{
		// The array is a snapshot sized to the map. An empty map gives an empty array, never null.
		CollectionDataSource collectionDataSources[] = 
			new CollectionDataSource[ m_collectionDataSources.size() ];
		
		Iterator<CollectionDataSource> ite = m_collectionDataSources.values().iterator();
		int i = 0;
		
		while( ite.hasNext() )
		{
			collectionDataSources[ i++ ] = ite.next();
		}
		
		return collectionDataSources;
	}
	

	/**
	 * Open the Data Source
	 */
	public void open() throws DataSourceException
	{
		try
		{
			// Modules and custom functions are registered only after the open succeeds. The forced
			// flag applies to this one call. The finally below clears it even on failure, so later
			// calls to open(), for example after close, are not forced.
			open( m_isOpenForced );
			
			registerCustomFunctions();
		}
		finally
		{
			/** reset so a mistake is not made later */
			m_isOpenForced = false;
		}
	}


	/**
	 * setDescription
	 * 
	 * @param descr
	 * @throws DataSourceException
	 */
	public void setDescription( String descr ) 
		throws DataSourceException
	{
		synchronized ( m_lock )
		{
			reload();
	
			m_dataSource.getDataSourceDescriptor().setDescription( descr );
	
			save();
		}
	}
	
	
	/**
	 * setInstanceData
	 * 
	 * <p>DataSourceInstance must set up in the DataSource implementation.</p>
	 * 
	 * @param instanceData data source instance data
	 * @throws DataSourceException
	 */
	public void setInstanceData( DataSourceInstanceData instanceData ) 
		throws DataSourceException
	{
		synchronized ( m_lock )
		{
			reload();
			
			// The delegate receives the new instance data before the descriptor does.
			// onAlterDataSource runs only after the save succeeds.
			m_dataSource.setInstanceData( instanceData );

			m_dataSource.getDataSourceDescriptor().setInstanceData( instanceData );
	
			save();
			
			m_dataSource.onAlterDataSource( ServerRuntime.getInstance(), instanceData );
		}
	}

	
	/**
	 * get data source instance data
	 * 
	 * @return DataSourceInstanceData
	 */
	public DataSourceInstanceData getInstanceData()
	{
		return m_dataSource.getDataSourceDescriptor().getInstanceData();
	}

	
	/**
	 * setLoggingService
	 * 
	 * @param loggingConfig
	 * @throws TLException
	 */
	public void setLoggingService( LoggingConfig loggingConfig )
		throws TLException
	{
		synchronized ( m_lock )
		{
			reload();
	
			LoggingService logService = m_dataSource.getDataSourceServices().getLogService( 
					loggingConfig.getName() );
			logService.setLoggingConfig( loggingConfig );
	
			// If persistLoggingService throws ServiceNotExistException, the running log service
			// already holds the new config, but the descriptor is not saved.
			persistLoggingService( logService.getLoggingConfig() );
	
			save();
		}
	}


	/**
	 * persistLoggingService
	 * 
	 * @param loggingConfig
	 * @throws TLException
	 */
	private void persistLoggingService( LoggingConfig loggingConfig )
		throws TLException
	{
		Services dataSourceServices = 
			m_dataSource.getDataSourceDescriptor().getServices();

		// Checked only when assertions are enabled.
		assert dataSourceServices != null;

		LoggingConfig[] loggingConfigs = dataSourceServices.getLoggingService();
		if ( loggingConfigs != null && loggingConfigs.length > 0 )
		{
			boolean logServiceFound = false;
			for ( int i = 0; !logServiceFound && i < loggingConfigs.length; i++ )
			{
				// Only the first entry with a matching name is replaced; the loop stops there.
				if ( loggingConfig.getName().equals( loggingConfigs[ i ].getName() ) )
				{
					dataSourceServices.setLoggingService( i, loggingConfig );
					logServiceFound = true;
				}
			}

			if ( !logServiceFound )
			{
				throw new ServiceNotExistException( loggingConfig.getName() );
			}
		}
		else
		{
			// The datasource has no logging services at all, so the error is reported under its id
			// rather than the requested name.
			throw new ServiceNotExistException( 
					"logging:" + getId().getId() );
		}
	}


	/**
	 * setName
	 * 
	 * @param newName new data source name
	 * @throws DataSourceException
	 */
	public void setName( String newName )
		throws DataSourceException
	{
		synchronized ( m_lock )
		{
			reload();
			
			m_dataSource.getDataSourceDescriptor().setName( newName );
	
			save();
		}
	}
	
	
	/**
	 * createCollection
	 * 
	 * <p>Add a Collection Dependent on this Data Source.</p>
	 * 
	 * @param runtime a QueryRuntime
	 * @param collection a Collection
	 */
	public void createCollection( QueryRuntime runtime, Collection collection )
		throws CollectionCreateException, CollectionCreationFeatureNotSupportedException
	{
		try
		{
			// The read-only check uses the in-memory descriptor, before the reload and outside the
			// lock. m_allowCollectionCreation lets creation through on a read-only datasource.
			if ( m_dataSource.getDataSourceDescriptor().isReadOnly() && ! m_allowCollectionCreation )
			{
				throw new GeneralCollectionCreateException();
			}
			
			synchronized ( m_lock )
			{
				reload();
			
				// isDependentCollection reloads again and takes m_lock again. That is allowed
				// because synchronized locks are reentrant for the same thread.
				verifyCollectionNotAlreadyDependentOnThisDataSource( collection );
				
				// The database engine must confirm creation in the parent database before anything
				// is recorded.
				verifyNumberCollectionConstraint( runtime, collection.getParentDatabase() );
		
				addDependentCollection( collection );
	
				// The dependent entry is saved before the delegate creates the collection, so if
				// the delegate then fails, the saved entry remains. A CollectionCreateException
				// from any step reaches the caller unchanged; any other TLException is wrapped.
				save();
				
				m_dataSource.createCollection( runtime, collection );
			}
		}
		catch ( CollectionCreateException e )
		{
	    	throw e;
		}
		catch ( TLException e )
		{
	    	throw new GeneralCollectionCreateException( e );
		}
	}
    

	/**
	 * addDependentCollectionForRestore
	 * 
	 * @param collection
	 * @throws GeneralCollectionCreateException
	 */
	public void addDependentCollectionForRestore( Collection collection )
		throws GeneralCollectionCreateException
	{
		try
		{
			// Restore only records the collection in the descriptor. There is no
			// m_allowCollectionCreation override and no database confirmation, and the delegate's
			// createCollection is not called.
			if ( m_dataSource.getDataSourceDescriptor().isReadOnly() )
			{
				throw new GeneralCollectionCreateException();
			}
			
			synchronized ( m_lock )
			{
				reload();
			
				verifyCollectionNotAlreadyDependentOnThisDataSource( collection );
		
				addDependentCollection( collection );
	
				save();
			}
		}
		catch ( TLException e )
		{
	    	throw new GeneralCollectionCreateException( e );
		}
	}
	
	
	/**
	 * verifyNumberCollectionConstraint
	 * 
	 * @param runtime a QueryRuntime
	 * @param parentDatabaseId id of the database the collection is created in
	 */
	private static void verifyNumberCollectionConstraint( 
			QueryRuntime runtime, Id parentDatabaseId ) 
			throws CollectionCreateException
	{
		Server.getInstance().getDatabaseEngine().confirmCollectionCreation( runtime, parentDatabaseId );
	}

	
	/**
	 * verify that a collection is not already depend on this data source  
	 * 
	 * @param collection the collection
	 * @throws GeneralCollectionCreateException
	 */
	private void verifyCollectionNotAlreadyDependentOnThisDataSource( Collection collection )
			throws CollectionCreateException
	{
		try
		{
			if ( isDependentCollection( collection.getCollectionId() ) )
			{
				Throwable throwable = new Throwable( "Collection is already dependent on this datasource" );
				throw new GeneralCollectionCreateException( throwable );
			}
		}
		catch ( DataSourceException e )
		{
			throw new GeneralCollectionCreateException( e );
		}
		catch ( IdLookupException e )
		{
			throw new GeneralCollectionCreateException( e );
		}

	}

	
	/**
	 * add a disabled feature
	 * 
	 * <PRE>
	 * {@link FeatureConstants}
	 * {@link FeatureGroupConstants}
	 * </PRE>
	 */
	public void addDisabledFeature(
		FeatureGroupConstants groupName,
		FeatureConstants featureName )
			throws DataSourceLoadException, DataSourceFileWriteException
	{
		CustomFeature customFeature = new CustomFeature();
		customFeature.setName( groupName );
		
		Feature feature = new Feature();
		feature.setName( featureName );
		
		customFeature.addFeature( feature );
		
		synchronized ( m_lock )
		{
			reload();
			
			DatasourceDescriptorDecorator dsd = m_dataSource.getDataSourceDescriptor();
			dsd.getDisabledFeatures().addGroup( customFeature );
			
			save();
		}
	}
	
	
	
	/**
	 * addDependentCollection
	 * 
	 * @param collection a Collection
	 */
	private void addDependentCollection( Collection collection )
		throws IdLookupException
	{
		// add as dependent collection
		DependentCollections dependentCollections = 
			m_dataSource.getDataSourceDescriptor().getDependentCollections();
		
		// The container is created on the first dependent collection; isDependentCollection treats
		// a missing container as no dependents.
		if ( dependentCollections == null )
		{
			dependentCollections = new DependentCollections();
			m_dataSource.getDataSourceDescriptor().setDependentCollections( dependentCollections );
		}

		// use URIs
		InternalEntryId newId = new InternalEntryId();
		newId.setCollectionId( collection.getCollectionId() );
		
		CollectionDocument collectionDocument = new CollectionDocument();
		// The stored uri is built with toUrl(), the same form isDependentCollection compares
		// against using exact string equality.
		collectionDocument.setUri( newId.toUrl().toString() );
		dependentCollections.addCollection( collectionDocument );
	}


	/**
	 * deleteCollection
	 * 
	 * <p>This method removes a Collection Dependent on this Data Source.</p>
	 * 
	 * @param runtime a QueryRuntime
	 * @param collection collection to be deleted
	 */
	public void deleteCollection( QueryRuntime runtime, Collection collection )
		throws CollectionDeleteException,CollectionCreationFeatureNotSupportedException 
	{
		synchronized ( m_lock )
		{
			try
			{
				InternalEntryId newId = new InternalEntryId();
				newId.setCollectionId( collection.getCollectionId() );
				
				// cannot drop from read only data source
				if ( m_dataSource.getDataSourceDescriptor().isReadOnly() && ! m_allowCollectionCreation )
				{
					// Checked before the reload, against the in-memory descriptor.
					throw new DropReadOnlyCollectionException( 
							collection.getName().toString(), getName().toString() );
				}
				
				reload();
				
				// The delegate deletion and the map removal happen before the descriptor check
				// below. When the descriptor does not list the collection,
				// CollectionUnknownToDataSourceException is thrown after the collection is already
				// gone from the delegate and from the map, and nothing is saved.
				m_dataSource.deleteCollection( runtime, collection );
				// remove collection data source from cache
				m_collectionDataSources.remove( collection.getCollectionId() );
				
				CollectionDocument document = new CollectionDocument();
				document.setUri( newId.toUrl().toString() );
				if ( ! m_dataSource.removeCollection( document ) )
				{
					throw new CollectionUnknownToDataSourceException( 
							collection.getName().toString(), getName().toString() );
				}
				save();
			}
			catch ( NamesException ex )
			{
				throw new CollectionDeleteException( ex.getCode(), ex.getExternalCode(), ex );
			}
			catch( DataSourceFileWriteException dfwe )
			{
				throw new CollectionDeleteException( dfwe.getCode(), dfwe.getExternalCode(), dfwe );
			}
			catch( DataSourceLoadException dle )
			{
				throw new CollectionDeleteException( dle.getCode(), dle.getExternalCode(), dle );
			}
		}
	}


	/**
	 * isDependentCollection - return true if the collection is dependent on this data source
	 * 
	 * @param collectionId
	 * @return
	 * @throws DataSourceException
	 */
	public boolean isDependentCollection( Id collectionId ) throws DataSourceException
	{
		synchronized ( m_lock )
		{
			reload();
			//	Determine if the collection is a dependent collection of this data source
			InternalEntryId entryId = new InternalEntryId( collectionId );
			String theUri = entryId.toUrl().toString();

			DependentCollections dependentCollections = 
				m_dataSource.getDataSourceDescriptor().getDependentCollections();
			
			// no dependent collections recorded yet
			if ( dependentCollections == null )
			{
				return false;
			}

			CollectionDocument[] collections = dependentCollections.getCollection();

			for ( CollectionDocument collection : collections )
			{
				if ( collection.getUri().equals( theUri ) )
				{
					return true;
				}
			}
			return false;
		}
	}

	
	
	/**
	 * getInputSequenceForRead
	 * 
	 * @param runtime a QueryRuntime
	 * @return
	 * @throws TLException
	 */
	public InputSequence getInputSequenceForRead( QueryRuntime runtime )
		throws TLException
	{
		TLSPermission.checkAdminPermission();
		
		Collection collection;
		try
		{
			// get the datasource collection
			collection = 
				CollectionInstanceFactory.getCollection( CollectionId.DATASOURCE_COLLECTION );
		}
		catch ( TLException e )
		{
			throw new DataSourceReadContentsException( e );
		}
		
		// the file stays open on success since the returned sequence reads from it
		boolean inctype = false;
		
		DataSourceFile datasourceFile = null;
		try
		{
			datasourceFile = collection.openFile( runtime, getId() );
			return new DataSourceIdToNameConversionInputSequenceWrapper( datasourceFile.query( runtime ) );
		}
		catch ( DataSourceFileOpenException e )
		{
			// The flag is set before rethrowing, so the finally closes the file only on these two
			// failures.
			inctype = true;
			throw new DataSourceReadContentsException( e );
		}
		catch ( DataSourceFileQueryException e )
		{
			inctype = true;
			throw new DataSourceReadContentsException( e );
		}
		finally
		{
			if ( inctype && datasourceFile != null )
			{
				datasourceFile.close( runtime );
			}
		}
	}
	
	/**
	 * getClassLoader
	 * 
	 * @return ClassLoader
	 */
	public ClassLoader getClassLoader()
	{
		// The class loader of the delegate, which may be the plugin's decorated instance.
		return m_dataSource.getClass().getClassLoader();
	}


	/**
	 * get Internal CollectionDatSource From given collection id
	 * 
	 * @param collectionId Id of collection for which CollectionDatSource is requested
	 * 
	 * @return CollectionDataSource instance initialized from collectionId provided as
	 *         input parameter
	 * 
	 * @throws DataSourceException
	 */
	public CollectionDataSource getCollectionDatSourceFromGivenId( Id collectionId )
		throws DataSourceException
	{
		// Not synchronized on m_lock. The map is checked again because the step above does not add
		// to it directly; if no entry appeared, the id is reported as not found.
		if ( ! m_collectionDataSources.containsKey( collectionId ) )
		{
			createAssociatedCollectionFromGivenCollectionId( collectionId );
		}
		
		if ( ! m_collectionDataSources.containsKey( collectionId ) )
		{
			throw new CollectionDataSourceNotFoundException( collectionId.getId() );
		}
		
		return m_collectionDataSources.get( collectionId );
	}
	
	
	/**
	 * createAssociatedCollectionFromGivenCollectionId
	 * 
	 * @param collectionId
	 * @throws DataSourceException
	 */
	private void createAssociatedCollectionFromGivenCollectionId( Id collectionId )
		throws DataSourceException
	{
		assert ( collectionId != null );
		
		try
		{
			// A descriptor with no dependent collections fails here with a runtime exception,
			// which the catch turns into CollectionDataSourceAssociationException. An id that is
			// not listed returns without error, and the map is left unchanged.
			CollectionDocument[] dependentCollections = m_dataSource.
				getDataSourceDescriptor().getDependentCollections().getCollection();
			
			// find the uri related to the collection
			boolean found = false;
			for ( int i = 0; i < dependentCollections.length && !found; i++ )
			{
				Id id = new InternalEntryId( dependentCollections[i].getUri() ).getCollectionId();
				if ( collectionId.equals( id ) )
				{
					found = true;
					
					// Only the first matching uri is loaded; the loop stops once found is set.
					CollectionInstanceFactory.getCollection( collectionId );
				}
			}
		}
		catch ( Exception e )
		{
			CollectionDataSourceAssociationException cdsae = 
				new CollectionDataSourceAssociationException( e );
			cdsae.setArguments( collectionId.getId() );
			throw cdsae;
		}
	}
	
	
	/**
	 * setup the Features from the Adapter and the RulesDataSource
	 */
	private void setupFeatures( Adapter adapter )
	{
		// setup the default features from the Adapter
		m_dataSourceFeatures = (FeatureSet) adapter.getFeatureSet().clone();

		// overlay the disabled features of the datasource descriptor
		//  on the adapter features.
        m_dataSourceFeatures.mergeDisabledFeatures( 
        		m_dataSource.getDataSourceDescriptor().getDisabledFeatures() );
	}
	
	
	/**
	 * check if datasource is open or not
	 * 
	 * @return true if open otherwise false
	 */
	private boolean isOpen()
	{
		return DescriptorStateConstants.OPEN.equals( m_dataSource.getDataSourceDescriptor().getState() );
	}
	
	
	/**
	 * reload the descriptor contents 
	 * 
	 * @throws DataSourceLoadException
	 */
	private void reload() throws DataSourceLoadException
	{
		// Each mutating method reloads the stored descriptor under m_lock before changing it and
		// saves it afterwards. The change is therefore applied to the stored contents rather than
		// to a stale in-memory copy.
		m_dataSource.getDataSourceDescriptor().reloadDescriptor( ServerRuntime.getInstance() );
	}
	
	
	/**
	 * write the descriptor 
	 * 
	 * @throws DataSourceFileWriteException
	 */
	private void save() throws DataSourceFileWriteException
	{
		m_dataSource.getDataSourceDescriptor().writeDescriptor( ServerRuntime.getInstance() );
	}
	
	
	/**
	 * remove Modules From Scope
	 */
	private void removeModulesFromScope()
	{
		// Only modules are removed here. close relies on this alone, so custom functions
		// registered by open stay registered after close; delete deregisters them separately.
		Iterator xqueryModules = m_dataSource.getXQueryModules();
		
		while( xqueryModules.hasNext() )
		{
			XQueryModule module = (XQueryModule) xqueryModules.next();
			
			XQueryModules.deregister( module );
		}
	}

	
	/**
	 * Open the dataSource once
	 * 
	 * @param forced Wheter or not opening the collection is forced.
	 */
	private void open( boolean forced ) throws DataSourceException
	{
		// check if the user has the permission to make sure that the caller is allowed to open a datasource
		TLSPermission.checkAdminPermission();
		
		synchronized ( m_lock )
		{
			// isOpen reads the in-memory descriptor state. An already open datasource is not
			// reloaded, its delegate is reopened only when forced, and its state is left as is.
			// The descriptor is saved in every case, even when nothing changed, and a failed save
			// becomes DataSourceDescriptorPersistException.
			boolean isOpen = isOpen();

			if ( ! isOpen )
			{
				// reload descriptor
				reload();
			}
			
			if ( ! isOpen || forced )
			{
				// open datasource
				m_dataSource.open();
			}

			if ( ! isOpen )
			{
				// update the data source descriptor to set the
				// datasource state to "Open".
				m_dataSource.getDataSourceDescriptor().setState( DescriptorStateConstants.OPEN );
			}

			try
			{
				save();
			}
			catch ( DataSourceFileWriteException e )
			{
				throw new DataSourceDescriptorPersistException( e );
			}
		}
	}
	
	
	/**
	 * verify A DataSource Permission
	 * 
	 * @param constant The TLSPermission TLSPermissionConstant
	 */
	private void verify( TLSPermissionConstant constant )
	{
		// check the permission for the user on this resource. If not
		// granted throw a Security Exception.
		TLSPermission.checkPermission( new TLSPermission( getGrantList(), constant ) );
	}
	
	
	/**
	 * get descriptor
	 * 
	 * @return DatasourceDescriptorDecorator
	 */
	private DatasourceDescriptorDecorator getDescriptor()
	{
		return m_dataSource.getDataSourceDescriptor();
	}
	

	public boolean supportsReplication()
	{
		return m_dataSource.supportsReplication();
	}

	
	public void initialize( QueryRuntime runtime ) throws TLException
	{
		m_dataSource.initialize( runtime );
	}



	public void restrict( QueryRuntime runtime, String operation, Id associatedId ) throws TLException
	{
		m_dataSource.restrict( runtime, operation, associatedId );
	}

	
	/**
	 * Indicate if this RulesDataSource's wrapped DataSource is a native (adapter impl) (vs User Defined) plugin
	 * @return true if adapter implementation
	 */
	public boolean isNative()
	{
		return m_dataSource.isNative();
	}
	

	/**
	 * Registers a local session for the named datasource on the user session 
	 * if none exists yet, and makes it the current local session.
	 * 
	 * @param name name of the datasource
	 * @throws TLException
	 */
	public static void initializeLocalSession( Name name )
		throws TLException
	{
		Session userSession = RequestStateManager.getUserSession();
		// A local session is created once per name per user session, but it is made current on
		// every call.
		if ( ! userSession.hasLocalSession( name ) )
		{
			userSession.registerLocalSession( Server.getDatasource( (DataSourceId) name.getAssociatedId() )
					.getLocalSessionFactory().createLocalSession( name ) );
		}
		userSession.setCurrentLocalSession( name );
	}
	
	
	
	/**
	 * Verify the association made between a DataSource and a Collection
	 * 
	 * @param runtime
	 * @param collection
	 * @throws TLException
	 */
	public void verifyAssociation( QueryRuntime runtime, Collection collection )
		throws TLException
	{
		CollectionInstanceFactory.associationVerify( runtime, collection.getCollectionId(), 
				getDelegatingDataSource() );
	}

	/**
	 * indicate whether the datasource contains a given collection
	 * 
	 * @param collectionId collection to check
	 * @return true if the collection is associated with the datasource
	 */
	public final boolean contains( CollectionId collectionId )
	{
		// Checks only the in-memory map, without reloading the descriptor.
		return m_collectionDataSources.containsKey( collectionId );
	}
	
	/**
	 * Wrapper to convert ds ids to ds names
	 */
	private static class DataSourceIdToNameConversionInputSequenceWrapper 
		extends InputSequenceWrapper
	{
		DataSourceIdToNameConversionInputSequenceWrapper( InputSequence inputSequence )
		{
			super( inputSequence );
		}

		@Override
		public void storeAll( OutputSequence outputSequence, int nsAware ) throws TLException
		{
			// Ids are converted to names only when the content is written through storeAll.
			super.storeAll( new DataSourceIdToNameConversionOutputSequence( outputSequence), nsAware );
		}
	}
}
