/*
 * Returns the cached DataSourceName for a name or builds one, checking the cache again under a
 * lock on the interned name so concurrent callers make one instance. It never adds to the cache
 * itself, because the DataSourceName constructor adds itself during its lookup.
 */
package com.drabenix.server.names;

import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;

public class DataSourceNameInstanceFactory {

    private static final DataSourceNameInstanceFactory INSTANCE = new DataSourceNameInstanceFactory();

    public final static DataSourceNameInstanceFactory getInstance() {
        return INSTANCE;
    }


    public DataSourceName getName(String dsname)
    {
        DataSourceName result = null;
        try {
            CacheManager.getInstance();
            Object nonLockedResult = CacheManager.get(dsname, CacheType.DATASOURCE_NAME_CACHETYPE);
            if (nonLockedResult == null) {
                synchronized(dsname.intern()){
                    Object lockedResult = CacheManager.get(dsname, CacheType.DATASOURCE_NAME_CACHETYPE);
                    if (lockedResult == null) {
                        result = new DataSourceName(dsname);
                    } else {
                        result = (DataSourceName)lockedResult;
                    }
                }
            } else {
                result = (DataSourceName)nonLockedResult;
            }
        } catch(Exception ex) {
            // Any failure, including a failed cast of a cached entry, falls back to a new instance
            // that bypasses the cache read.
            result = new DataSourceName(dsname);
        }

        return result;
    }

}
