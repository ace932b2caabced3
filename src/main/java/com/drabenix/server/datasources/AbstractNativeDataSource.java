package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionDataSourceException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DataSourceAssociationException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InvalidContentStorageDataException;
import com.drabenix.error.server.InvalidPathAliasException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.PathAliasInvalidPathException;
import com.drabenix.error.server.SampleUriIsInvalidException;
import com.drabenix.error.server.XmlSampleContentIsInvalidException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.tlx.GeneralCollectionCreateException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.parser.WellFormedException;
import com.drabenix.server.Server;
import com.drabenix.server.admin.AdminURL;
import com.drabenix.server.admin.NoSuchFunctionGroupException;
import com.drabenix.server.backup.BackupRestoreFunctions;
import com.drabenix.server.castor.NativeDataSourceInstanceData;
import com.drabenix.server.castor.NativeStorageData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.customfunction.lock.ListLongLocksCustomFunctionFactory;
import com.drabenix.server.customfunction.lock.ListLongtermLocks;
import com.drabenix.server.customfunction.lock.LockStatus;
import com.drabenix.server.customfunction.lock.LockStatusCustomFunctionFactory;
import com.drabenix.server.customfunction.lock.LongtermLock;
import com.drabenix.server.customfunction.lock.LongtermLockCustomFunctionFactory;
import com.drabenix.server.customfunction.lock.LongtermLockForOwner;
import com.drabenix.server.customfunction.lock.LongtermLockForOwnerCustomFunctionFactory;
import com.drabenix.server.customfunction.lock.LongtermUnlock;
import com.drabenix.server.customfunction.lock.LongtermUnlockCustomFunctionFactory;
import com.drabenix.server.customfunction.tlx.CreateIndexCustomFunctionFactory;
import com.drabenix.server.customfunction.tlx.CreateIndexFromPathCustomFunctionFactory;
import com.drabenix.server.customfunction.tlx.CreateTLIndex;
import com.drabenix.server.customfunction.tlx.CreateTLIndexFromPath;
import com.drabenix.server.customfunction.tlx.CreateTLUntypedIndex;
import com.drabenix.server.customfunction.tlx.CreateUntypedIndexCustomFunctionFactory;
import com.drabenix.server.customfunction.tlx.DropIndexCustomFunctionFactory;
import com.drabenix.server.customfunction.tlx.DropIndexFromPathCustomFunctionFactory;
import com.drabenix.server.customfunction.tlx.DropTLIndex;
import com.drabenix.server.customfunction.tlx.DropTLIndexFromPath;
import com.drabenix.server.customfunction.tlx.ListTLIndex;
import com.drabenix.server.customfunction.tlx.ListTLIndexCustomFunctionFactory;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dataobjects.CollectionDescriptor;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.tlx.CollectionSizeEstimation;
import com.drabenix.server.dataobjects.tlx.MemoryResident;
import com.drabenix.server.dsa.tlx.jni.CollectionQueryOperations;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.FullTextIndexFunctions;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.module.NativeFunctions;
import com.drabenix.server.module.inmemorycache.InMemoryCacheFunctions;
import com.drabenix.server.names.DataSourceName;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.Id;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.server.session.LocalSession;
import com.drabenix.server.session.LocalSessionFactory;
import com.drabenix.server.session.Session;
import com.drabenix.server.xml.SampleXMLDocument;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.system.Primer;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;
import com.drabenix.xquery.io.QueryIOException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.XAResource;

/**
 * An abstract base class for native xml data sources.
 */
public abstract class AbstractNativeDataSource extends AbstractDataSource
{
	protected final LocalSessionFactory m_localSessionFactory ;
	
	/**
	 * Map of Collections -&gt; TLXStatistics.
	 * Manages TLXStatistics of all the open collections.
	 */
	protected final Map<Id, Statistics> m_statisticsMap;
	
	/**
	 * List of XQuery modules supported by this data-source.
	 */
	protected List<XQueryModule> m_listOfXQueryModules;
	
	/**
	 * The name of the data-source.
	 */
	protected String m_name;

	/**
	 * Module URIs are built as MODULE_BASE + data-source name + suffix, e.g. a source named "db1"
	 * gets "xdms:data-sources:db1:native".
	 */
	private static final String MODULE_BASE = "xdms:data-sources:" ;

	/**
	 * Constructs the AbstractNativeDataSource.
	 * @param descriptorDecorator The datasource descriptor and instance data decorator.
	 */
	public AbstractNativeDataSource( final DatasourceDescriptorDecorator descriptorDecorator,
									 final DataSourceServices services )
	{
		super( descriptorDecorator, services );	
		m_name = descriptorDecorator.getName();
		m_localSessionFactory = Server.getInstance().getDatabaseEngine().getLocalSessionFactory();
		m_statisticsMap = new HashMap<Id, Statistics>();
		m_listOfXQueryModules = new ArrayList<XQueryModule>();		
		// Called from the constructor, so an override runs before subclass fields are initialised;
		// m_name and the module list must already be set because the URIs use getName().
		registerModules();		
	}
	
	/**
	 * Registers the supported modules.
	 * Override this to add additional modules.
	 */
	protected void registerModules()	
	{		
		m_listOfXQueryModules.add( new FullTextIndexFunctions(buildFullTextFunctionsURI(), this) );
		m_listOfXQueryModules.add( new BackupRestoreFunctions(buildBackupRestoreFunctionsURI(), this) );
		m_listOfXQueryModules.add( new NativeFunctions(buildNativeFunctionsURI(), this) );
	}
	
	/**
	 * Get the custom functions implemented for this module.
	 * @return Array of CustomFunctionFactory objects.
	 * @exception DataSourceException An exception occurred getting the custom functions.
	 */
	public CustomFunctionFactory[] getCustomFunctions() throws DataSourceException
	{		
		// Built on the first call and reused afterwards.
		if ( m_customFunctions == null )
			initializeCustomFunctions();
		return m_customFunctions;
	}
	
	/** 
	 * Creates the collection data source for a collection that is being deleted.
	 */
	public CollectionDataSource getCollectionDataSourceOnDeletingCollection( QueryRuntime runtime, Id collectionId)
		throws TLException
	{
		// A collection being deleted is always opened with data model version 2, whatever its
		// descriptor says.
		return newCollectionDataSource(runtime, 2, collectionId, getStatistics(collectionId));
	}

	public boolean isNative()
	{
		return true;
	}

	public CollectionDataSource associateDatasourceToCollection(
			QueryRuntime runtime, final Collection collection, final boolean firstLookup)
		throws TLException
	{
		// Memory-resident caching is configured only on the first lookup; the storage data must be
		// NativeStorageData or the cast fails.
		if (firstLookup) 
		{
			CollectionStorageData collectionStorageData = collection.getStorageData();
			final MemoryResident memoryResident = ((NativeStorageData) collectionStorageData).getMemoryResident();

			if(memoryResident != null) 
			{
				// The permission check runs before the cache is configured for the collection.
				InMemoryCacheFunctions.checkForMemoryPermission();
				InMemoryCacheFunctions.setCachingMemory(collection
						.getCollectionId(), memoryResident);
			}
		}
		Id collectionId = null;
		// A collection whose id cannot be looked up still gets a data source; its statistics then
		// come from the null key.
		try {
			collectionId = collection.getCollectionId();
		} catch (IdLookupException e) 
		{
			// collectionId stays null
		}
		
		try {
			return newCollectionDataSource(runtime, getDataModelVersion(collection), collection, getStatistics(collectionId));
		} catch (CollectionDataSourceException e) {
			// Only CollectionDataSourceException is wrapped; other TLExceptions reach the caller
			// unchanged.
			throw new DataSourceAssociationException(e);
		}
	}
	
	public void alterAssociatedCollection(QueryRuntime runtime, CharArrayReference collectionName, 
        Collection collection, CollectionStorageData collectionStorageData) throws TLException
    {
	    // Only memory-resident collections need the memory permission; null storage data passes
	    // without a check.
	    if (collectionStorageData == null || (((NativeStorageData)collectionStorageData).getMemoryResident() == null))
	        return;

	    InMemoryCacheFunctions.checkForMemoryPermission();
    }
	
    public void createCollection(QueryRuntime runtime, Collection collection)
        throws CollectionCreateException
	{			
		try {				
			InternalEntryId ieid = getCollectionId(collection);
			createPhysicalCollectionContainer(	runtime, collection, ieid,
					((NativeStorageData)collection.getCollectionDescriptor().getStorageData()).
						getCollectionSizeEstimation() );
		}
		catch (IdLookupException e) 
		{
			// An id lookup failure is reported as a collection create failure.
			throw new GeneralCollectionCreateException(e);
		}
	}	
	
	public void deleteCollection(QueryRuntime runtime, Collection collection) 
		throws CollectionDeleteException
	{
		Id collectionId = null;
		try
		{
			deletePhysicalCollectionContainer(collection);
		}
		finally
		{
			// The id is read and the statistics removed in finally, so they are dropped even when
			// the physical delete throws.
			try {
				collectionId = collection.getCollectionId();
			} catch (IdLookupException e) {
				// collectionId stays null
			}
			removeStatistics(collectionId);
		}
	}

	/**
	 * @return an iterator of XQueryModule objects.
	 */
	public Iterator<XQueryModule> getXQueryModules()
	{
		return m_listOfXQueryModules.iterator();
	}
	
	/**
	 * @return The local session factory attached to the data-source.
	 */
	public LocalSessionFactory getLocalSessionFactory()
	{
		return m_localSessionFactory;
	}
	
	/**
	 * Validates the collection storage data address
	 * @param collectionStorageData The storage data to validate.
	 * @throws CollectionException Thrown if storage data is invalid.
	 */
	public void validateCollectionStorageData(CollectionStorageData collectionStorageData) throws CollectionException 
	{
		if( collectionStorageData instanceof NativeStorageData)
		{
			final Object[] anyObject = ((NativeStorageData)collectionStorageData).getAnyObject();
			// Native storage data must carry no extra content; the first extra item is named in
			// the error.
			if( anyObject != null && anyObject.length > 0 )
			{
				final InvalidContentStorageDataException exception = new InvalidContentStorageDataException();
				exception.setArguments(anyObject[0].toString());						
				throw exception;			
			}						
		}		
	}	
	
	/**
	 * Validates the datasource configuration data
	 * @param instanceData The instance data to validate.
	 * @return The instance data object which may been created if it is initially null.
	 * @throws DataSourceException Thrown if instance data is invalid.
	 */
	public DataSourceInstanceData validateDataSourceConfiguration(DataSourceInstanceData instanceData) throws DataSourceException
	{		
		if( instanceData != null )
		{			
			final NativeDataSourceInstanceData nativeInstanceData = (NativeDataSourceInstanceData)instanceData;
			PathAlias.verifyValidPathalias( nativeInstanceData.getDatabaseLocation() );
			PathAlias.verifyValidPathalias( nativeInstanceData.getBackupLocation() );
			// Compression is always reset to 0 when it is set.
			if(nativeInstanceData.hasCompression()) nativeInstanceData.setCompression(0);
		}		
		else
		{			
			// With no instance data, defaults pointing at the collections and backup path aliases
			// are created.
			final NativeDataSourceInstanceData nativeInstanceData = this.newNativeDataSourceInstanceData();
			nativeInstanceData.setDatabaseLocation( "admin://path-aliases/collections" );
			nativeInstanceData.setBackupLocation( "admin://path-aliases/backup" );
			instanceData = nativeInstanceData;
		}
		return instanceData;
	}
	
	/**
	 *  Creates a new instance of the <code>NativeDataSourceInstanceData</code>.
	 * @return a new NativeDataSourceInstanceData
	 */
	protected abstract NativeDataSourceInstanceData newNativeDataSourceInstanceData();

	/**
	 * Creates a new physical container that represents a collection that this datasource can read.
	 * @param runtime runtime used
	 * @param collection Collection to put the data.
	 * @param collectionID InternalEntryId of the collection.
	 * @param collectionSizeEstimation Estimate used to get modulo.
	 * @exception CollectionCreateException Thrown when the physical container cannot be created.
	 */
	protected void createPhysicalCollectionContainer(	QueryRuntime runtime,
														Collection collection,
														InternalEntryId collectionID, 														
														CollectionSizeEstimation collectionSizeEstimation )
			throws CollectionCreateException
	{
		// Checked only when assertions are enabled; the id must denote a collection entry.
		assert collectionID != null;
		assert collectionID.representsCollectionEntryId();

		CollectionQueryOperations collectionQueryOps = new TLXCollectionOperations();	
		TLXAccount tlxAccount = null;
		try
		{
			String pathAlias = getPathAliasToCreateCollection();
			tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount( collectionID.getEntryIdOfDatabase() );
			int modulo = getModulo(runtime, collection, collectionSizeEstimation);
			collectionQueryOps.create( tlxAccount, collectionID.getCollectionId().getId(), pathAlias, modulo );
		}
		catch( TLException exception)
		{
			throw new GeneralCollectionCreateException(exception);
		}
		finally
		{
			try
			{
				// Runs even if acquisition failed, in which case null is passed; a release failure
				// is logged, not thrown, so it cannot replace the original exception.
				TLXResourceManager.getInstance().releaseTLXAccount( tlxAccount );
			}
			catch (TLException e) 
			{
				TraceLogMessage.error( e );
			}
		}
	}
	
	/**
	 * Gets the path alias used to create the collection.
	 * @return the path alias.
	 * @exception PathAliasInvalidPathException Thrown when the admin uri is not valid
	 */
	protected String getPathAliasToCreateCollection() throws PathAliasInvalidPathException, CollectionCreateException
	{
		// The database location must be an admin URL; its document name is used as the path alias
		// for the new container.
		String adminUri = getDatabaseLocation();
		if( !AdminURL.isAdminURL(adminUri) )
		{
			InvalidPathAliasException e = new InvalidPathAliasException();
			e.setArguments(adminUri);
			throw e;
		}
		
		try
		{
			AdminURL adminURL = new AdminURL(adminUri);
			return adminURL.getDocumentName();	
		}
		catch( NoSuchFunctionGroupException exception)
		{
			throw new GeneralCollectionCreateException(exception);
		}
	}

	/**
	 * Deletes the given collection.
	 * @param collection Collection to be deleted.
	 * @exception CollectionDeleteException Thrown if collection cannot be deleted.
	 */
	protected static void deletePhysicalCollectionContainer(Collection collection) throws CollectionDeleteException
	{
		assert collection != null;
		CollectionQueryOperations collectionQueryOps = new TLXCollectionOperations();
		TLXAccount tlxAccount = null;
		try {			
			InternalEntryId collectionID = getCollectionId(collection);
			tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount( collectionID.getEntryIdOfDatabase() );
			collectionQueryOps.delete( tlxAccount, collectionID.getCollectionId().getId() );
		}
		catch (TLException e) 
		{
			throw new CollectionDeleteException(e.getCode(), e.getExternalCode(), e);
		}
		finally
		{
			try
			{
				TLXResourceManager.getInstance().releaseTLXAccount( tlxAccount );
			}
			catch (TLException e) 
			{
				TraceLogMessage.error( e );
			}
		}
	}
	
	/**
	 * Gets the internal entry id for this collection.
	 * @param collection Collection.
	 * @return the internal entry id of the given collection.
	 * @exception IdLookupException Thrown if collection does not have a valid id.
	 */
	protected static InternalEntryId getCollectionId(Collection collection) throws IdLookupException
	{
		// Fails with IdLookupException when the collection has no valid id.
		return new InternalEntryId( collection.getCollectionId() );
	}
	
	/**
	 * Returns an XAResource.
	 */
	public XAResource getXAResource() throws RetrieveXAResourceFailureException
	{
		try {
			return getOrRegisterAndGetLocalSession().getResource(true);
		} catch (NameCreationException e) {
			RetrieveXAResourceFailureException exception = new RetrieveXAResourceFailureException(e);
			exception.setArguments("Invalid datasource name ["+ m_name +"].");
			throw exception;
		}
	}
	
	/**
	 * Gets the name of the data-source.
	 * @return The name of the data-source.
	 */
	public final String getName()
	{
		return m_name;
	}
	
	/**
	 * Instantiate a new CollectionDataSource for the given collection id.
	 * @param runtime using runtime context
	 * @param dataModelVersion version that this datamodel accepts.
	 * @param collectionId The collectionId.
	 * @param statistics The statistics object of this collection.
	 * @return A new CollectionDataSource.
	 * @exception TLException Thrown when the collection data source cannot be created.
	 */
	protected abstract CollectionDataSource newCollectionDataSource(
			QueryRuntime runtime, int dataModelVersion, Id collectionId, Statistics statistics)
		throws TLException;
	
	/**
	 * Instantiate a new CollectionDataSource for the given collection.
	 * @param runtime using runtime context
	 * @param dataModelVersion version that this datamodel accepts.
	 * @param collection The Collection running on collection data source.
	 * @param statistics The statistics object of this collection.
	 * @return A new CollectionDataSource.
	 * @exception TLException Thrown when the collection data source cannot be created.
	 */
	protected abstract CollectionDataSource newCollectionDataSource(
			QueryRuntime runtime, int dataModelVersion, Collection collection, Statistics statistics)
		throws TLException;
	
	/**
	 * Gets the datasource type of the datasource.
	 */
	protected abstract String getDataSourceType();

	protected CharArrayReference buildFullTextFunctionsURI()
	{
	    return new UnsyncStringBuffer().append( MODULE_BASE ).append( getName() ).append(":fulltext") ;
	}

	private CharArrayReference buildBackupRestoreFunctionsURI()
	{
		return new UnsyncStringBuffer().append( MODULE_BASE ).append( getName() ).append( ":backup-restore" );
	}
	
	private CharArrayReference buildNativeFunctionsURI()
	{
		return new UnsyncStringBuffer().append( MODULE_BASE ).append( getName() ).append( ":native" );
	}
	
	protected final void register(XQueryModule module)
	{
		m_listOfXQueryModules.add(module);
	}
	
	/**
	 * Gets the data model version
	 */
	public static int getDataModelVersion(Collection collection)
	{
		// Version is 2 unless the descriptor's storage data says exactly "v3"; a missing
		// descriptor or version also gives 2.
		int modelVersion = 2;
		CollectionDescriptor colDesc = collection.getCollectionDescriptor();		
		if( colDesc != null )
		{
			String dataModelVersion = ((NativeStorageData) colDesc.getStorageData()).getVersion();
			if( dataModelVersion != null && dataModelVersion.equals( "v3" ) ) modelVersion = 3;
		}
		return modelVersion;
	}
	
	/**
	 * Returns the local session of this data-source in the current user session,
	 * creating and registering it if needed, and makes it the current local session.
	 */
	protected LocalSession getOrRegisterAndGetLocalSession() throws NameCreationException
	{
		// Creates and registers the local session once per user session; it is made the current
		// local session on every call, including reuse.
		DataSourceName name = 	DataSourceNameInstanceFactory.getInstance().getName(m_name);
		Session session = RequestStateManager.getUserSession();
		LocalSession localSession = session.getLocalSessionById(name);
				
		if(localSession == null)
		{
			localSession = m_localSessionFactory.createLocalSession(name);
			session.registerLocalSession(localSession);
		}
		
		session.setCurrentLocalSession(name);
		return localSession;
	}
	
	/**
	 * Retrieves the statistics of the given collection, creating them if none exist.
	 * @param collectionId Id of the collection.
	 * @return the TLXStatistics object for the given collection id.
	 */
	protected synchronized Statistics getStatistics(Id collectionId)
	{
		// With a null id a fresh Statistics is always returned and stored under the null key,
		// replacing any earlier one.
		Statistics statistics = ((collectionId != null) ? 
				m_statisticsMap.get(collectionId) 
				: null);
		if (statistics == null)
		{
			statistics = new Statistics();
			m_statisticsMap.put(collectionId, statistics);
		}
		return statistics;
	}
	
	/**
	 * Removes the statistics for the given collection.
	 * @param collectionId Id object of collection.
	 */
	protected synchronized void removeStatistics(Id collectionId)
	{
		m_statisticsMap.remove(collectionId);
	}
	
	public String getDatabaseLocation()
	{
		return ((NativeDataSourceInstanceData)m_datasourceDescriptor.getInstanceData()).getDatabaseLocation();
	}
	
	public String getBackupLocation()
	{
		return ((NativeDataSourceInstanceData)m_datasourceDescriptor.getInstanceData()).getBackupLocation();
	}
	
	/**
	 * Gets the Modulo value for given CollectionSizeEstimation.
	 * @param collectionSizeEstimation A CollectionSizeEstimation instance.
	 * @return The Modulo value for the collection.
	 * @exception SampleUriIsInvalidException Input SampleURI Sequence is invalid
	 * @exception XmlSampleContentIsInvalidException Input SampleContent is invalid
	 */
	private static int getModulo(	QueryRuntime runtime,
											Collection collection, 
											CollectionSizeEstimation collectionSizeEstimation  )
		throws TLException 
	{
		// Without a usable estimation the default modulo is used
		if (collectionSizeEstimation == null
					|| collectionSizeEstimation.getEstimatedTotalDocuments() == 0
					|| collectionSizeEstimation.getSampleCount() == 0)
		{
			// Also keeps the divisions below from dividing by a zero sample count.
			int MODULUS_FOR_NO_SAMPLES = 101;
			return MODULUS_FOR_NO_SAMPLES;
		}
	
		// Add nodeDefinitions to the collection for all URIs in the sample
		String[] sampleURIs = collectionSizeEstimation.getSample();
		UnsyncStringBuffer uriBuf = new UnsyncStringBuffer();
		for (String sampleUri : sampleURIs) 
		{
			uriBuf.clear();
			// The buffer is cleared and reused for each sample URI.
			Queriable queriable = ServerRuntime.getInstance().getQueriable(uriBuf.append(sampleUri));
			InputSequence isOfSample;
			try {
				isOfSample = queriable.loadDocument(ServerRuntime.getInstance(), LoadOptions.DEFAULT);
			} catch (QueryIOException qioe) 
			{
				SampleUriIsInvalidException suii = new SampleUriIsInvalidException(qioe);
				suii.setArguments(sampleUri);
				throw suii;
			} 
			try {
				isOfSample = InputUtility.setupForRead(isOfSample);
				
				// Sample documents that yield no items add no node definitions.
				if ( isOfSample.next() )
				{
					// Set up a SampleXMLDocument using this InputSequence
					SampleXMLDocument sampleXMLDocument = new SampleXMLDocument(isOfSample);
	
					// Collect node definitions		
					sampleXMLDocument.createCollectionNodeDefinitions(runtime, collection);
				}
			}
			catch (WellFormedException wfe)
			{
				XmlSampleContentIsInvalidException xscii = new XmlSampleContentIsInvalidException(wfe);
				xscii.setArguments(sampleUri);
				throw xscii;
			}
			finally
			{
				// The sample sequence is ended even when reading it fails.
				if ( isOfSample != null ) 
					isOfSample.end();			
			}
		} // end for each sample URI
	
		// calculate a modulo		
		int numberOfTotalDocs = collectionSizeEstimation.getEstimatedTotalDocuments();
        int numberOfSamples = collectionSizeEstimation.getSampleCount();
		int avgDocumentsPerDoc = numberOfTotalDocs / numberOfSamples;		
		int numberOfLevelsPerDocument = collection.getNodeDefinitionList().size();
		// With the default MinRatio of 10: 4096 + 4096 * 10 / 100 = 4096 + 409 = 4505.
		int minimumLevelSize = 4096 + 4096 * getMinResizeRatio() / 100;		
		// Becomes 0 when 2 * levels exceeds the minimum level size, which the guard below maps to
		// 1.
		int avgLevelEntries = minimumLevelSize / (2 * Math.max(1, numberOfLevelsPerDocument));
		// scale the ratio by 3/2 and round up to a prime
		int modulo = Primer.getPrime(avgDocumentsPerDoc / ( (avgLevelEntries==0) ? 1 : avgLevelEntries) * 3 >> 1 );
		// The result is clamped to the range 101 to 65521.
		if( modulo < 101 ) return 101;
		if( modulo > 65521 ) return 65521;
		return modulo;			
	}
	
	private static int getMinResizeRatio() 
	{
		// A missing or non-numeric property makes parseInt throw NumberFormatException, so 10 is
		// used.
		String value = TLXServer.getTLXProperty( "Resize", "MinRatio");
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) 
		{
			return 10;
		}
	}

	/**
	 * Initialize the custom functions for this module.
	 */
	private void initializeCustomFunctions()
	{				
		// Every function factory is bound to the descriptor's name.
		final String dataSourceName = getDataSourceDescriptor().getName();
		
		final CustomFunctionFactory[] customFunctions = new CustomFunctionFactory []
		{
			/* Long-term Lock / Unlock functions */
			new ListLongLocksCustomFunctionFactory  ( new ListLongtermLocks(dataSourceName), dataSourceName ),
			new LongtermLockCustomFunctionFactory   ( new LongtermLock()           , dataSourceName ),	
			new LongtermLockForOwnerCustomFunctionFactory(new LongtermLockForOwner(),dataSourceName),
			new LockStatusCustomFunctionFactory     ( new LockStatus()             , dataSourceName ),
			new LongtermUnlockCustomFunctionFactory ( new LongtermUnlock()         , dataSourceName ),
			
			/* Indexing */
			new CreateIndexCustomFunctionFactory    ( new CreateTLIndex()          , dataSourceName ),
			new CreateIndexFromPathCustomFunctionFactory( new CreateTLIndexFromPath(),dataSourceName ),
			new DropIndexCustomFunctionFactory      ( new DropTLIndex( ServerRuntime.getInstance() ), dataSourceName ),
			new DropIndexFromPathCustomFunctionFactory(new DropTLIndexFromPath(ServerRuntime.getInstance()),dataSourceName ),
			new CreateUntypedIndexCustomFunctionFactory( new CreateTLUntypedIndex(), dataSourceName),
			new ListTLIndexCustomFunctionFactory    ( new ListTLIndex()            , dataSourceName )
			
		} ;
		
		m_customFunctions = customFunctions;
	}	
}
