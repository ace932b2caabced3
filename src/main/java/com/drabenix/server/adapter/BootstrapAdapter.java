package com.drabenix.server.adapter;

import com.drabenix.error.server.AdapterException;
import com.drabenix.error.server.AdapterRootDataSourceException;
import com.drabenix.error.server.AdapterUnmarshallDescriptorException;
import com.drabenix.error.server.DataSourceException;
import com.drabenix.server.Server;
import com.drabenix.server.dataobjects.DatasourceDescriptor;
import com.drabenix.server.datasources.DatasourceDescriptorDecorator;
import com.drabenix.util.io.IO;

import java.io.InputStream;
import java.io.InputStreamReader;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * This class is the bootstrap adapter that is used during low-level startup operations
 * of the server. It bears a priori knowledge of the native datasource descriptor.
 * <p/>
 */
public class BootstrapAdapter extends AbstractAdapter {

    /** Location of the native datasource descriptor related to this bootstrap adapter. */
    private static final String ROOT_DATASOURCE_DESCRIPTOR_LOCATION = "/com/drabenix/server/bootstrap/nativedatasource-descriptor.xml";

    /**
     * Adapter bootstrap method.
     * @throws AdapterException adapter initialization failed. 
     * @throws DataSourceException datasource initialization failed. 
     */
    public BootstrapAdapter() throws AdapterException, DataSourceException {
        // Configuration comes from the database engine's bootstrap settings. Datasources are not
        // loaded here, because initDataSources is empty; activate() does that.
        initialize(Server.getInstance().getDatabaseEngine().getBootstrapAdapterConfig());        
    }

    /** {@inheritDoc} */
    protected void initDataSources() throws AdapterException, DataSourceException {
        // do nothing all care is left to activate()
    }
    
    /**
     * Materializes the native data source from its bundled descriptor.
     * @throws DataSourceException 
     * @throws AdapterException 
     */
    public void activate() throws AdapterException, DataSourceException {
        try {
            // Absolute resource path, so it is resolved from the classpath root, not relative to
            // this class's package.
            InputStream is = getClass().getResourceAsStream(ROOT_DATASOURCE_DESCRIPTOR_LOCATION);
            InputStreamReader reader = new InputStreamReader(is);
            DatasourceDescriptor datasourceDescriptor;
            try {
                datasourceDescriptor = (DatasourceDescriptor) Unmarshaller.unmarshal(DatasourceDescriptor.class, reader);
            } finally {
                IO.close(reader);
            }
            // Unlike AdapterImpl, the decorator is built without a datasource id, straight from
            // the bundled descriptor.
            DatasourceDescriptorDecorator ddd = new DatasourceDescriptorDecorator(datasourceDescriptor, getClassLoader(), true);
            loadDataSourceInstance(ddd, false, false);
        } catch (MarshalException me) {
            // A malformed descriptor is reported with the parser message only; the original
            // exception is not chained.
            AdapterUnmarshallDescriptorException ude = new AdapterUnmarshallDescriptorException();
            ude.setArguments(me.getMessage());
            throw ude;
        } catch (ValidationException ve) {
            // A descriptor that parses but fails validation is reported as a root datasource
            // error.
            AdapterRootDataSourceException rde = new AdapterRootDataSourceException();
            rde.setArguments(ve.getMessage());
            throw rde;
        }
    }
    
    /**
     * Does nothing for the bootstrap adapter.
     * @throws DataSourceException Never thrown.
     */
    public void deployAdapter() throws DataSourceException {}
    /**
     * Does nothing for the bootstrap adapter.
     * @throws DataSourceException Never thrown.
     */
    public void unDeployAdapter() throws DataSourceException {}

}
