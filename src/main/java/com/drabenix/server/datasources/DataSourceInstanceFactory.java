/*
 * Resolves data sources from two kinds of key, a data source id and a collection id. A data source
 * id is looked up first in a static map filled by register and deregister, then in the data source
 * cache, and last by scanning the cached adapters for one that contains it and loading the
 * instance through that adapter. A collection id first goes to a resolver registered for its
 * parent database; failing that, the database engine maps the collection to a data source id,
 * which then takes the first path. Both static maps are guarded by synchronizing on the map
 * itself, and lookup failures are traced at debug level and yield null.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CacheErrorException;
import com.drabenix.server.Server;
import com.drabenix.server.adapter.AdapterImpl;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DataSourceId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages data source descriptor to data source resolution.
 */
public class DataSourceInstanceFactory {
    /**
     * Resolvers keyed by database id; they are asked before the database engine when a collection
     * is resolved.
     */
    private static final Map<Id, Resolver> PER_DATABASE_RESOLVERS = new HashMap<Id, Resolver>();
    /**
     * Data sources registered directly by id; they take precedence over the cache and the
     * adapters.
     */
    private static final Map<DataSourceId, RulesDataSource> DIRECT_DATA_SOURCE_MAP = new HashMap<DataSourceId, RulesDataSource>();

    public interface Resolver {
        RulesDataSource resolve(CollectionId collectionId);
    }

    public static RulesDataSource resolve(DataSourceId id) {
        RulesDataSource result;
        // The lock covers only the map read; the cache and adapter lookups below run outside it.
        synchronized (DIRECT_DATA_SOURCE_MAP) {
            result = DIRECT_DATA_SOURCE_MAP.get(id);
        }

        if (result == null) {
            AdapterImpl adapter = null;
            try {
                result = CacheManager.get(id,
                    CacheType.DATASOURCE_CACHETYPE);

                if (result == null) {
                    List adapterList = CacheManager.listObjectsByType(
                        CacheType.ADAPTER_CACHETYPE);

                    // The first adapter that reports containing the id wins; null entries are
                    // skipped, and if none matches the result stays null.
                    for (int j = 0; j < adapterList.size(); j++) {
                        AdapterImpl tmpAdapter = (AdapterImpl) adapterList.get(
                                j);
                        if ((tmpAdapter != null)
                                && tmpAdapter.containsDataSource(id.getId())) {
                            adapter = tmpAdapter;
                            break;
                        }
                    }

                    if (adapter != null) {
                        QueryRuntime runtime = ServerRuntime.getInstance();
                        result = adapter.loadDataSourceInstance(adapter.loadDataSourceDescriptor(
                                    runtime, id), true, id, false);
                    }
                }
            } catch (TLException nsne) {
                // Failures are only traced at debug level; the method then returns null, since
                // result is only assigned by calls that completed.
                TraceLogMessage.debug(nsne);
            }
        }

        return result;
    }

    public static RulesDataSource resolve(QueryRuntime runtime, CollectionId id) {
        RulesDataSource result = null;
        // The parent id is cast to DatabaseId below, so a collection's parent must be a database
        // id.
        Id dbId = id.getParentId();
        synchronized (PER_DATABASE_RESOLVERS) {
            Resolver dbResolver = PER_DATABASE_RESOLVERS.get(dbId);

            if (dbResolver != null) {
                // The resolver runs while the map lock is held, so other threads that register,
                // deregister or resolve by collection wait for it.
                result = dbResolver.resolve(id);
            }
        }

        // If no resolver is registered or it returned null, fall back to the engine's
        // collection-to-data-source mapping.
        if (result == null) {
            InternalEntryId entryId = new InternalEntryId((DatabaseId) dbId, id);
            try {
                DataSourceId dataSourceId = Server.getInstance()
                                                  .getDatabaseEngine()
                                                  .getDataSourceId(runtime, entryId);

                if (dataSourceId != null) {
                    // Reusing the id path means directly registered data sources and the cache
                    // also serve collection lookups.
                    result = resolve(dataSourceId);
                }
            } catch (TLException nfe) {
                TraceLogMessage.debug(nfe);
            }
        }

        return result;
    }

    /**
     * Adds to the shared data source cache, the second place the id-based resolve looks; unlike
     * register this can throw CacheErrorException.
     */
    public static void addDataSource(Id id, RulesDataSource ds)
        throws CacheErrorException {
        CacheManager.add(ds, id, CacheType.DATASOURCE_CACHETYPE, false);
    }

    public static void removeDatasource(Id id) throws CacheErrorException {
        CacheManager.remove(id, CacheType.DATASOURCE_CACHETYPE);
    }

    /**
     * A later registration under the same id replaces the earlier one; the DatabaseId overloads
     * below do the same for resolvers.
     */
    public static void register(DataSourceId id, RulesDataSource ds) {
        synchronized (DIRECT_DATA_SOURCE_MAP) {
            DIRECT_DATA_SOURCE_MAP.put(id, ds);
        }
    }

    public static void deregister(DataSourceId id) {
        synchronized (DIRECT_DATA_SOURCE_MAP) {
            DIRECT_DATA_SOURCE_MAP.remove(id);
        }
    }

    public static void register(DatabaseId id, Resolver resolver) {
        synchronized (PER_DATABASE_RESOLVERS) {
            PER_DATABASE_RESOLVERS.put(id, resolver);
        }
    }

    public static void deregister(DatabaseId id) {
        synchronized (PER_DATABASE_RESOLVERS) {
            PER_DATABASE_RESOLVERS.remove(id);
        }
    }
}
