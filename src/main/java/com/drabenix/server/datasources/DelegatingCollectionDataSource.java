/*
 * Forwards each CollectionDataSource call unchanged to one wrapped collection data source held in
 * a single field, so a subclass can override only the calls it needs to change and inherit the
 * rest. The wrapped instance comes from the constructor or later from target, and
 * getCollectionDataSource exposes it. Most forwarding methods dereference it with no check, so it
 * must be set before they run or they throw NullPointerException; only the two onAlterCollection
 * overloads and onAlterTriggers test for null and then do nothing. The wrapper keeps no other
 * state, so results, exceptions and side effects are those of the wrapped instance.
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
import com.drabenix.server.names.Id;
import com.drabenix.server.nodedefinitions.NodeDefinition;
import com.drabenix.server.nodedefinitions.NodeDefinitionList;
import com.drabenix.server.replication.Replicable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.filter.FilterSelector;

import java.net.URI;

import javax.transaction.xa.XAResource;

public abstract class DelegatingCollectionDataSource implements CollectionDataSource
{	
	/**
	 * The single delegate behind every forwarding method; null after the no-argument constructor
	 * until target supplies one, and replaceable at any time through target.
	 */
	private CollectionDataSource m_collectionDataSource;
	
	/** DelegatingCollectionDataSource ctor */

	protected DelegatingCollectionDataSource()
	{
		// Leaves the delegate null, so a subclass using this constructor must call target before
		// any forwarding method other than the three null-checked alteration hooks.
		this(null);
	}
	
	
	protected DelegatingCollectionDataSource(CollectionDataSource collectionDataSource)
	{
		// Stored as given with no null check; a null here has the same effect as the no-argument
		// constructor. The field is written directly, not through target.
		m_collectionDataSource = collectionDataSource;
	}

	// interface methods
	
	/** 
     * Invoked before node allocation is invoked on the datasource. In this
     * method, the datasource can modify the node id. 
     * 
     */
	public void beforeNodeAllocation(QueryRuntime context, NodeDefinition node)
		throws TLException
	{
		// Passes the same node object through, so any change the delegate makes to it is seen by
		// the caller; the wrapper does no work before or after.
		m_collectionDataSource.beforeNodeAllocation(context, node);
	}

	/** 
     * Invoked after node allocation is invoked on the datasource. In this
     * method, the datasource can modify the node id. 
     * 
     */
	public void afterNodeAllocation(QueryRuntime context, NodeDefinition node)
		throws TLException
	{
		m_collectionDataSource.afterNodeAllocation(context, node);
	}
	
	/**
	 * Indicates that a capabiltiy is implicitly supported or not.
	 * @see com.drabenix.server.datasources.CollectionDataSource#isSupported(java.lang.Class)
	 */
	public boolean isSupported(Class<?> capability)
	{
		// Capability answers come only from the delegate; a subclass that adds a capability has to
		// override both isSupported and discover so the two stay consistent.
		return m_collectionDataSource.isSupported(capability);
	}
	
	/**
	 * Discover a capability implicitly supported otherwise return null.
	 * @see com.drabenix.server.datasources.CollectionDataSource#discover(java.lang.Class)
	 */
	public Object discover(Class<?> capability)
	{
		return m_collectionDataSource.discover(capability); 
	}
	
	
	
	/**
	 * Delegates call to DataSource.
	 * @see com.drabenix.server.datasources.CollectionDataSource#clear(com.drabenix.xquery.QueryRuntime)
	 */
	public void clear(QueryRuntime queryRuntime) throws ClearDocumentsException
	{
		m_collectionDataSource.clear(queryRuntime);
	}

	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#close()
	 */
	public void close() throws CollectionDataSourceCloseException
	{
		// Closes only the delegate; the wrapper keeps the reference afterwards, so later calls
		// still reach the closed instance.
		m_collectionDataSource.close();
	}

	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#delete(com.drabenix.xquery.QueryRuntime)
	 */
	public void delete(QueryRuntime queryRuntime) throws CollectionDeleteException
	{
		m_collectionDataSource.delete(queryRuntime);
	}

	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#getChildren()
	 */
	public Id[] getChildren() throws ListChildrenException
	{
		return m_collectionDataSource.getChildren();
	}
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#getNodeDefinitionList()
	 */
	public NodeDefinitionList getNodeDefinitionList()
	{
		return m_collectionDataSource.getNodeDefinitionList();
	}

	/**
	 * Forwarded like the rest; both this and getNodeDefinitionList reach the same delegate, so a
	 * subclass overriding one of them should consider the other.
	 */
	public void rebuildNodeDefinitionList(QueryRuntime queryRuntime) 
			   throws TLException
	{
		m_collectionDataSource.rebuildNodeDefinitionList(queryRuntime);
	}
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#getCollectionPrefixHandler()
	 */
	public CollectionPrefixHandler getCollectionPrefixHandler()
	{
		return m_collectionDataSource.getCollectionPrefixHandler();
	}

	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#isOpen(com.drabenix.xquery.QueryRuntime)
	 */
	public boolean isOpen(QueryRuntime queryRuntime) throws CollectionException
	{
		return m_collectionDataSource.isOpen(queryRuntime);
	}

	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#openFile(com.drabenix.xquery.QueryRuntime, com.drabenix.server.names.Id)
	 */
	public DataSourceFile openFile(QueryRuntime queryRuntime, Id id) throws DataSourceFileOpenException 
	{
		return m_collectionDataSource.openFile(queryRuntime, id);
	}

	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#openFile(com.drabenix.xquery.QueryRuntime, com.drabenix.server.names.Id, com.drabenix.server.datasources.CollectionDataSourceParameters)
	 */
	public DataSourceFile openFile(QueryRuntime queryRuntime, Id id, CollectionDataSourceParameters collectionDataSourceParameters)
		throws DataSourceFileOpenException 
	{
		return m_collectionDataSource.openFile(queryRuntime, id, collectionDataSourceParameters);
	}


	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#query(com.drabenix.xquery.QueryRuntime, com.drabenix.server.entryid.InternalEntryId, 
	 * 		com.drabenix.xquery.tlx.filter.FilterSelector)
	 */
	public Queriable query(QueryRuntime queryRuntime, InternalEntryId id, FilterSelector filterSelector)
		throws QueryFailedException
	{
		return m_collectionDataSource.query(queryRuntime, id, filterSelector);
	}

	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#documentExists(com.drabenix.xquery.QueryRuntime, com.drabenix.server.names.Id)
	 */
	public boolean documentExists(QueryRuntime queryRuntime, Id id) throws CollectionException
	{
		return m_collectionDataSource.documentExists(queryRuntime, id);
	}
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#documentCount(com.drabenix.xquery.QueryRuntime, boolean)
	 */
	public long documentCount(QueryRuntime queryRuntime, boolean force) throws CollectionException
	{
		return m_collectionDataSource.documentCount(queryRuntime, force);
	}

	/**
	 * Transaction enlistment uses the delegate's XA resource directly; the wrapper adds no
	 * resource of its own.
	 */
	public XAResource getXAResource() throws RetrieveXAResourceFailureException
	{
		return m_collectionDataSource.getXAResource();
	}
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#getStatistics()
	 */
	public Statistics getStatistics()
	{
		return m_collectionDataSource.getStatistics();
	}

	/**
	 * The returned collection is whatever the delegate builds; backupTargetURI, withDoc and
	 * targetId are passed on unchanged.
	 */
	public Collection copyCollection(QueryRuntime qc, Collection collection, 
									  URI backupTargetURI, boolean withDoc, Id targetId) 
	       throws TLException
	{
		return m_collectionDataSource.copyCollection(qc, collection, 
				backupTargetURI, withDoc, targetId);
	}
		
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#canAlterCollection()
	 */
	public void canAlterCollection() throws TLException
	{
		m_collectionDataSource.canAlterCollection();
	}
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#getLastBasisUpdateTime()
	 */
	public long getLastBasisUpdateTime()
	{
		return m_collectionDataSource.getLastBasisUpdateTime();
	}
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#setLastBasisUpdateTime(long)
	 */
	public void setLastBasisUpdateTime(long indexUpdateTime)
	{
		m_collectionDataSource.setLastBasisUpdateTime(indexUpdateTime);
	}
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#indexSynchronization(com.drabenix.xquery.QueryRuntime, com.drabenix.server.collections.Collection, 
	 * 		boolean)
	 */
	public void indexSynchronization(QueryRuntime runtime, Collection collection, boolean register)
		throws TLException 
	{
		// Registration and deregistration both go through this one call, chosen by the register
		// flag, and are handled entirely by the delegate.
		m_collectionDataSource.indexSynchronization(runtime, collection, register);
	}
	
	/**
			 * @see com.drabenix.server.datasources.CollectionDataSource#getCustomFunctions()
			 */ 
    public CustomFunctionFactory[] getCustomFunctions() throws CollectionException 
    {
    	return m_collectionDataSource.getCustomFunctions();
    }
    
    /** 
     * Method called when a collection is restored after being deleted 
     */
    public void onCollectionRestore() throws TLException
    {
    	m_collectionDataSource.onCollectionRestore();
    }

    /**
     * Unlike most methods here, this overload, the next one and onAlterTriggers check the delegate
     * for null and skip the notification when none is set, so an alteration before target does not
     * fail.
     */
    public void onAlterCollection(QueryRuntime qc, CollectionStorageData alterTo)
      throws TLException
    {
		if (m_collectionDataSource != null) {
		    	m_collectionDataSource.onAlterCollection(qc, alterTo);
		    }
    }
    
    /**
     * Same null guard as the other overload; capability and alterTo are forwarded as given.
     */
    public void onAlterCollection(QueryRuntime qc, Class<?> capability, Object alterTo)
      throws TLException
    {
	    	if (m_collectionDataSource != null) {
	    	m_collectionDataSource.onAlterCollection(qc, capability, alterTo);
	    }
    }
    
    /**
     * Needs a delegate: unlike the alteration hooks around it, this one has no null guard.
     */
    public void onAlterNode(NodeDefinition nodeDef) throws TLException {
    	m_collectionDataSource.onAlterNode(nodeDef);
    }

	public void onAlterTriggers(Triggers triggers, String newName) 
		throws TLException
	{	
		// Skips the trigger change when no delegate is set; otherwise triggers and newName reach
		// the delegate unchanged.
		if (m_collectionDataSource != null) {
			m_collectionDataSource.onAlterTriggers(triggers, newName);
		}
	}

	/**
	 * All four arguments reach the delegate unchanged; the commands are written into os by the
	 * delegate, not by this class.
	 */
	public void generateXQueryCommands(OutputSequence os, int defaultCollectionEncodingType, 
				 					int xtmMajorVersion, boolean debugMode) 
		  throws TLException
	{
		m_collectionDataSource.generateXQueryCommands(os, 
				defaultCollectionEncodingType, xtmMajorVersion,
				debugMode);
	}

	/**
	 * Final so subclasses cannot replace the accessor; it returns the live reference, which may be
	 * null.
	 */
	public final CollectionDataSource getCollectionDataSource()
	{
		return m_collectionDataSource;
	}

	/**
	 * Public and not final, so a subclass may override it; the constructors assign the field
	 * directly and do not pass through this method.
	 */
	public void target(CollectionDataSource collectionDataSource)
	{
		m_collectionDataSource = collectionDataSource;
	}
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#onReplication
	 */
	public void onReplication(Replicable replicable) throws TLException{
		m_collectionDataSource.onReplication(replicable);
	}
	
	/**
	 * @see com.drabenix.server.datasources.CollectionDataSource#acquireLockableOnCollectionModification
	 */
	public Lockable acquireLockableOnCollectionModification(QueryRuntime runtime) 
			 						throws TLException
	{
		// Returns the delegate's Lockable unchanged; the wrapper takes no lock of its own.
		return m_collectionDataSource.acquireLockableOnCollectionModification(runtime);
	}
	
	/** 
	 * Add an event listener to the underlying datasource. 
	 * 
	 */
	public void addEventListener(CollectionEventListener listener) throws TLException {
		// Listeners are registered on the delegate, not on the wrapper, so after target swaps the
		// delegate, listeners added earlier stay with the old instance.
		m_collectionDataSource.addEventListener(listener);
	}
	
	/** 
	 * Remove an event listener from the underlying datasource. 
	 * 
	 */
	public void removeEventListener(CollectionEventListener listener) throws TLException {
		m_collectionDataSource.removeEventListener(listener);
	}

	/** 
	 * Register a reload update collection handler
	 * 
	 */
	public void registerReloadUpdateCollectionHandler(ReloadUpdateCollectionHandler handler) {

		// As with listeners, the handler lives on the current delegate and does not follow a later
		// target call.
		m_collectionDataSource.registerReloadUpdateCollectionHandler(handler);
	}
}
