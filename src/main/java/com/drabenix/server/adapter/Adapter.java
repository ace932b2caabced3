package com.drabenix.server.adapter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AdapterException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.Server;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.features.FeatureSet;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * Contract for a pluggable adapter that creates, loads and destroys data source instances and
 * persists its own descriptor.
 */
public interface Adapter
{
	/**
	 * Validates the new configuration before applying it and updates the description.
	 */
	public abstract void alterDataSource(RulesDataSource dataSourceName, InputStream initParams,
		String description) throws TLException;

	/**
	 * Retrieves the adapter id.
	 */
	public abstract Id getId() throws NameCreationException, IdLookupException;

	/**
	 * Retrieves a persistent adapter name. This is the adapter name provided by its implementer.
	 */
	public abstract Name getName() throws NameCreationException;

	/**
	 * Retrieve the data source class.
	 */
	public abstract Class<? extends DataSource> getDataSourceClass();

	/**
	 * Destroys an associated data source instance. If this data source does not
	 * exist, nothing happens.
	 * 
	 * @param Id name DataSource instance name.
	 * @throws TLException
	 */
	public abstract void destroyDataSourceInstance(Id name) throws TLException;

	/**
	 * Retrieves all data source instances which have
	 * been loaded by this adapter.
	 */
	public abstract RulesDataSource[] listDataSourceInstances();

	/**
	 * Retrieve the class loader.
	 */
	public abstract ClassLoader getClassLoader();

	/**
	 * Retrieves the class of the transient storage.
	 */
	public abstract Class<?> getCollectionStorageClass() throws AdapterException;

	/**
	 * Unloads an adapter.
	 */
	public abstract void destroy(Server server) throws TLException;

	/**
	 * Refresh the list.
	 * TODO: fix.
	 */
	public abstract void refresh();

	/**
	 * Retrieves the adapter feature set.
	 */
	public abstract FeatureSet getFeatureSet();

	/**
	 * Returns the class name of the instance data object, which is loaded through getClassLoader.
	 */
	public String getDataSourceInstanceDataObject();

	/**
	 * Fails if a data source with the same name already exists. On success the adapter descriptor
	 * is updated and persisted.
	 */
	public RulesDataSource createDataSourceInstance(QueryRuntime runtime,
		String name, InputStream sourceConfiguration, String description, Id parentCollectionId) throws TLException;
	
	public void deployAdapter() throws TLException;
	
	public void unDeployAdapter() throws TLException;

	/**
	 * Gives access to errors recorded while the adapter was loading, such as a data source class
	 * that could not be found.
	 */
	public AdapterFaultTolerant getFaultTolerant();
}
