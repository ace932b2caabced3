package com.drabenix.server.caches;

/**
 * This is our single key mechanism to identify all cacheable objects inside our
 * heterogeneous type of cache.
 */
public class CacheId<T>
{
    /**
     * The unique id / key for the current object.
     */
    private final Object m_objectId;

    /**
     * The type of the current object.
     */
    private final CacheType<T> m_type;

    /**
     * Constructs a cache id with the specified content.
     * 
     * @param objectId
     *            the object's id
     * @param type
     *            the type of the object
     */
    public CacheId(Object objectId, CacheType<T> type)
    {
        // objectId must be non-null, because equals, hashCode and toString all dereference it.
        m_objectId = objectId;
        m_type = type;
    }
    
    public static <T> CacheId<T> create(Object objectId, CacheType<T> type)
    {
        return new CacheId<T>(objectId, type);
    }

    /**
     * Returns the object's id.
     * 
     * @return a non-typed reference to the object's id
     */
    public Object getId()
    {
        return m_objectId;
    }

    /**
     * Indicates whether the current cache key is an id or name-based cache key.
     * 
     * @return true if the current cache key is a durable one (i.e. id), false otherwise (name)
     */
    public boolean isId()
    {
        return m_type.isId();
    }

    /**
     * Gets the cache type of current cache key.
     * 
     * @return a typed cache type
     */
    public CacheType<T> getType()
    {
        return m_type;
    }

    /**
     * @param otherCacheId cache id to compare this object to
     * @return true if the compared cache ids represent equivalent object identifications.
     */
    public boolean equals(Object otherCacheId)
    {
        if (otherCacheId instanceof CacheId)
        {
            CacheId cacheId = (CacheId) otherCacheId;
            // Equal only when both id and type match, so the same raw id under two types stays
            // distinct.
            return (m_objectId.equals(cacheId.m_objectId) && m_type.equals(cacheId.m_type));
        }
        
        return false;
    }

    /**
     * Index this key by the hashcode of its ID attribute:
     */
    public int hashCode()
    {
        // Hashes the id only. Equal ids of different types share a hash but still compare unequal.
        return m_objectId.hashCode();
    }

    /**
     * Returns the string representation of the ID.
     */
    public String toString()
    {
        return m_objectId.toString();
    }
}
