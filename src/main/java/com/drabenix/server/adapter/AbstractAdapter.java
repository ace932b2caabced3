/*
 * Base class for server adapters. It reads an adapter descriptor, either from a stored entry by id
 * or from an XML stream, then builds the error handler, feature set, class loader and data source
 * class before calling the subclass's initDataSources. A new data source is created in four steps:
 * the name is checked against the database, a descriptor with default permissions is built, the
 * adapter's factory is instantiated by reflection, and the result is wrapped in a RulesDataSource
 * and registered with DataSourceInstanceFactory. The in-memory descriptor is the shared state:
 * creating a data source, or destroying a loaded one, edits its data-sources list and then
 * rewrites it to the admin database under system mode. Destroying the adapter removes each listed
 * data source while holding a static lock, then asks the server to unload the adapter.
 */
package com.drabenix.server.adapter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AdapterClassNotFoundException;
import com.drabenix.error.server.AdapterDataSourceClassNotFoundException;
import com.drabenix.error.server.AdapterException;
import com.drabenix.error.server.AdapterMarshallDescriptorException;
import com.drabenix.error.server.AdapterUnmarshallDescriptorException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.DataSourceInstantiationException;
import com.drabenix.error.server.DataSourceNameCreationException;
import com.drabenix.error.server.DataSourceNameExistsException;
import com.drabenix.error.server.DataSourceUnmarshalDescriptorException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.InternalIdRetrievalException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.PersistDataSourceAdapterException;
import com.drabenix.server.Server;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.DatabaseImpl;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.DataSourceDocument;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.DataSources;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.dataobjects.DependentCollections;
import com.drabenix.server.dataobjects.DisabledFeatures;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.datasources.CollectionDataSourceParameters;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.datasources.DataSourceFactory;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.datasources.DataSourceInstanceFactory;
import com.drabenix.server.datasources.DataSourceServicesImpl;
import com.drabenix.server.datasources.DatasourceDescriptorDecorator;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.features.FeatureSet;
import com.drabenix.server.features.GroupFeatureSet;
import com.drabenix.server.io.PersistantDocumentHandler;
import com.drabenix.server.io.WriterFilter;
import com.drabenix.server.names.AdapterName;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineDataSourceEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.io.IO;
import com.drabenix.xml.parser.io.AutoDetectionReader;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

/**
 * This class implements most of the functionality for adapters (hence the name).
 */
public abstract class AbstractAdapter implements Adapter
{
	// Object to synchronize on.
	protected static final Object SYNCH_ALL = new Object();
	
	// Constants.
	protected static final String NATIVE_ADAPTER = "Native";
	/**
	 * Name of the collection in the admin database that holds each adapter's descriptor document,
	 * keyed by the descriptor name.
	 */
	protected static final String ADAPTER_COLLECTION_ID = "adapters";
	
	// The adapter id.
	private Id m_adapterId;
		
	/**
	 * Parsed descriptor that drives initialization (class names, features, default permissions)
	 * and lists this adapter's data sources; it is edited in place and persisted by
	 * updateAdapterDescriptorOnDisk, so every data source operation here reads or changes it.
	 */
	protected AdapterDescriptor m_adapterDescriptor;
	
	// Class loader used for the adapter's classes.
	private ClassLoader m_adapterClassLoader;
	
	// Used to specify each adapter's feature set.
	private FeatureSet m_adapterFeatures;
	
	// The data source class.
	private Class<? extends DataSource> m_dataSourceClass;
	
	// For all faults.
	protected AdapterErrorHandler m_errorHandler;
	
	/**
	 * Loads the descriptor from the stored document with this id, keeping the id so getId need not
	 * derive it from the name.
	 */
	public AbstractAdapter(Id id) throws TLException
	{
		m_adapterId = id;
		
		InternalEntryId entryId = new InternalEntryId();
		
		entryId.setDocumentId(id);
		
		initialize(entryId);
	}
	
	/**
	 * Parses the descriptor from XML; the id stays null until getId derives it from the descriptor
	 * name.
	 */
	public AbstractAdapter(InputStream adapterMetaData) throws TLException
	{
		assert adapterMetaData != null : "Error. Null input stream given.";
		
		initialize(adapterMetaData);
	}

	/**
	 * Leaves all state unset; a subclass using it must initialize the descriptor before calling
	 * the other methods, since nearly all of them read m_adapterDescriptor.
	 */
	protected AbstractAdapter()
	{
	}
	
	/**
	 * Returns the handler that initialization records recoverable faults into, such as a data
	 * source class that fails to load; it is null until initialize has run.
	 */
	public AdapterFaultTolerant getFaultTolerant()
	{
		return m_errorHandler;
	}
			
	/**
	 * Adds the new data source to the descriptor's list under the id associated with its name; a
	 * failed id lookup is rethrown as InternalIdRetrievalException. The change stays in memory
	 * until the descriptor is persisted.
	 */
	private void addDataSourceToAdapterDescriptor(RulesDataSource dataSource) throws DataSourceException
	{
		DataSourceDocument docDescriptor = new DataSourceDocument();
		
		try {
			docDescriptor.setName(dataSource.getName().getAssociatedId());
			
			m_adapterDescriptor.getDataSources().addDescriptor(docDescriptor);
		} catch (IdLookupException e) {
			throw new InternalIdRetrievalException(e);
		}
	}
	
	/**
	 * Removes the data source's entry from the in-memory descriptor list, passing a fresh
	 * DataSourceDocument that carries only the data source id.
	 */
	private void removeDataSourceFromAdapterDiscriptor(RulesDataSource dataSource)
	{
		Id dataSourceId = dataSource.getId();
		
		DataSourceDocument docDescriptor = new DataSourceDocument();
		
		docDescriptor.setName(dataSourceId);
		
		m_adapterDescriptor.getDataSources().removeDescriptor(docDescriptor);
	}
	
	/**
	 * Throws DataSourceNameExistsException, with the name as its argument, when the lookup finds a
	 * data source already using the name.
	 */
	private static void checkThatNameDoesNotExist(QueryRuntime runtime, String name) throws DataSourceException
	{
		if(isDataSourceNameDuplicated(runtime, name))
		{
			DataSourceNameExistsException e = new DataSourceNameExistsException();
			e.setArguments(name);
			
			throw e;
		}
	}
		
	/**
	 * Order matters: the name check runs first, so no descriptor is built for a taken name.
	 * Loading with isLoadTime and validation both true instantiates, validates and registers the
	 * data source before it is added to the adapter descriptor, and only then is the descriptor
	 * written back. If loading throws, the adapter descriptor is left unchanged.
	 */
	public RulesDataSource createDataSourceInstance(QueryRuntime runtime, String name,
		InputStream initParams, String description, Id parentCollectionId) throws TLException
	{
		checkThatNameDoesNotExist(runtime, name);
		
		RulesDataSource dataSource = loadDataSourceInstance(
			createDatasourceDescriptor(name, initParams, description, parentCollectionId), true, true);
		
		addDataSourceToAdapterDescriptor(dataSource);

		dataSource.setDescription(description);
		
		// Update changes to disk.
		updateAdapterDescriptorOnDisk();
		
		return dataSource;
	}

	/**
	 * Builds the stored descriptor for a new data source: name, description, instance data parsed
	 * from initParams, and empty disabled-feature and dependent-collection lists. The decorator
	 * ties it to the parent collection and to this adapter's class loader.
	 */
	private DatasourceDescriptorDecorator createDatasourceDescriptor(String name, InputStream initParams,
		String description, Id parentCollectionId) throws TLException
	{
		DatasourceDescriptor datasourceDesc = new DatasourceDescriptor();
		
		datasourceDesc.setName(name);
		datasourceDesc.setDescription(description);
		
		DataSourceInstanceData instanceData = unmarshallDataSourceInstanceData(initParams);
		
		datasourceDesc.setInstanceData(instanceData);
		
		// Disabled features are initially empty.
		datasourceDesc.setDisabledFeatures(new DisabledFeatures());
		
		// Dependent collection list is also initially empty.
		datasourceDesc.setDependentCollections(new DependentCollections());

		// Obtain the default permissions.
		GrantList datasourcePermissions = m_adapterDescriptor.getDataSourceDefaultPermissions();
		
		// A descriptor with no default permissions gives the data source an empty grant list
		// rather than null.
		datasourceDesc.setPermissions((datasourcePermissions != null)? datasourcePermissions: new GrantList());
		
		return new DatasourceDescriptorDecorator(datasourceDesc, parentCollectionId,
			getClassLoader(), false);
	}

	/**
	 * Parses the new configuration and lets the data source validate it; the value it returns,
	 * possibly adjusted, is what gets stored. Unlike creation, this does not rewrite the adapter
	 * descriptor on disk.
	 */
	public void alterDataSource(RulesDataSource dataSource, InputStream initParams,
		String description) throws TLException
	{
		DataSourceInstanceData instanceData = unmarshallDataSourceInstanceData(initParams);
		
		// Validate the data source instance data.
		DataSourceInstanceData updatedInstanceData = dataSource.validateDataSourceConfiguration(instanceData);
		
		// Set it.
		dataSource.setInstanceData(updatedInstanceData);
		
		// Update the description.
		dataSource.setDescription(description);
	}

	/**
	 * Parses XML configuration into the instance-data class named by the descriptor, loading that
	 * class through the adapter's class loader so adapter-specific classes resolve. The class is
	 * loaded even when the stream is null, so an unknown class name fails in that case too. A null
	 * stream otherwise yields null. Castor parse and validation errors become
	 * DataSourceUnmarshalDescriptorException carrying the parser message.
	 */
	private DataSourceInstanceData unmarshallDataSourceInstanceData(InputStream initParams) throws TLException
	{
		try {
			String dataObjectClass = getDataSourceInstanceDataObject();

			// Construct the class.
			Class dataObjectType = getClassLoader().loadClass(dataObjectClass);

			DataSourceInstanceData instanceData = null;
			
			if(initParams != null)
			{				
				// The parser detects the encoding from the XML content.
				InputSource source = new InputSource(initParams);
	
				// Castor maps the XML onto an instance of the loaded class; the cast requires that
				// class to implement DataSourceInstanceData.
				instanceData = (DataSourceInstanceData)Unmarshaller.unmarshal(dataObjectType, source);
			}
			
			return instanceData;
		} catch(ClassNotFoundException e) {
			throw new TLException(e);
		} catch(MarshalException e) {
			DataSourceUnmarshalDescriptorException unmarshalException = new DataSourceUnmarshalDescriptorException();
			
			unmarshalException.setArguments(e.getMessage());
			
			throw unmarshalException;
		} catch(ValidationException e) {
			DataSourceUnmarshalDescriptorException unmarshalException = new DataSourceUnmarshalDescriptorException();
			
			unmarshalException.setArguments(e.getMessage());
			
			throw unmarshalException;
		}
	}
	
	/**
	 * Holds the static lock so that destroying the data sources and unloading the adapter happen
	 * as one step relative to any other code locking SYNCH_ALL.
	 */
	public void destroy(Server server) throws TLException
	{
		assert server != null;
				
		synchronized(SYNCH_ALL)
		{
			// Data sources are destroyed first, while the adapter is still registered with the
			// server.
			destroyAllDataSources();
			
			server.unloadAdapter(getName());
		}
	}
	
	private void destroyAllDataSources()  throws TLException
	{
		DataSources dataSources = m_adapterDescriptor.getDataSources();
		
		// An adapter without a data-sources element has no data sources.
		if(dataSources != null)
		{
			// getDescriptor returns an array, and the loop walks that array while each
			// destroyDataSourceInstance call removes an entry and rewrites the descriptor on disk.
			for(DataSourceDocument descriptor : dataSources.getDescriptor())
			{
				destroyDataSourceInstance(descriptor.getName());
			}
		}
	}

	/**
	 * Looks up the loaded instance by id; the cast means name must be a DataSourceId. When the
	 * server returns no loaded instance, nothing is deleted and the descriptor keeps its entry.
	 */
	public void destroyDataSourceInstance(Id name) throws TLException
	{
		RulesDataSource dataSource = Server.getDatasource((DataSourceId)name);

		// Check for passivated data sources 
		if(dataSource != null)
		{
			// Deletes through the server runtime before the entry is dropped and the descriptor
			// persisted; if delete throws, the descriptor is left unchanged.
			dataSource.delete(ServerRuntime.getInstance());
			
			removeDataSourceFromAdapterDiscriptor(dataSource);
			
			// Update changes to disk.
			updateAdapterDescriptorOnDisk();
		}
	}
	
	protected AdapterDescriptor getAdapterDescriptor()
	{
		return m_adapterDescriptor;
	}

	/**
	 * Synchronized lazy default: when no loader has been set, it falls back to the loader of the
	 * concrete adapter class.
	 */
	public final synchronized ClassLoader getClassLoader()
	{
		if(m_adapterClassLoader == null)
		{
			m_adapterClassLoader = getClass().getClassLoader();
		}
			
		return m_adapterClassLoader;
	}
	
	protected void setClassLoader(ClassLoader classLoader)
	{
		m_adapterClassLoader = classLoader;
	}
	
	/**
	 * Loads the class named by the descriptor's collection data object; a missing class is wrapped
	 * in AdapterClassNotFoundException.
	 */
	public Class<?> getCollectionStorageClass() throws AdapterException {
		try {
			return m_adapterClassLoader.loadClass(
					m_adapterDescriptor.getCollectionDataObject());
		} catch(ClassNotFoundException e) {
			throw new AdapterClassNotFoundException(e);
		}
	}

	public String getDataSourceInstanceDataObject()
	{
		return m_adapterDescriptor.getInstanceDataObject();
	}
	
	/**
	 * Null when the class named in the descriptor failed to load during initialization; that
	 * failure is recorded in the error handler instead.
	 */
	public Class<? extends DataSource> getDataSourceClass()
	{
		return m_dataSourceClass;
	}
	
	protected void setDataSourceClass(Class<? extends DataSource> dataSourceClass)
	{
		m_dataSourceClass = dataSourceClass;
	}
	
	public FeatureSet getFeatureSet()
	{
		return m_adapterFeatures;
	}

	protected void setFeatureSet(FeatureSet featureSet)
	{
		m_adapterFeatures = featureSet;
	}
	
	/**
	 * Derived from the descriptor name on the first call and cached, unless a constructor or setId
	 * supplied the id.
	 */
	public Id getId() throws NameCreationException, IdLookupException
	{
		if(m_adapterId == null)
		{
			m_adapterId = getName().getAssociatedId();
		}
		
		return m_adapterId;
	}

	protected void setId(Id id)
	{
		m_adapterId = id;
	}
	
	/**
	 * Builds a new AdapterName from the descriptor name on every call.
	 */
	public Name getName() throws NameCreationException
	{
		return new AdapterName(m_adapterDescriptor.getName());
	}

	protected void initialize(InputStream inputStream) throws AdapterException, DataSourceException
	{
		m_adapterDescriptor = unmarshallAdapterDescriptor(inputStream);
		
		initialize();
	}

	/**
	 * Order matters: the error handler must exist before initDataSourceClass, which records load
	 * failures into it. initClassLoader replaces any loader set earlier through setClassLoader.
	 * initDataSources runs last, so the subclass sees the features, loader and data source class
	 * already in place.
	 */
	private void initialize() throws DataSourceException, AdapterException
	{
		m_errorHandler = new AdapterErrorHandler(m_adapterDescriptor.getName());
			
		initFeatures();
		
		initClassLoader();
		
		m_dataSourceClass = initDataSourceClass();
		
		initDataSources();
	}
	
	/**
	 * Unmarshals the descriptor from the stored entry, then runs the common initialization.
	 */
	protected void initialize(InternalEntryId entryId) throws AdapterException, DataSourceException
	{
		m_adapterDescriptor = entryId.unmarshall(AdapterDescriptor.class);
		
		initialize();
	}
	
	/**
	 * Subclass hook, called last during initialization, that loads this adapter's data sources.
	 */
	protected abstract void initDataSources() throws AdapterException, DataSourceException;

	/**
	 * On ClassNotFoundException the error is recorded under the class name and null is returned,
	 * so the adapter still finishes initializing.
	 */
	@SuppressWarnings("unchecked")
	private Class<? extends DataSource> initDataSourceClass()
	{
		/**
		 * If the data source could not be loaded for whatever reason this exception
		 * is shove to side after being duly recorded esp. given that data sources
		 * could be passivated. 
		 */
		try {
			return (Class<? extends DataSource>)getClassLoader().loadClass(
					m_adapterDescriptor.getDataSourceDataObject());
		} catch(ClassNotFoundException e) {
			AdapterDataSourceClassNotFoundException dataSourceClassNotFoundException = new
				AdapterDataSourceClassNotFoundException(e);
			m_errorHandler.addError(m_adapterDescriptor.getDataSourceDataObject(),
				dataSourceClassNotFoundException);
		}
		
		return null;
	}
	
	/**
	 * Loads the factory class named in the descriptor, calls its public no-argument constructor,
	 * and lets the factory create the data source with services bound to the same descriptor. A
	 * new factory is made on each call. Any failure, whether from reflection or from create,
	 * becomes DataSourceInstantiationException.
	 */
	private DataSource instantiateDataSource(DatasourceDescriptorDecorator descriptor) throws DataSourceException
	{
		try {
			String dataSourceFactoryName = m_adapterDescriptor.getDataSourceFactory();
			
			Class<?> dataSourceFactoryClass = getClassLoader().loadClass(dataSourceFactoryName);

			// Instantiates a data source factory through reflection
			DataSourceFactory dataSourceFactory =
				(DataSourceFactory)dataSourceFactoryClass.getConstructor().newInstance();
			
			return dataSourceFactory.create(descriptor, new DataSourceServicesImpl(descriptor));
		} catch(Exception e) {
			throw new DataSourceInstantiationException(e);
		}
	}
	
	/**
	 * Registers the instance under its own id, with no separate usage id.
	 */
	public RulesDataSource loadDataSourceInstance(DatasourceDescriptorDecorator descriptor,
		boolean isLoadTime, boolean validateInstanceData) throws DataSourceException
	{
		return loadDataSourceInstance(descriptor, isLoadTime, null, validateInstanceData);
	}
	
	/**
	 * Instantiates, optionally validates, wraps and registers a data source. With validation on,
	 * the instance data returned by the data source replaces the descriptor's copy before
	 * wrapping. The instance is registered under usageId when one is given, else under its own id.
	 * Any TLException along the way is rethrown wrapped in DataSourceNameCreationException.
	 */
	public RulesDataSource loadDataSourceInstance(DatasourceDescriptorDecorator dataSourceDescriptor,
		boolean isLoadTime, Id usageId, boolean validateInstanceData) throws DataSourceException
	{
		assert dataSourceDescriptor != null;
		
		RulesDataSource result;

		// TODO: handle exceptions properly.
		try {			
			// Instantiate the data source.
			DataSource dataSource = instantiateDataSource(dataSourceDescriptor);
			
			DataSourceInstanceData instanceData = dataSourceDescriptor.getInstanceData();
			
			// Validate the data source instance data.
			if(validateInstanceData)
			{
				DataSourceInstanceData updatedInstanceData = dataSource.validateDataSourceConfiguration(instanceData);
				
				dataSourceDescriptor.setInstanceData(updatedInstanceData);
			}
			
			// Instantiates the rules data source 
			result = new RulesDataSource(dataSource,
				this, isLoadTime);
			
			// Register the data source with the runtime
			DataSourceInstanceFactory.addDataSource((usageId == null)? result.getId(): usageId, result);
		} catch(TLException e) {
			// TODO: remove this if exception is propagated properly.
			DataSourceNameCreationException ourException = new DataSourceNameCreationException(e); 
			
			throw ourException;
		}
		
		return result;
	}

	/**
	 * Sets the loader of the concrete adapter class, replacing any loader set before
	 * initialization.
	 */
	private void initClassLoader()
	{
		m_adapterClassLoader = getClass().getClassLoader();
	}
	
	/**
	 * Builds the feature set from the descriptor's feature groups, or from an empty list when the
	 * descriptor has no features element, so the feature set is never null after initialization.
	 */
	private void initFeatures()
	{
		if(m_adapterDescriptor.getFeatures() != null)
		{
			m_adapterFeatures = new GroupFeatureSet(Arrays.asList(m_adapterDescriptor.getFeatures().getGroup()));
		} else {
			m_adapterFeatures = new GroupFeatureSet(new ArrayList());
		}
	}
	
	/**
	 * Runs the stored procedure that looks up data source entries by name and reports a duplicate
	 * when it returns any result.
	 */
	private static boolean isDataSourceNameDuplicated(QueryRuntime runtime, String name)
	{	
		boolean dataSourceIdExists = false;
		
		try {
			DetermineDataSourceEntryIdProcedure procedure = new DetermineDataSourceEntryIdProcedure(name);
			
			DocumentIdStringResultSet resultSet = new DocumentIdStringResultSet();
			
			procedure.execute(runtime, resultSet);
			
			// Data source names are unique within a data base.
			List<Object> dataSourceId = resultSet.getResults();
			
			// If empty, the name not in use.
			dataSourceIdExists = !dataSourceId.isEmpty();
		} catch(Exception e) {
			// A failed lookup counts as the name not being in use.
		}
		
		return dataSourceIdExists;
	}
	
	/**
	 * Linear scan of the descriptor list that compares each entry's id with the given name; a
	 * missing data-sources element counts as an empty list. For example, with entries whose ids
	 * are "a" and "b", asking for "b" returns true on the second pass.
	 */
	public boolean containsDataSource(String targetDataSourceName)
	{
		DataSources dataSources = getAdapterDescriptor().getDataSources();
		DataSourceDocument[] dataSourceDescriptors = (dataSources == null)? new DataSourceDocument[0]: dataSources.getDescriptor();
		
		for(int n = 0; n < dataSourceDescriptors.length; n++)
		{
			if(dataSourceDescriptors[n].getName().getId().equals(targetDataSourceName))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Zero when the descriptor has no data-sources element.
	 */
	public int getAssociatedDataSourceCount()
	{
		DataSources dataSources = getAdapterDescriptor().getDataSources();
		
		return (dataSources == null)? 0: dataSources.getDescriptorCount();
	}

	public RulesDataSource[] listDataSourceInstances()
	{
		// TODO: implement.
		return null;
	}
		
	public void refresh()
	{
		// TODO: fix this ASAP.
	}

	/**
	 * Reads through an encoding-detecting reader. I/O failures pass their message to the
	 * exception's constructor, while Castor parse and validation failures set the message as the
	 * exception's argument.
	 */
	private static AdapterDescriptor unmarshallAdapterDescriptor(InputStream inputStream) throws AdapterException
	{
		try {
			return AdapterDescriptor.unmarshalAdapterDescriptor(new AutoDetectionReader(inputStream));
		} catch (IOException e) {
			throw new AdapterUnmarshallDescriptorException(e.getMessage());
		} catch(MarshalException e) {
			AdapterUnmarshallDescriptorException unmarshalException = new AdapterUnmarshallDescriptorException();
			
			unmarshalException.setArguments(e.getMessage());
			
			throw unmarshalException;
		} catch(ValidationException e) {
			AdapterUnmarshallDescriptorException unmarshalException = new AdapterUnmarshallDescriptorException();
			
			unmarshalException.setArguments(e.getMessage());
			
			throw unmarshalException;
		}
	}
		
	/**
	 * Marshals the in-memory descriptor, with validation, straight into a persistent document
	 * handler for this adapter's stored entry, running in system mode. On failure the handler is
	 * told before it is closed. It is closed in every case, and the failure is logged and rethrown
	 * as PersistDataSourceAdapterException.
	 */
	protected void updateAdapterDescriptorOnDisk() throws DataSourceException
	{
		PersistantDocumentHandler handler = null;

		try {
			RequestStateManager.getUserSession().enterSystemMode();
			
			// Same location as in the write and delete methods: the adapters collection of the
			// admin database, keyed by descriptor name.
			CollectionId adapterRepository = new CollectionId(DatabaseImpl.ADMIN_DATABASE_ID, ADAPTER_COLLECTION_ID);
			
			DocumentId adapterId = new DocumentId(adapterRepository, m_adapterDescriptor.getName());
			
			handler = new PersistantDocumentHandler(ServerRuntime.getInstance(), new InternalEntryId(adapterId), true);

			Marshaller marshaller = new Marshaller((ContentHandler)handler);
			
			marshaller.setMarshalAsDocument(false);
			
			marshaller.setValidation(true);
			
			marshaller.marshal(m_adapterDescriptor);
		} catch(Exception e) {
			try
			{
				if(handler != null)
				{
					// The handler is told of the failure before it is closed in finally: its cause,
					// or the failure itself when it has none.
					handler.notifyOnError(e.getCause() != null ? e.getCause() : e);
				}
			} catch(TLException f) {
				assert false : "Failed to notify on error. Data potentially corrupted.";
				
				// TODO: change it.
				TraceLogMessage.error(f);
			}			
			
			// TODO: remove this.
			TraceLogMessage.error(e);
			
			throw new PersistDataSourceAdapterException(e);
		} finally {
			try
			{
				if(handler != null)
				{
					handler.close();
				}
			} catch(TLException e) {
				assert false : "Failed to close the content handler. Data potentially corrupted.";
				
				// TODO: change it.
				TraceLogMessage.error(e);
			} finally {
				// The nested finally restores user mode even when close throws something other
				// than TLException.
				RequestStateManager.getUserSession().returnToUserMode();
			}
		}
	}
	
	/**
	 * Alternative write path: opens the existing adapters entry, gets an insert output source, and
	 * pipes the marshalled text through a WriterFilter. The filter is started before marshalling,
	 * so its reading side is running while text is written to the pipe. The writer is flushed,
	 * then closed in finally, and user mode is restored.
	 */
	protected void writeAdapterDescriptorToDisk(QueryRuntime runtime) throws TLException
	{
		Writer writer = null;
		
		try {
			RequestStateManager.getUserSession().enterSystemMode();
			
			CollectionId adapterRepository = new CollectionId(DatabaseImpl.ADMIN_DATABASE_ID, ADAPTER_COLLECTION_ID);
			
			// This entry exists currently, but we want to change some of its contents.
			DataSourceFile dataSourceFile = CollectionInstanceFactory.getCollection(adapterRepository).openFile(
				ServerRuntime.getInstance(),
				new DocumentId(adapterRepository, m_adapterDescriptor.getName()),
				new CollectionDataSourceParameters(Server.isPublisher(), false));
			
			DataSourceFileParameters parameters = new DataSourceFileParameters();
			
			parameters.assign(0, false);
			
			WriterFilter writerFilter = new WriterFilter(runtime, dataSourceFile.getOutputSourceForInsert(
				parameters));
			
			// No encoding is given, so the platform default charset is used.
			writer = new OutputStreamWriter(writerFilter.getPipeOutputStream());

			writerFilter.runAsynchronous();
			
			Marshaller marshaller = new Marshaller(writer);
			
			marshaller.setMarshalAsDocument(false);
			
			marshaller.setValidation(true);
			
			marshaller.marshal(m_adapterDescriptor);
			
			writer.flush();
		} catch(IOException e) {
			throw new TLException(e);
		} catch(MarshalException e) {
			AdapterMarshallDescriptorException marshalException = new AdapterMarshallDescriptorException();
			
			marshalException.setArguments(e.getMessage());
			
			throw marshalException;
		} catch(ValidationException e) {
			AdapterMarshallDescriptorException marshalException = new AdapterMarshallDescriptorException();
			
			marshalException.setArguments(e.getMessage());
			
			throw marshalException;
		} finally {
			IO.close(writer);
			
			RequestStateManager.getUserSession().returnToUserMode();
		}
	}
	
	/**
	 * Opens this adapter's entry in system mode and deletes it. Any failure is logged and rethrown
	 * as PersistDataSourceAdapterException, and user mode is restored in all cases.
	 */
	protected void deleteAdapterDescriptorFromDisk() throws DataSourceException
	{
		ServerRuntime runtime = ServerRuntime.getInstance();

		try {
			RequestStateManager.getUserSession().enterSystemMode();
			
			CollectionId adapterRepository = new CollectionId(DatabaseImpl.ADMIN_DATABASE_ID, ADAPTER_COLLECTION_ID);
			
			DataSourceFile dataSourceFile = CollectionInstanceFactory.getCollection(adapterRepository).openFile(runtime,
				new DocumentId(adapterRepository, m_adapterDescriptor.getName()),
				new CollectionDataSourceParameters(Server.isPublisher(), false));
			
			dataSourceFile.delete(runtime);
		} catch(Exception e) {
			// TODO: remove this.
			TraceLogMessage.error(e);
			
			throw new PersistDataSourceAdapterException(e);
		} finally {
			RequestStateManager.getUserSession().returnToUserMode();
		}
	}
}
