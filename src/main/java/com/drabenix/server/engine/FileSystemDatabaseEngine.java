/*
 * Runs the database engine over plain files as one eagerly created instance reached through
 * getInstance. Several start-up hooks are empty; preInitialize only constructs the fail-safe
 * object, and initRecurringEvents hands the license manager and index writer to the scheduler.
 * checkLicense and checkRemainingLicenseTime both read the remaining license time: the first logs
 * and keeps going, the second throws once the server is ready. reinitServerOnLicenseRefresh either
 * starts plugins at once or registers the plugin manager to wait for license events. Most factory
 * methods build a new file-system object on each call; the context factory and full-text indexing
 * are shared.
 */
package com.drabenix.server.engine;

import com.drabenix.bootstrap.Bootstrap;
import com.drabenix.error.TLException;
import com.drabenix.error.server.LicenseExpiredException;
import com.drabenix.error.server.LicenseNotActivateException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionCreateNotAllowedException;
import com.drabenix.error.tlx.CollectionResourceConstraintException;
import com.drabenix.error.tlx.GeneralCollectionCreateException;
import com.drabenix.server.NameIdResolver;
import com.drabenix.server.Server;
import com.drabenix.server.URLRouter;
import com.drabenix.server.adapter.BootstrapAdapter;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datasources.file.FileSystemDescriptor;
import com.drabenix.server.datasources.file.FileSystemQueriable;
import com.drabenix.server.datasources.file.FileSystemStreamingQueriable;
import com.drabenix.server.datasources.file.io.FileSystemMetaData;
import com.drabenix.server.datasources.file.manage.FileSystemLocalSessionFactory;
import com.drabenix.server.datasources.file.manage.FileSystemTransaction;
import com.drabenix.server.datasources.file.module.GlobalFileSystemFunctions;
import com.drabenix.server.datasources.file.sys.FileSytemDatabaseFailSafe;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.index.fulltext.LuceneIndexWriter;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DataSourceNameInstanceFactory;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.plugin.PluginLicenseDefinition;
import com.drabenix.server.plugin.PluginManager;
import com.drabenix.server.query.resultsets.CollectionNameResultSet;
import com.drabenix.server.query.storedprocedures.GetAllUserCollectionNames;
import com.drabenix.server.session.LocalSessionFactory;
import com.drabenix.server.session.NormalUserSessionState;
import com.drabenix.server.session.SessionState;
import com.drabenix.server.transaction.TIGTransaction;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.util.scheduler.Scheduler;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.module.XQueryModules;
import com.tigr.util.servlet.cluster.BroadcastManager;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public class FileSystemDatabaseEngine implements DatabaseEngine {


	/**
	 * Built once per engine; since the engine is a single instance, every caller of
	 * getContextFactory shares this factory.
	 */
	private EngineContextFactory m_engineContextFactory = new FileSystemEngineContextFactory();

	/**
	 * Protected, so code outside the package and its subclasses gets the engine through
	 * getInstance.
	 */
	protected FileSystemDatabaseEngine() {
		super();
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#preInitialize()
	 */
	@Override
	public void preInitialize() throws Exception {
		// The object is not kept, so any effect must come from its constructor alone.
		new FileSytemDatabaseFailSafe();	
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#initRequireNativeAdapterLoad()
	 */
	@Override
	public void initRequireNativeAdapterLoad() throws Exception{
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#initRequireXQueryEngine()
	 */
	@Override
	public void initRequireXQueryEngine() throws Exception {
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#getBroadcastManager()
	 */
	@Override
	public BroadcastManager getBroadcastManager() {
		// This engine has no broadcast manager; callers get null, which matches isClusteredMode
		// returning false.
		return null;
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#isClusteredMode()
	 */
	@Override
	public boolean isClusteredMode() {
		return false;
	}
	

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#checkLicense(com.drabenix.util.nlog.LogListener)
	 */
	@Override
	public void checkLicense(LogListener eventListener) throws Exception {
		// The remaining time is read once; any negative value means no usable license, and -3 is
		// picked out by the message as a license that was never activated.
		long days = LicenseManager.getInstance().licRemainTime();
		if (days < 0L) {
			if (days == -3L)
				TraceLogMessage.info("License has not activated. Please activate TigerLogic product before using it");
			else 
				TraceLogMessage.info("License is either invalid or expired. Please activate TigerLogic product before using it");
			// Every negative value also prints the console banner, but only in verbose bootstrap
			// mode; nothing is thrown, so start-up goes on.
			displayServerLicenseExpiration();
		} else {
			// With zero or more remaining, the listener is registered with the license manager and
			// the pool factory's limit is set to the license's resource limit.
			LicenseManager.getInstance().licNotify(eventListener);
			PoolFactory.getInstance().setLimit(LicenseManager.getInstance().getResourceLimit());
		}
	}


	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#getLicenseProductKey()
	 */
	@Override
	public String getLicenseProductKey() {
		return LicenseManager.getInstance().getProductKey();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#checkRemainingLicenseTime()
	 */
	@Override
	public void checkRemainingLicenseTime() throws SessionException {
		// Unlike checkLicense, zero also counts as a failure here, and nothing is thrown before
		// the server reports itself ready, so calls made during start-up pass whatever the license
		// state.
		long remainingLicenseTime = LicenseManager.getInstance().licRemainTime();
		if ((Server.getInstance().isServerReady()) && (remainingLicenseTime <= 0L)) {
			SessionException sessException;
			// -3 gives the not-activated exception; every other value of zero or below, for
			// example 0 or -1, gives LicenseExpiredException.
			if (remainingLicenseTime == -3L) {
				sessException = new LicenseNotActivateException();
			} else {
				sessException = new LicenseExpiredException();
			}
			sessException.promote();
			throw sessException;
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#initRequireLicenseRefresh()
	 */
	@Override
	public void initRequireLicenseRefresh() throws Exception {
		
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#reinitServerOnLicenseRefresh()
	 */
	@Override
	public void reinitServerOnLicenseRefresh() throws Exception {
		// With a license that has not expired, plugins are loaded and started before the native
		// adapter is reloaded; an expired license skips all three steps.
		if (!LicenseManager.getInstance().isLicenseExpired()){
			TraceLogMessage.info( "Starting plugin manager...");
		    Server.getPluginManager().loadPlugins();
		    Server.getPluginManager().startup();
		    TraceLogMessage.info( "Plugin manager started.");
		    Server.getInstance().reloadNativeAdapter();
		} else {
			// add the plugin manager as a listener to recieve events covered by this license
			LicenseManager.getInstance().addEventListener(PluginManager.getInstance());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#registerXQueryModules()
	 */
	@Override
	public void registerXQueryModules() {
		// Registers the single shared function-module instance, so repeated calls pass the same
		// object to the registry.
		XQueryModules.register(GlobalFileSystemFunctions.getInstance());
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#initScheduledTasks()
	 */
	@Override
	public void initScheduledTasks()  throws Exception {}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#initRecurringEvents(com.drabenix.util.scheduler.Scheduler)
	 */
	@Override
	public void initRecurringEvents(Scheduler scheduler) throws Exception {
		// Both singletons join the scheduler's recurring work; a null scheduler fails with
		// NullPointerException at the first register call.
		scheduler.register(LicenseManager.getInstance());
		scheduler.register(LuceneIndexWriter.getInstance());
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#postInitialize()
	 */
	@Override
	public void postInitialize() throws Exception {
		
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#getServerName()
	 */
	@Override
	public String getServerName() {
		// Falls back to the literal "<unknown>" when the local host name cannot be resolved, so an
		// unknown host never escapes as an exception.
		String machineName;
		try {
			machineName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			machineName = "<unknown>";
		}
		
		return machineName;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#getQueriable(com.drabenix.xquery.QueryRuntime, com.drabenix.server.entryid.InternalEntryId, boolean)
	 */
	@Override
	public Queriable getQueriable(QueryRuntime runtime, InternalEntryId id, boolean loadFull) throws TLException {
		// Builds a new queriable on each call and passes loadFull through unchanged.
		return new FileSystemQueriable(runtime, id, loadFull);
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseEngine#getUserQueriable(com.drabenix.xquery.QueryRuntime, com.drabenix.server.entryid.InternalEntryId)
	 */
	@Override
	public Queriable getUserQueriable(QueryRuntime runtime, InternalEntryId id) throws TLException {
		// The entry's URL is routed first, the route is then turned into a file path, and the
		// descriptor pairs that path with the entry's collection before the streaming queriable is
		// built with both flags fixed to false.
		URL route = URLRouter.translate(id.toUrl());
		Collection collection = CollectionInstanceFactory
				.getCollection(id.getCollectionId());
		FileSystemDescriptor descriptor = new FileSystemDescriptor(collection,
				URLRouter.getFilePath(route));
		return new FileSystemStreamingQueriable(runtime, descriptor, id, false, false);
	}

	public LocalSessionFactory getLocalSessionFactory() {
		// Each call returns a new session factory; nothing is cached.
		return new FileSystemLocalSessionFactory();
	}

	@Override
	public DatabaseContainer getDatabase(DatabaseId databaseId) {
		// Only wraps the id; the directory is checked or made later through the container.
		return new FileSystemDatabaseContainer(databaseId);
	}

	@Override
	public DataSourceId getDataSourceId(QueryRuntime queryRuntime, InternalEntryId id) throws TLException {
		DataSourceId dataSourceId = null;
		// The data source name comes from the entry's string form; with no associated data source
		// the method returns null instead of throwing.
		String dataSourceName = NameIdResolver.getDataSourceNameFromAssociatedCollectionURI(id.toString());
        if(dataSourceName != null) {
            // The cast relies on the name's associated id being a DataSourceId.
            dataSourceId = (DataSourceId) DataSourceNameInstanceFactory
                    .getInstance().getName(dataSourceName).getAssociatedId();
        }
        return dataSourceId;
	}

	@Override
	public MetaData newMetaData() {
		// Both overloads build file-system metadata; the second passes the flag and version
		// through as given.
		return new FileSystemMetaData();
	}

	@Override
	public MetaData newMetaData(XSBoolean xsBoolean, String version) {
		return new FileSystemMetaData(xsBoolean, version);
	}

	@Override
	public InputStream getBootstrapAdapterConfig() {
        // Read from the classpath relative to BootstrapAdapter; getResourceAsStream returns null
        // if the descriptor is not found, and the caller owns closing the stream.
        return BootstrapAdapter.class.getResourceAsStream("/com/drabenix/server/bootstrap/nativefileadapter-descriptor.xml");
	}

	@Override
	public FullTextIndexing getFullTextIndexing() {
		// Returns the shared instance, whose delete touches nothing and reports success.
		return FileSystemFullTextIndexing.getInstance();
	}
	
	@Override
	public boolean isPluginSupported(String featureName) {
		// The license type is read on every call, so the answer for a feature can change after the
		// license changes.
		return PluginLicenseDefinition.getInstance().isFeatureSupported(LicenseManager.getInstance().getLicenseType(), featureName);
	}

	@Override
	public TIGTransaction newTransaction(boolean internalTx, long timeoutInMs) {
		// Each call makes a new file-system transaction from the first flag.
		return new FileSystemTransaction(internalTx);
	}
	
	@Override
	public EngineContextFactory getContextFactory() {
		return m_engineContextFactory;
	}

	@Override
	public void confirmCollectionCreation(QueryRuntime runtime, Id dbId) throws CollectionCreateException {
		// License type 4 allows new collections only in the admin database; any other id is
		// refused outright.
		if (LicenseManager.getInstance().getLicenseType() == 4
				&& !DatabaseId.ADMIN_DATABASE.equals(dbId))
			throw new CollectionCreateNotAllowedException();
		// With license type 2, outside the admin database, all user collection names are listed
		// and creation is refused when more than 10 exist; for example 11 existing names throw,
		// while 10 pass.
		if (LicenseManager.getInstance().getLicenseType() == 2
				&& !DatabaseId.ADMIN_DATABASE.equals(dbId)) {
			GetAllUserCollectionNames getAllStoredProc = new GetAllUserCollectionNames();
			CollectionNameResultSet results = new CollectionNameResultSet();
			try {
				getAllStoredProc.execute(runtime, results);
				if (results.getResults().size() > 10)
					throw new CollectionResourceConstraintException();
			} catch (TLException e) {
				// Errors raised while listing are rethrown, wrapped as a general
				// collection-creation error.
				throw new GeneralCollectionCreateException(e);
			}
		}
	}
	
	@Override
	public SessionState newNormalUserState(String username, String password, boolean checkRole) throws UserException {
		// The session state is built from the user name and password.
		return new NormalUserSessionState(username, password);
	}

	/**
	 * Created when the class loads; every getInstance call returns this one object.
	 */
	private static final FileSystemDatabaseEngine INSTANCE = new FileSystemDatabaseEngine();
	
	public static FileSystemDatabaseEngine getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Prints only when bootstrap runs verbose; otherwise the problem shows only through the trace
	 * message logged in checkLicense.
	 */
	private static void displayServerLicenseExpiration() {
		if (Bootstrap.isVerbose()) {
			System.out.println("\n##########################################################################\n" + 
					"### Your TigerLogic license is either invalid or expired. \n" + 
					"### \tPlease activate TigerLogic product before using it.\n" + 
					"##########################################################################\n");
		}
	}
}
