/*
 * Names a data source within the datasource collection and resolves it to a DataSourceId, keeping
 * the id on the instance. The constructor resolves eagerly and swallows failures, leaving
 * idExists() false. When resolved through the root or stored-procedure path, the instance adds
 * itself to the data source name cache that DataSourceNameInstanceFactory reads; the clustered
 * path sets the id without adding to the cache.
 */
package com.drabenix.server.names;

import com.drabenix.error.TLException;
import com.drabenix.error.server.DatasourceIdNotFoundException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.Server;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineDataSourceEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

public class DataSourceName
    extends CacheableAbstractName
{
    public static final String ROOT_DATASOURCE = "root";

    private Id m_datasourceId;

    protected DataSourceName(String name)
    {
        super(CollectionName.DATASOURCE_COLLECTION, name);
        try {
            getAssociatedId();
        } catch (IdLookupException ile) {
            m_datasourceId = null;
        }
    }

    @Override
    public Id getAssociatedId() throws IdLookupException
    {
        // Three paths, checked in order: "root" gets a fixed id, clustered mode uses the name
        // itself as the id without a query, and otherwise the stored procedure finds it; once set,
        // the stored id is returned without repeating any of this.
        if (m_datasourceId == null) {

            if (ROOT_DATASOURCE.equals(getName())) {
                try {
                    m_datasourceId = new DataSourceId(ROOT_DATASOURCE);
                    CacheManager.add(this, getName(), CacheType.DATASOURCE_NAME_CACHETYPE, false);
                } catch (TLException e) {
                    DatasourceIdNotFoundException ex = new DatasourceIdNotFoundException(e);
                    ex.setArguments(getName());
                    throw ex;
                }
            } else if (Server.getInstance().getDatabaseEngine().isClusteredMode()) {
                try {
                    m_datasourceId = new DataSourceId(this.getName());
                } catch (IdCreationException ice) {
                    throw new IdLookupException(this.getName(), null, ice);
                }
            } else {
                getDataSourceUniqueId();
            }

        }
        return m_datasourceId;
    }


    @Override
    public boolean idExists()
    {
        return  m_datasourceId != null;
    }

    /**
     * Stores the first procedure result as the id, or throws DatasourceIdNotFoundException with
     * the name when there are no results. That exception is rethrown as is so the generic catch
     * does not wrap it again; any other failure, including one from the cache add, is wrapped with
     * its cause.
     */
    protected void getDataSourceUniqueId() throws IdLookupException
    {
        try {
            DetermineDataSourceEntryIdProcedure procedure =
                new DetermineDataSourceEntryIdProcedure(this.getName());
            DocumentIdStringResultSet result =
                new DocumentIdStringResultSet();
            procedure.execute(ServerRuntime.getInstance(), result);
            List aResults = result.getResults();
            if (!aResults.isEmpty()) {
                m_datasourceId = new DataSourceId(aResults.get(0).toString());
            } else {
                DatasourceIdNotFoundException ex = new DatasourceIdNotFoundException();
                ex.setArguments(getName());
                throw ex;
            }
            CacheManager.add(this, getName(), CacheType.DATASOURCE_NAME_CACHETYPE, false);
        } catch (DatasourceIdNotFoundException ed) {
            throw ed;
        } catch (Exception e) {
            DatasourceIdNotFoundException ex = new DatasourceIdNotFoundException(e);
            ex.setArguments(getName());
            throw ex;
        }
    }
}
