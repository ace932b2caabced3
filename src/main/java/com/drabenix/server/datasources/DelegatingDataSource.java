/*
 * Forwards every DataSource call unchanged to one wrapped data source, so a subclass can override
 * only the calls it needs to change. Unlike the collection-level wrapper, this class is concrete
 * and its constructors set the delegate through target, which is public and final, so no subclass
 * can intercept the assignment. No method checks for a null delegate: after the no-argument
 * constructor every forwarding call throws NullPointerException until target supplies one. The
 * wrapper holds no state beyond the delegate, so lifecycle calls such as open, initialize and
 * close act only on it.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionCreationFeatureNotSupportedException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DataSourceDeleteException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.error.server.DataSourceOpenException;
import com.drabenix.error.tlx.CollectionCreateException;
import com.drabenix.error.tlx.CollectionDeleteException;
import com.drabenix.error.xa.RetrieveXAResourceFailureException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.customfunction.CustomFunctionFactory;
import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.DataSourceInstanceData;
import com.drabenix.server.dataobjects.Triggers;
import com.drabenix.server.names.Id;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.session.LocalSessionFactory;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryModule;

import java.util.Iterator;

import javax.transaction.xa.XAResource;

/**
 * <p>
 * Delegating wrapper for {@link com.drabenix.server.datasources.DataSource}. Can be used when a particular
 * DSA wants to selectively override some of the methods 
 * 
 */
public class DelegatingDataSource implements DataSource
{
	/**
	 * The one delegate for every forwarding method; null until target is called, and replaceable
	 * later.
	 */
	private DataSource m_dataSource;
	
	/** DelegatingDataSource ctor */

	protected DelegatingDataSource()
	{
		// Leaves the delegate null; target must be called before any other method.
		this(null);
	}
	
	
	protected DelegatingDataSource(DataSource dataSource)
	{
		// Goes through target rather than assigning the field; since target is final the effect is
		// the same, and subclass code cannot hook it.
		target(dataSource);
	}


	// interface methods
	
	public CollectionDataSource associateDatasourceToCollection(QueryRuntime queryRuntime, Collection collection, boolean create) throws TLException{
		// The collection data source comes back from the delegate as is, and the create flag is
		// passed through unchanged; this wrapper does not wrap the result.
		return m_dataSource.associateDatasourceToCollection(
				queryRuntime, collection, create);
	}
	
	/**
	 * @see com.drabenix.server.datasources.DataSource#alterAssociatedCollection(com.drabenix.xquery.QueryRuntime, com.drabenix.util.CharArrayReference, 
	 *   	com.drabenix.server.collections.Collection, com.drabenix.server.dataobjects.CollectionStorageData)
	 */
	public void alterAssociatedCollection(QueryRuntime queryContext, CharArrayReference dbName, 
				Collection collection, CollectionStorageData alterTo) throws TLException 
	{
		m_dataSource.alterAssociatedCollection(queryContext, dbName, 
				collection, alterTo);
	}
	
	
	
	/**
	 * @see com.drabenix.server.datasources.DataSource#close(boolean)
	 */
	public void close(boolean createSystemCollections) throws DataSourceException
	{
		// The createSystemCollections flag is only passed on; its effect belongs to the delegate.
		m_dataSource.close(createSystemCollections);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSource#delete(com.drabenix.xquery.QueryRuntime)
	 */
	public void delete(QueryRuntime queryRuntime) throws DataSourceDeleteException
	{
		m_dataSource.delete(queryRuntime);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSource#getCustomFunctions()
	 */
	public CustomFunctionFactory[] getCustomFunctions() throws DataSourceException
	{
		return m_dataSource.getCustomFunctions();
	}

	/**
	 * @see com.drabenix.server.datasources.DataSource#getXQueryModules()
	 */
	public Iterator<XQueryModule> getXQueryModules() 
	{
		return m_dataSource.getXQueryModules();
	}
	
	/**
	 * @see com.drabenix.server.datasources.DataSource#getDataSourceDescriptor()
	 */
	public DatasourceDescriptorDecorator getDataSourceDescriptor()
	{
		return m_dataSource.getDataSourceDescriptor();
	}

	/**
	 * @see com.drabenix.server.datasources.DataSource#getLocalSessionFactory()
	 */
	public LocalSessionFactory getLocalSessionFactory()
	{
		return m_dataSource.getLocalSessionFactory();
	}

	/**
	 * @see com.drabenix.server.datasources.DataSource#open()
	 */
	public void open() throws DataSourceOpenException
	{
		// Opens only the delegate; the wrapper has no open state of its own to track.
		m_dataSource.open();
	}
	
	/**
	 * @see com.drabenix.server.datasources.DataSource#createCollection(com.drabenix.xquery.QueryRuntime, com.drabenix.server.collections.Collection)
	 */
	public void createCollection(QueryRuntime queryRuntime, Collection collection) throws CollectionCreateException, CollectionCreationFeatureNotSupportedException
	{
		m_dataSource.createCollection(queryRuntime, collection);
	}

	/**
	 * @see com.drabenix.server.datasources.DataSource#deleteCollection(com.drabenix.xquery.QueryRuntime, com.drabenix.server.collections.Collection)
	 */
	public void deleteCollection(QueryRuntime queryRuntime, Collection collection) throws CollectionDeleteException, CollectionCreationFeatureNotSupportedException
	{
		m_dataSource.deleteCollection(queryRuntime, collection);
	}
	
	/**
	 * @see com.drabenix.server.datasources.DataSource#setInstanceData(com.drabenix.server.dataobjects.DataSourceInstanceData)
	 */
	public void setInstanceData(DataSourceInstanceData instanceData) throws DataSourceException
	{
		m_dataSource.setInstanceData(instanceData);
	}

	
	/**
	 * @see com.drabenix.server.datasources.DataSource#getXAResource()
	 */
	public XAResource getXAResource() throws RetrieveXAResourceFailureException
	{
		return m_dataSource.getXAResource();
	}
	
	/**
	 * @see com.drabenix.server.datasources.DataSource#getDataSourceServices()
	 */
	public DataSourceServices getDataSourceServices() 
	{
		return m_dataSource.getDataSourceServices();
	}
	
	 public CollectionDataSource getCollectionDataSourceOnDeletingCollection(Id id) {
		// The id goes to the delegate unchanged and its result is returned as the delegate gives
		// it.
		return m_dataSource.getCollectionDataSourceOnDeletingCollection(id);	 
	 }
		
	   /** 
	    * Returns if the passed in permission is relevant for the implementing 
	    * datasource. This is a reverse check. So the permission is relevant
	    * for itself when true is returned.
	    */
	   public boolean isRelevant(TLSPermissionConstant permission) {
		   return m_dataSource.isRelevant(permission);
	   }				
	   
	   public boolean supportsReplication() {
			return m_dataSource.supportsReplication();
	   }
	   
		/**
	     * initialize is called (once) after the datasource has been registered
	     */
	    public void initialize(QueryRuntime queryContext) throws TLException {
	    	// The wrapper does not enforce the once-only rule stated above, so a repeated call
	    	// reaches the delegate again.
	    	m_dataSource.initialize(queryContext);
	    }	
	    
	    public void restrict(QueryRuntime queryContext, String storageTypeName, Id ownerId) throws TLException {
	    	// storageTypeName and ownerId go to the delegate unchanged.
	    	m_dataSource.restrict(
					queryContext, storageTypeName, ownerId);
	    }	    

	    public CollectionStorageData getDefaultStorageData() throws TLException {
	    	return m_dataSource.getDefaultStorageData();
	    }
	    
	    public boolean isNative() {
	    	return m_dataSource.isNative();
	    }
	    
	    
	    public boolean removeCollection(CollectionDocument tlCollection) {
	    	// The boolean reports the delegate's outcome; nothing is removed by the wrapper
	    	// itself.
	    	return m_dataSource.removeCollection(tlCollection);
	    }
	    
	    public void onAlterDataSource(QueryRuntime queryContext, 
	    		DataSourceInstanceData instanceData) 
	     throws DataSourceException {
	    	m_dataSource.onAlterDataSource(queryContext, instanceData);
	    }
	   
		public void onAlterTriggers(Triggers someTriggers, String oldUri,
									String newUri) 
			throws TLException 
		{	
			// Both URIs reach the delegate unchanged and in the same order.
			m_dataSource.onAlterTriggers(someTriggers, oldUri, newUri);
		}
	
	   /** 
	     * This method validates the cds for the dsa
	     */
	    public void validateCollectionStorageData(CollectionStorageData cds) 
	    	   			throws CollectionException {
	    	// Validation failures surface as the delegate's CollectionException; the wrapper adds
	    	// no checks.
	    	m_dataSource.validateCollectionStorageData(cds);
	    }
	    
	    /** 
	     * This method validates the instance data. If the data source wants
	     * to alter some values in the instance data, it can return it. The 
	     * changed data will also be persisted in to the database
	     */
	    public DataSourceInstanceData validateDataSourceConfiguration
	    		(DataSourceInstanceData instanceData) throws DataSourceException {
	      	// Passes the delegate's return value straight back, whether it is the original
	      	// instanceData or an altered one.
	      	return m_dataSource.validateDataSourceConfiguration(instanceData);
	    }



	  /**
	   * Final accessor for the live delegate, null until target has run.
	   */
	  public final DataSource getDataSource()
		{
		return m_dataSource;
		}

	  public final void target(DataSource dataSource)
	{
		// Replaces the delegate for all later calls; no null check, so passing null makes every
		// forwarding method throw NullPointerException.
		m_dataSource = dataSource;
	}

}
