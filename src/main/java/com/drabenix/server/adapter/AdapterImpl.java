package com.drabenix.server.adapter;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AdapterException;
import com.drabenix.error.server.AdapterLoadDataSourceException;
import com.drabenix.error.server.AdapterNameAlreadyExistsException;
import com.drabenix.error.server.AdapterUndeploymentException;
import com.drabenix.error.server.UnableToUndeployAdapterException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.database.DatabaseImpl;
import com.drabenix.server.dataobjects.AdapterDescriptor;
import com.drabenix.server.dataobjects.DataSources;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.datasources.DatasourceDescriptorDecorator;
import com.drabenix.server.names.AdapterName;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

import java.io.InputStream;

/**
 * Implementation of methods of the Adapter class.
 * This implementation is responsible of loading and unloading the Datasources pertaining to this adapter. Only
 * DataSource IDs are compared here.
 * <p>
 */
public class AdapterImpl extends AbstractAdapter {

	public AdapterImpl(Id adapterId) throws TLException {
		super(adapterId);
	}
	
	public AdapterImpl(InputStream in) throws TLException {
		super(in);
	}

	/**
	 * Used by cloneAdapter, which sets the fields directly afterwards.
	 */
	protected AdapterImpl() {
		
	}
	
	/**
	 * Called when the Adapter descriptor is registered in the server for the first time
	 * (through the *insert* statement). 
	 *@throws TLException 
	 */
	public void deployAdapter() throws TLException {

		// make sure this adapter name doesnt bind already to anything
		if (new AdapterName(m_adapterDescriptor.getName()).hasAssocatedId()) {
			// The name check runs before anything is written, so a duplicate name fails with
			// nothing stored.
			AdapterNameAlreadyExistsException ane = new AdapterNameAlreadyExistsException();
			ane.setArguments(m_adapterDescriptor.getName());
			throw ane;
		}

		// store the adapter descriptor XML document
		writeAdapterDescriptorToDisk(ServerRuntime.getInstance());
	}

	/**
	 * Called when the Adapter is deleted from Toolbase.
	 * @throws TLException 
	 */
	public void unDeployAdapter() throws TLException {
		
		// Only the adapter "Native" cannot be undeployed.
		if (m_adapterDescriptor.getName().equals("Native")) {
			// Exact, case-sensitive match on the name "Native".
			AdapterUndeploymentException aud = new AdapterUndeploymentException();
			aud.setArguments("Native", "permission denied");
			throw aud;
		}

		// check if this adapter does not have any active Datasources ?
		DataSources dataSources = getAdapterDescriptor().getDataSources();
		// A null DataSources or a zero count allows undeployment. Otherwise it fails, and only the
		// first datasource's name is reported.
		if (dataSources != null && dataSources.getDescriptorCount() != 0) {

			// Undeployment fails as long as this adapter contains datasources
			UnableToUndeployAdapterException uue = new UnableToUndeployAdapterException();
			// The reported value is the user-facing name resolved from the first descriptor's id.
			String sourceDescriptor = dataSources.getDescriptor(0).getName().getAssociatedName().getName();
			uue.setArguments(sourceDescriptor);
			throw uue;
		}
		// The descriptor is deleted only after both checks pass.
		deleteAdapterDescriptorFromDisk();

	}

	/**
	 * Loads a datasource using the instances above.
	 * @see com.drabenix.server.adapter.Adapter#loadDataSourceDescriptor(QueryRuntime, Id)
	 */
	public DatasourceDescriptorDecorator loadDataSourceDescriptor(QueryRuntime runtime, Id datasourceId)
		throws AdapterException {
		try {
			// Fetch the DataSource descriptor
			CollectionId dataSourceCollectionId = new CollectionId(DatabaseImpl.ADMIN_DATABASE_ID, "datasource");
			DocumentId dataSourceDocumentId = new DocumentId(dataSourceCollectionId, datasourceId.getId());
			
			DatasourceDescriptor dds = CollectionInstanceFactory.getCollection(dataSourceCollectionId)
					.openFile(runtime, dataSourceDocumentId)
					.unmarshall(ServerRuntime.getInstance(), DatasourceDescriptor.class, getClassLoader(), false);
	
			DatasourceDescriptorDecorator ddd = new DatasourceDescriptorDecorator(dds, datasourceId, getClassLoader());

			return ddd;
		} catch (TLException e) {
			// Any failure is reported as a load error carrying the datasource id.
			AdapterLoadDataSourceException ade = new AdapterLoadDataSourceException(e);
			ade.setArguments(datasourceId.getId());
			throw ade;			
		}
	}

	/**
	 * @see com.drabenix.server.adapter.Adapter#cloneAdapter()
	 */
	public Adapter cloneAdapter() throws TLException {
		AdapterImpl adapterImpl = new AdapterImpl();
		// The descriptor is cloned. Id, class loader, feature set and datasource class are passed
		// on as the getters return them.
		adapterImpl.m_adapterDescriptor = (AdapterDescriptor) m_adapterDescriptor.clone();
		adapterImpl.setId(getId());
		adapterImpl.setClassLoader (getClassLoader());
		adapterImpl.setFeatureSet(getFeatureSet());
		adapterImpl.setDataSourceClass (getDataSourceClass());
		return adapterImpl;
	}

	/**
	 * Fills in the datasource instances for this adapter. This may generate several errors.
	 */
	protected void initDataSources() {

		// No DataSources element means no datasources to load.
		DataSources dataSources = getAdapterDescriptor().getDataSources();
		if (dataSources == null)
			return; // Nothing associated with this adapter
		int descriptorCount = dataSources.getDescriptorCount();
		for (int i = 0; i < descriptorCount; i++) {
			Id dataSourceId = dataSources.getDescriptor(i).getName();
			try {
				DatasourceDescriptorDecorator dd = loadDataSourceDescriptor(ServerRuntime.getInstance(), dataSourceId);
				loadDataSourceInstance(dd, true, dataSourceId, false);
			} catch (TLException tle) {
				// A failing datasource is recorded and the loop goes on with the rest. The errors
				// surface only when the fault handler's handleError is called.
				m_errorHandler.addError(dataSourceId.getId(), tle);
			}
		}
	}
}
