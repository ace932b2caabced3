package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AdapterException;
import com.drabenix.error.server.AdapterGetException;
import com.drabenix.error.server.AdapterLoadBootstrapException;
import com.drabenix.error.server.AdapterLoadException;
import com.drabenix.error.server.AdapterNotFoundException;
import com.drabenix.error.server.AdapterReferenceFromGivenDatasourceNameNotFoundException;
import com.drabenix.error.server.AdapterReloadException;
import com.drabenix.error.server.AdapterRootDatasourceIdException;
import com.drabenix.error.server.AdapterUnloadException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.MultipleAdaptersReferenceToGivenDatasourceNameException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.ServerStartupException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.server.ValidationException;
import com.drabenix.server.adapter.Adapter;
import com.drabenix.server.adapter.AdapterImpl;
import com.drabenix.server.adapter.AdapterInstanceFactory;
import com.drabenix.server.adapter.BootstrapAdapter;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.concurrency.ServerSynchronizationManager;
import com.drabenix.server.database.concurrent.DatabaseSynchronizationManager;
import com.drabenix.server.datasources.DataSourceInstanceFactory;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.engine.DatabaseEngine;
import com.drabenix.server.engine.EngineContextFactory;
import com.drabenix.server.engine.FileSystemDatabaseEngine;
import com.drabenix.server.engine.NativeDatabaseEngine;
import com.drabenix.server.names.AdapterId;
import com.drabenix.server.names.AdapterName;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceName;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.plugin.PluginManager;
import com.drabenix.server.query.resultsets.AdapterNameResultSet;
import com.drabenix.server.query.storedprocedures.RetrieveAdapterNameFromDataSourceName;
import com.drabenix.server.replication.configuration.ReplicationImpl;
import com.drabenix.server.security.TLSSecurity;
import com.drabenix.server.security.TLSSecurityImpl;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.util.Home;
import com.drabenix.util.config.ConfigurationManager;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.ProcessorFactory;
import com.drabenix.util.scheduler.Scheduler;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.io.OutputSequenceProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.transaction.TransactionManager;

/**
 * The top class for the server.
 */
public final class Server
{
	/** Cached root data source */
	private RulesDataSource m_rootDataSource;

	/**
	 * The thread context class-loader captured when the server was constructed
	 */
	private ClassLoader m_tlClassLoader;

	private FunctionRegistry m_functionRegistry;

	private final TransactionManager m_serverTransactionManager;

	private final ServerSynchronizationManager m_databaseSynchronizationManager;

	private final TLSSecurity m_securityFacade;

	private boolean m_readyToServe = false;

	private boolean m_isShuttingDown = false;

	private final Processor m_processor;

	private static PluginManager PLUGIN_MANAGER;

	// Collection data model on the creation
    private static String m_dataModelOnCreatingCollection;

    private static boolean  m_useDirectBuffer;

	/* engine for database operations */

	private DatabaseEngine m_databaseEngine;

	private static final String BOOTSTRAP_ADAPTER_ID = "Native";

	private static final String ROOT_DATASOURCE_ID = "root";

	private static final String SERVER_PROCESSOR_NAME = "server-thread-processor";

    /**
     * True only when the JVM system property of that name is set to "true", ignoring case. An
     * unset property or any other value gives false.
     */
    public static boolean isFeatureSupport(String key) {
        return Boolean.getBoolean(key);
    }
    
	public static String getDataModelOnCollectionCreation() {
		return m_dataModelOnCreatingCollection;
	}
	
    public static boolean useDirectBuffer() {
        return m_useDirectBuffer;
    }
    
	/**
	 * Any failure while reading the configuration is treated as not embedded.
	 */
	public static boolean isInEmbeddedMode() {
		try {
			return ConfigurationManager.embeddedMode();
		} catch (Exception e) {
			// NOTE: Do NOTHING
			return false;
		}
	}

	public static PluginManager getPluginManager() {
		return PLUGIN_MANAGER;
	}

	private static final Server SERVER;

	public static final int LIMIT_COLLECTIONS_IN_EXPRESS_LICENSE = 10;

	public static final int LIMIT_DOCS_PER_COLLECTION_IN_EXPRESS_LICENSE = 1000;

	static {
		// These settings are read before SERVER is built. If the lookup fails, the data model
		// falls back to "v2" and direct buffers stay off.
		String valueByConfiguration = null, useDirectBuffer = null;

		// Read data-model settings from the server configuration
		try {
			valueByConfiguration = (String)Home.getInitialContext().lookup("ServerConfiguration.Globals.DataModel.Version");
			useDirectBuffer = (String)Home.getInitialContext().lookup("ServerConfiguration.Globals.DataModel.DirectBuffer");
		} catch (Throwable th) {
			// NOTE: Do NOTHING
		}
		m_dataModelOnCreatingCollection = (valueByConfiguration != null) ? valueByConfiguration : "v2";
		// Only the text "true", in any case, turns direct buffers on.
		m_useDirectBuffer = (useDirectBuffer != null && "true".equalsIgnoreCase(useDirectBuffer)) ? true : false;
		System.out.println("Data-model set on collection creation [" + m_dataModelOnCreatingCollection + "]");
		System.out.println("Use direct buffer ["+ m_useDirectBuffer + "]");

		try { 
			System.out.println("Server in embedded mode? ["+ ConfigurationManager.embeddedMode() + "]");
		}
		catch (Exception e1) {
			System.out.println("Unable to get embedded mode");
		}

		try { 
			System.out.println("Server using file-system database? ["+ ConfigurationManager.fileSystemDatabaseMode() + "]");
		}
		catch (Throwable e1) {
			System.out.println("Unable to get database type used");
		}

		// The constructor also sets PLUGIN_MANAGER, so getPluginManager returns null until this
		// line has run.
		SERVER = new Server();
		
		DataSourceInstanceFactory.Resolver resolver = 
			new DataSourceInstanceFactory.Resolver() {
			public RulesDataSource resolve(CollectionId collectionId) {
				return Server.getInstance().getRootDataSource();
			}
		};
		// Collections of the admin database always resolve to the root data source. The resolver
		// looks the server up only when it is called, so SERVER just has to exist before the first
		// resolve.
		DataSourceInstanceFactory.register(DatabaseId.ADMIN_DATABASE, resolver);
	}

	/** no instantiation allowed */
	private Server()
	{
		// This is the context class loader of whichever thread triggers class initialization,
		// since the only instance is built in the static block.
		m_tlClassLoader = Thread.currentThread().getContextClassLoader();
		m_serverTransactionManager = TLTransactionManager.getInstance();
		m_databaseSynchronizationManager = DatabaseSynchronizationManager.create();
		m_securityFacade = new TLSSecurityImpl();
		PLUGIN_MANAGER = PluginManager.getInstance();

		// Closed again in shutdown.
		m_processor = ProcessorFactory.getProcessorFactory().createProcessor(
			SERVER_PROCESSOR_NAME,
			new ServerProcessorContext() );
	}

	/**
	 * return singleton server instance
	 * 
	 * @return @see Server
	 */
	public static Server getInstance() { return SERVER; }

	/**
	 * transaction manager interface for this server
	 * @return transaction manager instance
	 */
	public TransactionManager getTransactionManager() 
	{
		return m_serverTransactionManager;
	}

	/**
	 * return classloader that was associated with this server's construction
	 */
	public ClassLoader getClassLoader() { return m_tlClassLoader; }

	/**
	 * get security facade for this server
	 */
	public TLSSecurity getSecurity() { return m_securityFacade; }

	/**
	 * Provides an OutputSequenceProvider that outputs a list of
	 *  locks that are currently held by this server
	 */
	public static OutputSequenceProvider listLocks()
	{
		return new ServerLongtermLockListProvider();
	}

	/**
	 * Load an adapter into memory.
	 * 
	 * @param adapter The Adapter object to load.
	 */
	public void loadAdapter(Adapter adapter) throws AdapterException
	{
		// Adapter loading, unloading, bootstrap loading and listing all serialize on this server's
		// monitor. Any failure from the factory surfaces as AdapterLoadException.
		synchronized(this)
		{
			assert adapter != null;
			try
			{
				AdapterInstanceFactory.getInstance().addAdapter(adapter.getId(), adapter);
			}
			catch (Exception e) {
				throw new AdapterLoadException(e);
			}
		}
	}

	/**
	 * Unloads an adapter.
	 * 
	 * @param adapter The Adapter object to unload.
	 */
	public synchronized void unloadAdapter(Adapter adapter) throws AdapterException 
	{
		try
		{
			unloadAdapter(adapter.getName());
		}
		catch (NameCreationException ex)
		{
			throw new AdapterUnloadException( ex );
		}
	}

	/**
	 * Unloads an adapter.
	 * 
	 * @param adapterName The name of the Adapter to unload.
	 */
	public void unloadAdapter(Name adapterName) throws AdapterException
	{
		synchronized(this)
		{
			assert adapterName != null;
			assert !Name.NO_NAME.equals(adapterName);
			try
			{
				// The name must map to an id. A failed lookup becomes AdapterUnloadException.
				AdapterInstanceFactory.getInstance().removeAdapter(adapterName.getAssociatedId());
			}
			catch (IdLookupException e)
			{
				throw new AdapterUnloadException(e);
			}
		}
	}

	/**
	 * Resolves a data source name to exactly one adapter. No match throws the not-found exception
	 * and more than one match throws the multiple-adapters exception, each carrying the data
	 * source name.
	 */
	public static Adapter getAdapterFromDataSourceName(QueryRuntime runtime, final String associatedDataSourceName)
    throws TLException
    {
        // Find the name of the adapter associated with the data source.
        RetrieveAdapterNameFromDataSourceName stmt =new RetrieveAdapterNameFromDataSourceName(associatedDataSourceName);
        AdapterNameResultSet resultSet = new AdapterNameResultSet();
        stmt.execute(runtime, resultSet);

        if(resultSet.getResults().isEmpty()) {
            AdapterReferenceFromGivenDatasourceNameNotFoundException ex = new AdapterReferenceFromGivenDatasourceNameNotFoundException();
            ex.setArguments(associatedDataSourceName);
            throw ex;
        }
        if( resultSet.getResults().size() > 1) {
			MultipleAdaptersReferenceToGivenDatasourceNameException ex = new MultipleAdaptersReferenceToGivenDatasourceNameException();
			ex.setArguments(associatedDataSourceName);
            throw ex;
        }

        Name adapterName = new AdapterName(resultSet.getResults().get(0).toString());
        return getAdapter(adapterName);
    }

	/**
	 * Returns the Adapter that matches the given name.
	 * 
	 * @param name The name of the Adapter.
	 * @return An Adapter that matches the given name.
	 */
	public static Adapter getAdapter(Name name) throws AdapterException
	{
		assert name != null;
		assert !Name.NO_NAME.equals(name);

		try
		{
			// A name that maps to no id is reported as AdapterNotFoundException with the name.
			// Failures after that come from getAdapter(Id) as AdapterGetException.
			return getAdapter(name.getAssociatedId());
		}
		catch (IdLookupException ex)
		{
			AdapterNotFoundException notFoundException = new AdapterNotFoundException(ex);
			notFoundException.setArguments(name.getName());
			throw notFoundException;
		}
	}

	/**
	 * Returns the Adapter that matches the given identity
	 * 
	 * @param id The identifier for the Adapter.
	 * @return An Adapter that matches the given identity.
	 */
	public static Adapter getAdapter(Id id) throws AdapterException
	{
		assert id != null;
		assert !Id.NO_ID.equals(id);

		try
		{
			// Any exception from the factory, checked or not, is wrapped with the id as its
			// argument.
			return AdapterInstanceFactory.getInstance().getAdapter(id);
		}
		catch (Exception ex)
		{
			AdapterGetException getException = new AdapterGetException(ex);
			getException.setArguments(id.getId());
			throw getException;
		}
	}

	public final void reloadNativeAdapter()
	throws AdapterException
	{
		try
		{
			reloadAdapter(AdapterId.NATIVE_ADAPTER);
		}
		finally
		{
			// The cache is cleared even when the reload fails. The next getRootDataSource call
			// then resolves the root data source again instead of reusing one from the old
			// adapter.
			synchronized(this)
			{
				//invalidate the cache
				m_rootDataSource = null;
			}
		}
	}

	/**
	 * Reloads an adapter.  A new adapter instance is created and loaded.
	 * 
	 * @param id The identity of the adapter.
	 */
	public void reloadAdapter(final Id id) throws AdapterException
	{
		assert id != null;
		assert !Id.NO_ID.equals(id);
		try
		{
			// load adapters again
			Adapter newAdapter = new AdapterImpl(id);
            // A fresh instance is built for the id, and handleError runs against the server
            // runtime before it is registered through loadAdapter.
            QueryRuntime runtime = com.drabenix.server.xquery.ServerRuntime.getInstance();
            newAdapter.getFaultTolerant().handleError( runtime );
			loadAdapter( newAdapter );
		}
		catch (TLException e)
		{
			AdapterReloadException adapterReloadException = new AdapterReloadException(e);
			adapterReloadException.setArguments(id.getId());
			throw adapterReloadException;
		}
	}

	/**
	 * List all the adapters loaded in the server at this time.
	 * 
	 * @return An array of Adapter objects in memory.
	 */
	public Adapter[] listAdapters()
	{
		synchronized(this)
		{
			int i = 0;
			int adapCount = 0;
			Adapter[] result = null;
			List adapterList = new ArrayList();

			try
			{
				// List adapters collection.
				Collection adaptersCollection = CollectionInstanceFactory.getCollection(CollectionId.ADAPTER_COLLECTION);

				assert adaptersCollection != null : "Server::listAdapters(): collection is null.";

				// Get list of all adapters.
				Id [] adapterIds = adaptersCollection.getChildren();
				adapCount = adapterIds.length;

				// Iterate through all and add the adapter to the list.
				for (i = 0; i < adapterIds.length; i++)
				{
    				// Skip all plugin adapters, don't let a user know about any of these in this API.
					if (!PLUGIN_MANAGER.isPluginLoaded(adapterIds[i].getAssociatedName().getName()))
					{
						// An adapter that fails to load is left out instead of failing the whole
						// list.
						try
						{
							adapterList.add(getAdapter(adapterIds[i]));
						}
						catch (Exception e)
						{
							// Skip adapters that fail to load.
						}
    				}
				}

				// Returns null, not an empty array, when no non-plugin adapter was listed.
				if (!adapterList.isEmpty())
				{
					result = new Adapter[adapterList.size()];
					result = (Adapter[])adapterList.toArray(result);
				}
			}
			catch (Exception ex)
			{
				// Failures outside the per-adapter try, such as the collection lookup, the child
				// listing or the plugin check, hand off to the retry, which starts after index i.
				// When no children were read, no retry happens and the result stays null.
				if (adapCount > 0)
				{
					// Retry loading the adapters remaining after the failing one.
					result = retryLoadingAdapters(i,adapCount-1,(Adapter[])adapterList.toArray(new Adapter[adapterList.size()]));
				}
			}

			return result;
		}
	}

	public Processor getProcessor() { return m_processor; }


	/**
	 * Support for listAdapters. Retries the loading of those adapters
	 * that weren't loaded because of an exception.
	 */
	private static Adapter[] retryLoadingAdapters(int i, int adapCount, Adapter[] successfullyLoadedAdapters)
	{
		// Each failed pass recurses with adapCount lowered by one, so the recursion ends. Once
		// adapCount reaches zero the result is null.
		int j = i+1;
		List adapterList = new ArrayList();
		Adapter[] result = null;

		// Copy all successfully loaded adapters into the proposed list of adapters
		// to return.
		int successFullyLoadedAdapterLength = successfullyLoadedAdapters.length;
		for (int k = 0;k<successFullyLoadedAdapterLength;k++)
		{
			adapterList.add(successfullyLoadedAdapters[k]);
		}

		try{
			// List adapters collection.
			Collection adaptersCollection = CollectionInstanceFactory.getCollection(CollectionId.ADAPTER_COLLECTION);

			// Get list of all adapters.
			Id[] adapterIds = adaptersCollection.getChildren();

			// Iterate through all and add the adapter to the list.
			for (;j<adapterIds.length;j++)
			{
				// Skip all plugin adapters, don't let a user know about any of these in this API.
				if (!PLUGIN_MANAGER.isPluginLoaded(adapterIds[j].getAssociatedName().getName()))
				{
					// Unlike listAdapters, a single failing adapter here fails the whole pass and
					// starts another retry.
					adapterList.add(getAdapter(adapterIds[j]));
				}
			}

			result = new Adapter[adapterList.size()];
			result = (Adapter[])adapterList.toArray(result);
		}
		catch (Exception ex)
		{
			if (adapCount > 0)
			{
				result = retryLoadingAdapters(i,adapCount - 1,(Adapter[])adapterList.toArray(new Adapter[adapterList.size()]));
			}
		}

		return result;
	}

	/**
	 * Load the native adapter into memory.
	 * 
	 * @param adapter The Adapter object to load.
	 */
	protected void loadBootstrapAdapter( BootstrapAdapter adapter ) throws AdapterException
	{
		synchronized(this)
		{
			assert adapter != null;
			try
			{
				// The bootstrap adapter is always registered under the fixed id "Native", whatever
				// its own id is, and it is activated only after registration.
				AdapterInstanceFactory.getInstance().addAdapter(new AdapterId(BOOTSTRAP_ADAPTER_ID), adapter);
				adapter.activate();
			}
			catch (Exception e) {
				throw new AdapterLoadBootstrapException(e);
			}
		}
	}


	/**
	 * @return the function registry for the server.
	 */
	public FunctionRegistry getFunctionRegistry()
	{
		return m_functionRegistry;
	}

	/**
	 * the server start-up sequence, using the database engine selected
	 * by the ConfigurationManager.
	 */
	final public void startup(FunctionRegistry functions)
	throws ServerStartupException, ValidationException
	{   
	    // The file-system engine is chosen when the configuration asks for it, and the native
	    // engine otherwise.
	    startup(functions, ConfigurationManager.fileSystemDatabaseMode() ? FileSystemDatabaseEngine.getInstance(): NativeDatabaseEngine.getInstance());
	}


	public void startup(FunctionRegistry functions, DatabaseEngine engine) 
	throws ServerStartupException, ValidationException
	{
		assert functions != null;

		assert engine != null;

		// Registry and engine are set before StartupService runs, so startup code can reach them
		// through this instance.
		m_functionRegistry = functions;

		m_databaseEngine = engine;

		new StartupService().execute( engine );

		// Set only when StartupService returns without throwing. A failed start leaves the server
		// not ready.
		m_readyToServe = true;
	}

	/**
	 * @return database engine for this server
	 */
	final public DatabaseEngine getDatabaseEngine()
	{
		return m_databaseEngine;
	}

	/**
	 * @return the context factory for this server
	 */	
	final public EngineContextFactory getContextFactory()
	{
		// Needs an engine from startup or setDatabaseEngine first. Before that, this throws
		// NullPointerException.
		return m_databaseEngine.getContextFactory();
	}


	/**
	 * Is the server ready to serve documents or another work request.
	 */
	public boolean isServerReady() { return m_readyToServe; }


	public static RulesDataSource getDatasource(String databaseName) throws IdLookupException
	{
		return getDatasource(DataSourceNameInstanceFactory.getInstance().getName(databaseName));
	}


	public static RulesDataSource getDatasource(DataSourceName name) throws IdLookupException
	{
		Id id = name.getAssociatedId();
		// Returns null, without throwing, when the name has no associated id. Any other id is
		// assumed to be a DataSourceId.
		if ( id == Id.NO_ID )
			return null;

		return getDatasource( (DataSourceId) id );
	}


	public static RulesDataSource getDatasource(DataSourceId name)
	{
		return DataSourceInstanceFactory.resolve( name );
	}

	public static RulesDataSource getDatasourceAssociatedWithCollection(QueryRuntime runtime, CollectionId cId)
	{
		return DataSourceInstanceFactory.resolve(runtime, cId);
	}

	public boolean isShuttingDown()
	{
		return m_isShuttingDown;
	}


	/**
	 * do proper shutdown of this server
	 */
	public void shutdown()
	{
		Session session;

		try
		{
			// Without a system session, data sources are closed under whatever session the calling
			// thread already has.
			session = SessionFactory.createSystemSession();
		}
		catch (TLException e)
		{
			session = null;
		}

		// The flags flip before anything is stopped, so callers of isShuttingDown or isServerReady
		// see the shutdown while it runs.
		m_isShuttingDown = true;
		m_readyToServe = false;

		try
		{
			// The scheduler is stopped before the processor. An error in either is only logged, so
			// the later steps still run.
			Scheduler.getInstance().shutdown();
		}
		catch(Exception ex)
		{
			TraceLogMessage.warn("Server.Shutdown(): scheduler shutdown error: " + ex.getMessage(), ex);
		}
		finally
		{
			try
			{
				m_processor.close();
			}
			catch(Exception exInner)
			{
				TraceLogMessage.warn("Server.Shutdown(): server processor shutdown error: " + exInner.getMessage(), exInner);
			}
			finally
			{
				// Allowing logging to flush.
				try{ Thread.sleep(1000); }catch(Exception wakeEx){}
			}
		}

		// Data sources are closed and plugins deregistered while holding the transaction manager's
		// monitor. Deregistration failures, Errors included, are only logged.
		synchronized(m_serverTransactionManager)
		{
			closeDataSourcesOnShutdown(session);
			m_processor.close();
			try {
				PLUGIN_MANAGER.deregister();
			} catch(Throwable th) {
				TraceLogMessage.warn("Server.Shutdown(): PluginManager::deregister() error: " + th.getMessage(), th);
			}
		}
	}


	/**
	 * retrieve synchronization manager for this server
	 * @return entry point for this servers synchronization activities
	 */
	public ServerSynchronizationManager getServerSynchronizationManager()
	{ return m_databaseSynchronizationManager; }


	/**
	 * return true if the server is operating in replication publisher mode 
	 * else false 
	 */
	public static boolean isPublisher() {
		// A replication mode counts only while replication is enabled.
		return ReplicationImpl.getInstance().isInPublisherMode() && ReplicationImpl.getInstance().isReplicationEnabled();
	}

	/**
	 * return true if the server is operating in replication subscriber mode 
	 *        else false
	 */
	public static boolean isSubscriber() {
		return ReplicationImpl.getInstance().isInSubscriberMode()  && ReplicationImpl.getInstance().isReplicationEnabled();
	}

	/**
	 * return true if the server is operating in replication standby mode
	 *        else false
	 */
	public static boolean isStandby() {
		return ReplicationImpl.getInstance().isInStandByMode()  && ReplicationImpl.getInstance().isReplicationEnabled();
	}

	private synchronized RulesDataSource getRootDataSource()
	{
		// This lazy cache is guarded by this monitor. A failed or empty lookup leaves it null, so
		// the next call tries again, and reloadNativeAdapter clears it.
		if(m_rootDataSource == null)
		{
			try
			{
				m_rootDataSource = getDatasource(new DataSourceId(ROOT_DATASOURCE_ID));
			}
			catch (IdCreationException e)
			{
				// The failure is logged as fatal but not thrown, and the method then returns null.
				TraceLogMessage.fatal(new AdapterRootDatasourceIdException(e));
			}
		}
		return m_rootDataSource;
	}

	/**
	 * Support for shutdown. Forces the closing of all datasources in datasources cache.
	 */
	private static void closeDataSourcesOnShutdown( Session session ) 
	{
		Session oldSession = null;

		try
		{
			List cacheObjects;
			List dSourceList;

			// The thread's current session is swapped for the given one while closing and restored
			// in finally.
			if (session != null)
			{
				oldSession = RequestStateManager.getUserSession();
				RequestStateManager.setSession(session);
			}

			cacheObjects = CacheManager.listObjectsByType(CacheType.DATASOURCE_CACHETYPE);
			dSourceList = cacheObjects;

			if(dSourceList != null)
			{
				for (Iterator cCtr = cacheObjects.iterator(); cCtr.hasNext();)
				{
					RulesDataSource dSource = (RulesDataSource) cCtr.next();

					if(dSource != null)
					{
						// Every cached data source is forced closed. The first Throwable ends the
						// loop and is only logged, so shutdown continues.
						dSource.close(true);
					}
				}
			}
		}
		catch (Throwable e)
		{
			TraceLogMessage.warn("Exception raised on closing data source on shutdown.", e);
		}
		finally
		{
			if (session != null)
			{
				try
				{
					// The session passed in is flagged and released here, so the caller must not
					// reuse it.
					session.flagForTermination();
					session.release();
				}
				catch(SessionException se)
				{
					TraceLogMessage.warn("Session termination failed on shutdown.", se);
				}
				finally
				{
					RequestStateManager.setSession(oldSession);
				}
			}
		}
	}

	public void setDatabaseEngine(DatabaseEngine engine) {
		this.m_databaseEngine = engine;
		
	}
}
