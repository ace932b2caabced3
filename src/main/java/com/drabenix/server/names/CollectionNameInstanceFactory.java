/*
 * Hands out CollectionName instances through a shared cache keyed by "database/collection", e.g.
 * "admin/user". A cache miss is checked again under a lock on the interned key, so threads asking
 * for the same name at once build one instance.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.InvalidCollectionNameException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;

public class CollectionNameInstanceFactory {

    private static final CollectionNameInstanceFactory INSTANCE = new CollectionNameInstanceFactory();

    public static CollectionNameInstanceFactory getInstance() {
        return INSTANCE;
    }


    public static CollectionName getName(Name database, String collection) throws NameCreationException
    {
        CollectionName result = null;
        try {
            String key = new StringBuffer(database.getName()).append('/').append(collection).toString();
            Object nonLockedResult = CacheManager.get(key, CacheType.COLLECTION_NAME_CACHETYPE);
            if (nonLockedResult == null) {
                synchronized(key.intern()){
                    Object lockedResult = CacheManager.get(key, CacheType.COLLECTION_NAME_CACHETYPE);
                    if (lockedResult == null) {
                        result = new CollectionName(database, collection);
                        // Only names whose id resolved are cached, so a missing collection is
                        // looked up again on the next request.
                        if (result.idExists()) {
                            CacheManager.add(result, key, CacheType.COLLECTION_NAME_CACHETYPE, false);
                        }
                    } else {
                        result = (CollectionName)lockedResult;
                    }
                }
            } else {
                result = (CollectionName)nonLockedResult;
            }
        } catch(Exception ex) {
            // Reached on any failure, e.g. a null database makes database.getName() throw; the
            // uncached retry then fails with InvalidDatabaseNameException, which is wrapped in
            // InvalidCollectionNameException.
            try {
                result = new CollectionName(database, collection);
            } catch (Exception e) {
                throw new InvalidCollectionNameException(e);
            }
        }


        return result;
    }

}
