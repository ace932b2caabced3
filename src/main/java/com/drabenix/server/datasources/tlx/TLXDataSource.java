/*
 * Supplies the tlx-specific pieces that AbstractNativeDataSource needs: default storage settings,
 * the per-collection data source, the instance data object and the type name. Each hook returns a
 * new object on every call.
 */
package com.drabenix.server.datasources.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.castor.NativeDataSourceInstanceData;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.Statistics;
import com.drabenix.server.dataobjects.CollectionStorageData;
import com.drabenix.server.dataobjects.tlx.TLXDatasourceInstanceData;
import com.drabenix.server.dataobjects.tlx.TLXStorageData;
import com.drabenix.server.datasources.AbstractNativeDataSource;
import com.drabenix.server.datasources.CollectionDataSource;
import com.drabenix.server.datasources.DataSourceServices;
import com.drabenix.server.datasources.DatasourceDescriptorDecorator;
import com.drabenix.server.names.Id;
import com.drabenix.xquery.QueryRuntime;

public class TLXDataSource extends AbstractNativeDataSource {

	public TLXDataSource(
		DatasourceDescriptorDecorator decorator,
		DataSourceServices services) {
		super(decorator, services);
	}

	@Override
	public CollectionStorageData getDefaultStorageData() throws TLException {
		TLXStorageData storageData = new TLXStorageData();
		// no compression by default
		storageData.setCompression(0);
		return storageData;
	}

	/**
	 * Built from a collection id alone; the query runtime is not passed on.
	 */
	@Override
	protected CollectionDataSource newCollectionDataSource(QueryRuntime qr, int load, Id collectionId, Statistics stats) {
		return new TLXCollectionDataSource(load, collectionId, stats);
	}

	/**
	 * Built from a Collection object; the query runtime is passed on, and construction may throw
	 * TLException.
	 */
	@Override
	protected CollectionDataSource newCollectionDataSource(
		QueryRuntime qr,
		int load,
		Collection collection,
		Statistics stats)
		throws TLException {
		return new TLXCollectionDataSource(qr, load, collection, stats);
	}

	@Override
	protected NativeDataSourceInstanceData newNativeDataSourceInstanceData() {
		return new TLXDatasourceInstanceData();
	}

	@Override
	protected String getDataSourceType() {
		// Fixed type name returned for every data source of this class.
		return "tlx";
	}

}
