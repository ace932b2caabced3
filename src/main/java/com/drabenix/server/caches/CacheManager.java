package com.drabenix.server.caches;

import com.drabenix.error.server.CacheCommitErrorException;
import com.drabenix.error.server.CacheCreateErrorException;
import com.drabenix.error.server.CacheRemoveErrorException;
import com.drabenix.error.server.CacheRollbackErrorException;
import com.drabenix.server.Server;
import com.drabenix.server.transaction.DummyXid;
import com.drabenix.server.transaction.TLTransactionManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.Xid;

/**
 * This is the access class to the Application's cache architecture.
 * 
 * The caching implementation contains two levels of information.
 * 
 * The first level maps a cache type to the CacheEntryHandler responsible for
 * the objects of that type.
 * 
 * The second level maps a unique cache object's key to a map of transaction
 * ids to cache objects.
 * <p>
 * 
 * The notion of branch and trunk for any cache object is determined by
 * treating a transaction id reference as a unique transaction key, i.e. as a
 * key on a map. Branch will denote any non-dummy transaction that has made a
 * change to the current object until a roll-back or commit is issued. Trunk can
 * only be referred to by the dummy transaction id (DummyXid).
 * 
 */

public class CacheManager
{
    static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance()
    {
        return INSTANCE;
    }
    
    public static <T> T get(Object objectId, CacheType<T> type)
    {
        return get(new CacheId<T>(objectId, type));
    }

    /**
     * Looks up under the current transaction, so a thread sees its own branch before the trunk.
     */
    public static <T> T get(CacheId<T> cacheId)
    {
        T object = null;
        CacheEntryHandler cacheEntryHandler = CacheContainerImpl.getInstance().get(cacheId);

        if (cacheEntryHandler != null)
        {
            Cacheable cacheable = cacheEntryHandler.get(cacheId, getXid());

            if (cacheable != null)
            {
                object = (T) cacheable.getCache();
            }
        }
        else
        {
            // A miss on the whole type registers an empty handler for it and still returns null.
            CacheContainerImpl.getInstance().put(cacheId);
        }

        return object;
    }

    public static <T> void add(Object object, Object objectId, CacheType<T> type, boolean updateMode) throws CacheCreateErrorException
    {
        add(object, CacheId.create(objectId, type), updateMode);
    }
    
    public static <T> void add(Object object, CacheId<T> cacheId, boolean updateMode) throws CacheCreateErrorException
    { 
        CacheEntryHandler cacheEntryHandler = CacheContainerImpl.getInstance().get(cacheId);

        if (cacheEntryHandler == null)
        {
            // Creates the type's handler on the first add.
            cacheEntryHandler = CacheContainerImpl.getInstance().put(cacheId);
        }

        final CacheImpl cacheable = new CacheImpl(object, cacheId);
        
        // updateMode drops the old name-keyed entry before adding, for objects whose name may have
        // changed.
        if (updateMode)
        {
            cacheEntryHandler.update(cacheId, cacheable, getXid());
        }
        else
        {
            cacheEntryHandler.add(cacheId, cacheable, getXid());
        }
    }

    public static <T> void remove(Object objectId, CacheType<T> type) throws CacheRemoveErrorException
    {
        remove(CacheId.create(objectId, type));
    }
    
    public static <T> void remove(CacheId<T> cacheId) throws CacheRemoveErrorException
    {
        CacheEntryHandler cacheEntryHandler = CacheContainerImpl.getInstance().get(cacheId);

        // Removing from a type with no handler is a no-op.
        if (cacheEntryHandler != null)
        {
            cacheEntryHandler.remove(cacheId, getXid());
        }
    }

    /**
     * Commits the current transaction in every handler. Outside a transaction this uses DummyXid.
     */
    public static void commit() throws CacheCommitErrorException
    {
        CacheContainerImpl.getInstance().commitTransaction(getXid());
    }

    public static void rollback() throws CacheRollbackErrorException
    {
        CacheContainerImpl.getInstance().rollback(getXid());
    }

    public static <T> List<T> listObjectsByType(final CacheType<T> type)
    {
        // The type must already have a handler, because the result is used without a null check.
        final CacheEntryHandler cacheEntryHandler = CacheContainerImpl.getInstance().get(type);

        final List<T> tList = new ArrayList<T>();

        for (Map.Entry<CacheId, Map<Xid, Cacheable>> e: cacheEntryHandler.getObjectIdMap().entrySet())
        {
            // Lists only trunk versions, so uncommitted adds from any transaction are left out.
            final Cacheable cacheable = e.getValue().get(DummyXid.M_INSTANCE);

            if (cacheable != null)
            {
                tList.add((T) cacheable.getCache());
            }
        }

        return tList;
    }

    private static Xid getXid()
    {
        Xid xid = ((TLTransactionManager) Server.getInstance().getTransactionManager()).getTransactionId();

        // With no active transaction, operations act on the trunk directly through DummyXid.
        if (xid == null)
        {
            xid = DummyXid.M_INSTANCE;
        }

        return xid;
    }
}
