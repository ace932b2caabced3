/*
 * Creates one new TLXDataSource per call to create, handing the descriptor and services straight
 * to its constructor; the factory itself holds no state.
 */
package com.drabenix.server.datasources.tlx;

import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.datasources.DataSourceFactory;
import com.drabenix.server.datasources.DataSourceServices;
import com.drabenix.server.datasources.DatasourceDescriptorDecorator;

public class TLXDataSourceFactory implements DataSourceFactory {
		
	/**
	 * Constructor for TLXDataSourceFactory.
	 */
	public TLXDataSourceFactory() {
	}

	/**
	 * @see com.drabenix.server.datasources.DataSourceFactory#create(DatasourceDescriptorDecorator, DataSourceServices)
	 */
	public DataSource create(
		DatasourceDescriptorDecorator descriptor,
		DataSourceServices services) {
		return new TLXDataSource(descriptor, services);
	}	
}
