/*
 * Defines what a storage engine must give the server: start-up and license hooks, recurring tasks,
 * and factories for sessions, queriables, transactions, metadata, database containers and
 * engine-specific helpers. Each hook is a separate method, so an engine can leave any of them
 * empty. Nothing in this interface enforces the order in which the hooks are called.
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.error.server.SessionException;
import com.drabenix.error.server.UserException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.server.dsa.tlx.MetaData;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.session.LocalSessionFactory;
import com.drabenix.server.session.SessionState;
import com.drabenix.server.transaction.TIGTransaction;
import com.drabenix.util.nlog.LogListener;
import com.drabenix.util.scheduler.Scheduler;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.tigr.util.servlet.cluster.BroadcastManager;

import java.io.InputStream;

import javax.transaction.SystemException;

public interface DatabaseEngine {
	public void preInitialize() throws Exception;
	
	public void initRequireNativeAdapterLoad() throws Exception;
	
	public void initRequireXQueryEngine() throws Exception;
	
	public void checkLicense(LogListener listener) throws Exception;
	
	public String getLicenseProductKey();
	
	/**
	 * Reports a license problem by throwing a SessionException rather than by returning a value.
	 */
	public void checkRemainingLicenseTime() throws SessionException;
	
	public void initRequireLicenseRefresh() throws Exception;
	
	public void reinitServerOnLicenseRefresh() throws Exception;
	
	public void initScheduledTasks() throws Exception;
	
	public void initRecurringEvents(Scheduler scheduler) throws Exception;
	
	public void registerXQueryModules();
	
	public void postInitialize() throws Exception;
	
	public String getServerName();
	
	public InputStream getBootstrapAdapterConfig();
	
	public FullTextIndexing getFullTextIndexing();
	
	public SessionState newNormalUserState(String username, String password, boolean paramBoolean) throws UserException;
	
	public Queriable getQueriable(QueryRuntime runtime, InternalEntryId entryId, boolean paramBoolean) throws TLException;
	
	public Queriable getUserQueriable(QueryRuntime runtime, InternalEntryId entryId) throws TLException;
	
	public LocalSessionFactory getLocalSessionFactory();
	
	/**
	 * Both containers shown only record the id, so getting one touches no storage; call exists or
	 * create on it to reach the storage.
	 */
	public DatabaseContainer getDatabase(DatabaseId databaseId);
	
	public DataSourceId getDataSourceId(QueryRuntime runtime, InternalEntryId entryId) throws TLException;
	
	public MetaData newMetaData();
	
	public MetaData newMetaData(XSBoolean paramXSBoolean, String version);
	
	public TIGTransaction newTransaction(boolean readOnly, long timeout) throws SystemException;
	
	public boolean isPluginSupported(String featureName);

	/**
	 * The returned factory reports its engine kind through type(), so callers can tell engines
	 * apart without knowing the class.
	 */
	public EngineContextFactory getContextFactory();
	
	/**
	 * Throws when the engine refuses a new collection under the given id, so callers can check
	 * before they create one.
	 */
	public void confirmCollectionCreation(QueryRuntime runtime, Id collectionId) throws CollectionCreateException;
	
	/**
	 * The file-system engine returns null here and false from isClusteredMode, so callers must be
	 * ready for a null manager.
	 */
	public BroadcastManager getBroadcastManager();
	
	public boolean isClusteredMode();
}
