package com.drabenix.server.caches;

/**
 * This is a holder class for constants used in the caching implementation.
 */
public final class CacheConstants
{
    /**
     * This defaults all keys to an expiration timeout of one hour.
     */
    public static final long MAX_IDLE_TIME = 60L * 60L * 1000L;
}
