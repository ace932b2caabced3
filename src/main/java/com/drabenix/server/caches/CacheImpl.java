package com.drabenix.server.caches;

import com.drabenix.error.server.CacheCreateErrorException;

/**
 * This is a default implementation of Cacheable.
 */
public class CacheImpl implements Cacheable
{
    private Object m_cache;
    
    private final CacheId m_cacheId;
    
    /**
     * @param cache object to be cached
     * @param objectId the key/id of that cached object
     * @param type cache type
     * @throws CacheCreateErrorException
     */
    public CacheImpl(Object cache, Object objectId, CacheType type) throws CacheCreateErrorException
    {
        // Wraps objectId and type in a new CacheId. No argument is validated.
        this(cache, new CacheId(objectId, type));
    }
    
    /**
     * @param cache object to be cached
     * @param cacheId the key/id of that cached object
     * @throws CacheCreateErrorException
     */
    public CacheImpl(Object cache, CacheId cacheId) throws CacheCreateErrorException
    {
        // Stores both references as given. Through CacheManager.add, this CacheId is the same
        // object the handler is keyed by.
        m_cache = cache;
        m_cacheId = cacheId;
    }

    /**
     * @return cache id of the current object
     */
    public CacheId getCacheId()
    {
        return m_cacheId;
    }

    /**
     * @return cache object
     */
    public Object getCache()
    {
        return m_cache;
    }
}
