/*
 * Declares what a data source must provide for a single collection: lifecycle calls (clear, close,
 * delete), document access through openFile and query, existence checks and counts, an XAResource
 * for distributed transactions, statistics, copying, and callbacks fired when the collection, its
 * triggers, a node definition, a restore or a replication changes it. It also inherits the
 * DynamicAllocationModel and Exportable contracts. Most operations take the caller's QueryRuntime
 * and report failure through a checked exception specific to that operation.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.ClearDocumentsException;
import com.drabenix.error.server.CollectionDataSourceCloseException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DataSourceFileOpenException;
import com.drabenix.error.server.ListChildrenException;
import com.drabenix.error.server.QueryFailedException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionPrefixHandler;
import com.drabenix.server.collections.ReloadUpdateCollectionHandler;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.datasources.event.CollectionEventListener;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.lock.Lockable;
import com.drabenix.server.module.metadataexport.Exportable;
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.nodedefinitions.dna.DynamicAllocationModel;
import com.drabenix.server.replication.Replicable;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.filter.FilterSelector;

import java.net.URI;

import javax.transaction.xa.XAResource;

public interface CollectionDataSource extends DynamicAllocationModel, Exportable {

	void clear(QueryRuntime queryRuntime) throws ClearDocumentsException;

	void close() throws CollectionDataSourceCloseException;

	void delete(QueryRuntime queryRuntime) throws CollectionDeleteException;

	Id[] getChildren() throws ListChildrenException;

	CustomFunctionFactory[] getCustomFunctions() throws CollectionException;

	NodeDefinitionList getNodeDefinitionList();
	
	void rebuildNodeDefinitionList(QueryRuntime queryRt) throws TLException;

	boolean isOpen(QueryRuntime queryRuntime) throws CollectionException;

	DataSourceFile openFile(QueryRuntime queryRuntime, Id id)
			throws DataSourceFileOpenException;

	/**
	 * Overload of openFile that also passes publisher and reusable flags in a
	 * CollectionDataSourceParameters;
	 * CollectionDataSourceParameters.DEFAULT_COLLECTION_DATASOURCE_PARAMS is a shared ready-made
	 * instance of that type.
	 */
	DataSourceFile openFile(QueryRuntime queryRuntime, Id id,
							CollectionDataSourceParameters collectionDataSourceParameters)
			throws DataSourceFileOpenException;

	/**
	 * Takes an internal entry id and a FilterSelector and returns a Queriable; failure is reported
	 * as QueryFailedException.
	 */
	Queriable query(QueryRuntime queryRuntime, InternalEntryId id,
					FilterSelector filterSelector) throws QueryFailedException;

	boolean documentExists(QueryRuntime queryRuntime, Id id)
			throws CollectionException;

	long documentCount(QueryRuntime queryRuntime, boolean orphanOnly)
			throws CollectionException;

	/**
	 * A javax.transaction.xa.XAResource is what a transaction manager enlists for two-phase
	 * commit; failure to obtain it is reported as RetrieveXAResourceFailureException.
	 */
	XAResource getXAResource() throws RetrieveXAResourceFailureException;

	/*
	 * Wrapper methods for DS Statistics
	 */
	Statistics getStatistics();

	/**
	 * Copies srcCol to dstURI under the parent destParentId and returns the resulting Collection;
	 * the boolean flag marks the destination location as privileged.
	 */
	public Collection copyCollection(QueryRuntime queryRuntime,
		Collection srcCol, URI dstURI, boolean bPrevilegedDestLocation, Id destParentId)
			throws TLException;
	/**
	 * Declared void, so the only way to refuse an alteration is to throw; a normal return means
	 * the check passed.
	 */
	public abstract void canAlterCollection() throws TLException;
	/**
	 * Read here and written through the setter below; the interface fixes no unit for the long
	 * value.
	 */
	long getLastBasisUpdateTime();

	public void setLastBasisUpdateTime(long lastBasisUpdateTime);

	public void indexSynchronization(final QueryRuntime queryRuntime,
			                         Collection collection, boolean alter)
                                     throws TLException;

	CollectionPrefixHandler getCollectionPrefixHandler();

	void  onCollectionRestore() throws TLException;

	void  onReplication(Replicable replicable) throws TLException;

	void onAlterTriggers(Triggers newTriggers, String dataSourceName) throws TLException;

	/**
	 * Two overloads: this one receives a class token with an untyped info object, the next
	 * receives the new CollectionStorageData directly.
	 */
	void onAlterCollection(final QueryRuntime queryRuntime, Class<?> clz, Object info) throws TLException;
	
	void onAlterCollection(final QueryRuntime queryRuntime, CollectionStorageData newStorageData)
      throws TLException;

	void onAlterNode(NodeDefinition nd) throws TLException;

	Lockable acquireLockableOnCollectionModification(
			QueryRuntime queryRuntime) throws TLException;

	@SuppressWarnings("restriction")
	void addEventListener(CollectionEventListener collectionEventListener) throws TLException;

	@SuppressWarnings("restriction")
	void removeEventListener(CollectionEventListener collectionEventListener) throws TLException;

	void registerReloadUpdateCollectionHandler(ReloadUpdateCollectionHandler rlUpdCollHdl);

	/** 
	 * check whether discovery for this object type is supported.
	 * @param objectType type to discover
	 * @return true if discovery for this object type is supported.
	 */
	boolean isSupported(Class<?> objectType);

	/**
	 * get DataSource specific information object
	 * supportedObjectType must be checked by isSupported.
	 * @param discoverObjectType supported object type by this Data Source
	 * @return DataSource specific information object
	 */
	public Object discover(Class<?> discoverObjectType);
}
