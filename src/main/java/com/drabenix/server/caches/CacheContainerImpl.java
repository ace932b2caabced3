/*
 * Keeps one CacheEntryHandler per cache type in a synchronized map held by a single shared
 * instance. Lookups by CacheId go through the id's type, so all ids of one type share a handler.
 * Commit and rollback walk a copy of the handlers and pass the transaction id to each.
 */
package com.drabenix.server.caches;

import com.drabenix.error.server.CacheCommitErrorException;
import com.drabenix.error.server.CacheRollbackErrorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.Xid;

public class CacheContainerImpl implements CacheContainer
{
    private static final CacheContainer M_INSTANCE = new CacheContainerImpl();

    private final Map<CacheType, CacheEntryHandler> m_cacheProcessorMap = Collections.synchronizedMap(new HashMap<CacheType, CacheEntryHandler>());

    private CacheContainerImpl()
    {
        //deliberate
    }
    
    public static CacheContainer getInstance()
    {
        return M_INSTANCE;
    }

    public CacheEntryHandler get(final CacheId cacheId)
    {
        return get(cacheId.getType());
    }
    
    public CacheEntryHandler get(final CacheType cacheType)
    {
        return m_cacheProcessorMap.get(cacheType);
    }

    public CacheEntryHandler put(final CacheId cacheId)
    {
        CacheEntryHandler cacheEntryHandler = null;

        synchronized (m_cacheProcessorMap)
        {
            // A handler is created only when the type is absent, so a second call for the same
            // type returns null rather than the existing handler; locking the map makes the check
            // and the insert one step.
            if (!m_cacheProcessorMap.containsKey(cacheId.getType()))
            {
                cacheEntryHandler = new CacheEntryHandler(new CachePolicy(cacheId
                        .getType()));
                m_cacheProcessorMap.put(cacheId.getType(), cacheEntryHandler);
            }
        }

        return cacheEntryHandler;
    }

    public void remove(final CacheId cacheId)
    {
        if (m_cacheProcessorMap.containsKey(cacheId.getType()))
        {
            m_cacheProcessorMap.remove(cacheId.getType());
        }

    }

    public void commitTransaction(final Xid xid) throws CacheCommitErrorException
    {
        // Copying the values lets the loop run without holding the map's lock; an exception from
        // one handler ends the loop before later handlers see the xid.
        final Collection<CacheEntryHandler> cacheEntryHandlers = new ArrayList<CacheEntryHandler>(m_cacheProcessorMap
                .values());

        for (CacheEntryHandler cacheEntryHandler : cacheEntryHandlers)
        {
            cacheEntryHandler.commitTransactionBranch(xid);
        }
    }

    public void rollback(final Xid xid) throws CacheRollbackErrorException
    {
        final Collection<CacheEntryHandler> cacheEntryHandlers = new ArrayList<CacheEntryHandler>(m_cacheProcessorMap
                .values());

        for (CacheEntryHandler cacheEntryHandler : cacheEntryHandlers)
        {
            cacheEntryHandler.rollback(xid);
        }
    }
    
    public List<CacheType> getCachedTypes()
    {
        // A new list is returned, so callers may change it without touching the map.
        List<CacheType> cacheTypes = new ArrayList<CacheType>();
        cacheTypes.addAll(m_cacheProcessorMap.keySet());
        return cacheTypes;
    }
}
