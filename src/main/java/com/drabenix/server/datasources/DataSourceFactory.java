/*
 * Builds a DataSource from its descriptor and services object, or throws
 * DatasourceCreationException.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.server.DatasourceCreationException;

public interface DataSourceFactory   {

	DataSource create(DatasourceDescriptorDecorator descriptor, DataSourceServices handler) throws DatasourceCreationException;
}
