/*
 * Identifies a data source as a document id inside the datasource collection. It maps back to its
 * name by asking the server for the live data source, and throws DatasourceNameNotFoundException
 * with the id as argument when none is returned.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.DatasourceNameNotFoundException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.server.Server;
import com.drabenix.server.datasources.RulesDataSource;

public class DataSourceId
    extends DocumentId
{

    public DataSourceId(String dataSourceId) throws IdCreationException
    {
        super(CollectionId.DATASOURCE_COLLECTION, dataSourceId);
    }

    @Override
    public Name getAssociatedName() throws NameLookupException
    {
        RulesDataSource ds = Server.getInstance().getDatasource(this);

        if (ds == null) {
            DatasourceNameNotFoundException ex = new DatasourceNameNotFoundException();
            ex.setArguments(getId());
            throw ex;
        } else {
            return ds.getName();
        }
    }

    /**
     * Shared id of the root data source; if construction threw, the assert fires only with
     * assertions enabled, and ROOT is otherwise left null.
     */
    public static final DataSourceId ROOT;

    static {
        DataSourceId dId = null;
        try {
             dId = new DataSourceId("root");
        } catch (IdCreationException ie) {
            //cannot be thrown
            assert(false);
        }
        ROOT = dId;
    }
}
