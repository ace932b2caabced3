/*
 * Contract for a store that maps each cache type to its entry handler and passes a transaction
 * id's commit or rollback to every handler.
 */
package com.drabenix.server.caches;

import com.drabenix.error.server.CacheCommitErrorException;
import com.drabenix.error.server.CacheRollbackErrorException;

import java.util.List;

import javax.transaction.xa.Xid;

public interface CacheContainer
{
    CacheEntryHandler get(CacheId cacheId);

    CacheEntryHandler get(CacheType type);

    CacheEntryHandler put(CacheId cacheId);

    void remove(CacheId cacheId);

    void commitTransaction(Xid xid)
            throws CacheCommitErrorException;

    void rollback(Xid xid) throws CacheRollbackErrorException;
    
    List<CacheType> getCachedTypes();
}
