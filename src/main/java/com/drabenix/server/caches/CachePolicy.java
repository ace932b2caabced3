/*
 * Records when a cache type was last touched and reports it expired once more than the idle limit,
 * one hour by default, has passed since then.
 */
package com.drabenix.server.caches;

public class CachePolicy
{
    private long m_lastModified;
    
    private final CacheType m_cacheType;

    private final long m_maxIdleInMilliseconds;
    
    public CachePolicy(final CacheType cacheType)
    {
        this(cacheType, CacheConstants.MAX_IDLE_TIME);
    }

    public CachePolicy(final CacheType cacheType, final long maxIdleTime)
    {
        m_cacheType = cacheType;
        m_maxIdleInMilliseconds = maxIdleTime;
    }

    public void lastModified()
    {
        m_lastModified = System.currentTimeMillis();
    }
    
    public boolean isExpired()
    {
        // Until lastModified is first called the timestamp is zero, so with the default limit this
        // returns true.
        if (System.currentTimeMillis() - m_lastModified > m_maxIdleInMilliseconds)
        {
            return true;
        }

        return false;
    }

    public CacheType getCacheType()
    {
        return m_cacheType;
    }
}
