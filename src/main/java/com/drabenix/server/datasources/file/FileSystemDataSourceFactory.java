package com.drabenix.server.datasources.file;

import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.datasources.DataSourceFactory;
import com.drabenix.server.datasources.DataSourceServices;
import com.drabenix.server.datasources.DatasourceDescriptorDecorator;

/**
 * Factory class that creates a simple native file system data source.
 */
public class FileSystemDataSourceFactory implements DataSourceFactory {

    /**
     * Creates a new <code>DataSource</code> using a
     * <code>DatasourceDescriptorDecorator</code>.
     * 
     * @param config the <code>DatasourceDescriptorDecorator</code> for creating the
     *            data source
     * @param services to use to initialize the data source
     * @return the newly created <code>DataSource</code>
     */
    public DataSource create(DatasourceDescriptorDecorator config,
            DataSourceServices services) {
        // Every call builds a new, independent data source; nothing is cached or shared by the
        // factory.
        return new FileSystemDataSource(config, services);
    }

}
