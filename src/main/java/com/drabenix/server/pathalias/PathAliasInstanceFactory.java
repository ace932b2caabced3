/*
 * Returns PathAlias instances by name or ID through the path alias cache, loading from storage and
 * caching on a miss. A lookup by name resolves the name's associated ID first; ID errors are
 * reported with the name and cache errors with the ID.
 */
package com.drabenix.server.pathalias;

import com.drabenix.error.server.CacheErrorException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.PathAliasIdLookupException;
import com.drabenix.error.server.PathAliasLookupException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.names.PathAliasNameInstanceFactory;
import com.drabenix.server.xquery.ServerRuntime;

public class PathAliasInstanceFactory {

    private final static PathAliasInstanceFactory INSTANCE = new PathAliasInstanceFactory();

    public static PathAliasInstanceFactory getInstance() {
        return INSTANCE;
    }

    public static PathAlias getPathAlias(String pathAliasName) throws NameCreationException, PathAliasLookupException {
        return getPathAlias(PathAliasNameInstanceFactory.getName(pathAliasName));
    }

    public static PathAlias getPathAlias(Name name) throws PathAliasLookupException {
        try {
            return getPathAlias(name.getAssociatedId());
        } catch (IdLookupException e) {
            PathAliasIdLookupException ex = new PathAliasIdLookupException(e);
            ex.setArguments(name.getName());
            throw ex;
        }
    }

    /**
     * Double-checked lookup: a cache hit returns at once. On a miss the thread locks on the
     * interned ID string and checks again, so two threads asking for the same ID do not both load
     * and cache it.
     */
    public static PathAlias getPathAlias(Id id) throws PathAliasLookupException {
        try {
            PathAlias pathAlias = null;

            Object pathAliasObj = CacheManager.get(id, CacheType.PATHALIAS_CACHETYPE);

            if (pathAliasObj == null) {

                synchronized (id.getId().intern()) {

                    pathAliasObj = CacheManager.get(id, CacheType.PATHALIAS_CACHETYPE);
                    if (pathAliasObj == null) {

                        // Loading uses the server runtime; a failure propagates as
                        // PathAliasLookupException and nothing is cached.
                        pathAlias = new PathAlias(ServerRuntime.getInstance(), id);

                        CacheManager.add(pathAlias, id, CacheType.PATHALIAS_CACHETYPE, false);

                    } else {
                        pathAlias = (PathAlias)pathAliasObj;
                    }
                }
            } else {
                pathAlias = (PathAlias)pathAliasObj;
            }

            return pathAlias;
        } catch (CacheErrorException e) {
            PathAliasIdLookupException ex = new PathAliasIdLookupException(e);
            ex.setArguments(id.getId());
            throw ex;
        }
    }
}
