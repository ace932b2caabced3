package com.drabenix.server.caches;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CacheCommitErrorException;
import com.drabenix.error.server.CacheCreateErrorException;
import com.drabenix.error.server.CacheRemoveErrorException;
import com.drabenix.error.server.CacheRollbackErrorException;
import com.drabenix.server.collections.CollectionImpl;
import com.drabenix.server.database.DatabaseImpl;
import com.drabenix.server.datasources.RulesDataSource;
import com.drabenix.server.groups.Group;
import com.drabenix.server.names.Name;
import com.drabenix.server.pathalias.PathAlias;
import com.drabenix.server.transaction.DummyXid;
import com.drabenix.server.user.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.transaction.xa.Xid;

/**
 * Holds every cached object of one CacheType. Per id, the DummyXid entry is the committed trunk
 * and each other Xid entry is that transaction's uncommitted branch.
 */
public class CacheEntryHandler
{
    /**
     * Per id, the trunk version under DummyXid plus one version for each transaction that branched
     * it.
     */
    private final Map<CacheId, Map<Xid, Cacheable>> m_objectIdMap;

    /**
     * Per transaction, the ids it has branched. Commit and rollback walk this list.
     */
    private final Map<Xid, List<CacheId>> m_transactionBranchMap;
    
    // N.B. This navigates the cache in the opposite direction of its name,
    // i.e. id->name instead of name->id.
    private final Map<CacheId, CacheId> m_nameToIdCacheIdMap;
    
    private final CachePolicy m_cachePolicy;
    
    public CacheEntryHandler(CachePolicy cachePolicy)
    {
        m_cachePolicy = cachePolicy;

        m_transactionBranchMap = Collections.synchronizedMap(new HashMap<Xid, List<CacheId>>());

        m_objectIdMap = Collections.synchronizedMap(new HashMap<CacheId, Map<Xid, Cacheable>>());
        
        m_nameToIdCacheIdMap = Collections.synchronizedMap(new HashMap<CacheId, CacheId>());
    }

    /**
     * Stores the object under xid, then records its id-to-name key pair so the name entry can be
     * dropped when the object is updated or removed.
     */
    public void add(final CacheId cacheId, final Cacheable cacheable, final Xid xid) throws CacheCreateErrorException
    {
        // store the actual cache object.
        performAddToObjectCache(cacheId, cacheable, xid);

        // pair the object's id with its name-based cache key
        CacheId nameCacheId = null;
        try
        {
            nameCacheId = buildAssociatedNameCacheId(cacheable, cacheId.getType());

            if (nameCacheId != null && nameCacheId.getType() != null)
            {
                // only types with a name-based cache key get a mapping
                m_nameToIdCacheIdMap.put(cacheId, nameCacheId);
            }
        }
        catch (TLException e)
        {
            throw new CacheCreateErrorException(e);
        }
    }
    
    /**
     * Drops the old name-keyed entry first, so a renamed object does not leave its previous name
     * key in the cache.
     */
    public void update(final CacheId cacheId, final Cacheable cacheable, final Xid xid) throws CacheCreateErrorException
    {
        try
        {
            removeNameCache(cacheId);
        }
        catch (CacheRemoveErrorException e)
        {
            throw new CacheCreateErrorException(e);
        }
        
        add(cacheId, cacheable, xid);
    }

    public void commitTransactionBranch(final Xid xid) throws CacheCommitErrorException
    {
        endTransactionBranchOnCommit(xid);        
    }

    /**
     * Performs the commit logic on the object transaction specified.
     * 
     * @param cacheId
     *            the unique CacheId of the object to be committed.
     * @param xid
     *            the transaction ID which will be reconciled with the committing transaction.
     * @throws CacheCommitErrorException if an object is unable to be committed for whatever reason.
     */
    private void commitObjectTransactionBranch(final CacheId cacheId, final Xid xid) throws CacheCommitErrorException
    {
        // With no per-transaction map the object is no longer cached and there is nothing to
        // commit.
        final Map<Xid, Cacheable> transactionMap = getXidMap(cacheId);

        if (transactionMap != null)
        {
            // The branch entry is taken out whether it commits as a value or as a deletion.
            final Cacheable unmodifiableCacheable = transactionMap.remove(xid);

            // A branch marked deleted is applied as a remove through the trunk.
            if (unmodifiableCacheable == Cacheable.MARK_DELETED_CACHEABLE)
            {
                try
                {
                    remove(cacheId, DummyXid.M_INSTANCE);
                }
                catch (CacheRemoveErrorException e)
                {
                    final CacheCommitErrorException ex = new CacheCommitErrorException(e);
                    ex.setArguments(cacheId.toString(), xid.toString());
                    throw ex;
                }
            }
            else
            {
                // The branch version becomes the new trunk version.
                transactionMap.put(DummyXid.M_INSTANCE, unmodifiableCacheable);
            }
        }
    }
    
    private void createTransactionBranchIfNonExists(final CacheId cacheId, final Xid xid)
    {
        if (!isObjectBranchedForTransaction(cacheId, xid))
        {
            markObjectAsBranched(cacheId, xid);
        }
    }

    /**
     * The marker makes get return MARK_DELETED_CACHEABLE for this xid instead of falling back to
     * the trunk, until commit or rollback.
     */
    private void destroyNonCommittedBranch(final CacheId cacheId,
            final Map<Xid, Cacheable> transactionObjectMap, final Xid xid)
    {
        createTransactionBranchIfNonExists(cacheId, xid);   
        
        // Mark the non-committed object as deleted.
        transactionObjectMap.put(xid, Cacheable.MARK_DELETED_CACHEABLE);
    }

    private static void destroyTrunk(final Map<Xid, Cacheable> transactionObjectMap)
    {
        // Remove the trunk version of the object.
        transactionObjectMap.remove(DummyXid.M_INSTANCE);
    }
    
    /**
     * Commits each branched id and drops it from the branch list as it goes, then forgets the
     * transaction. An unknown xid is a no-op. If a commit throws, ids already done stay removed
     * and the rest stay listed.
     */
    private void endTransactionBranchOnCommit(final Xid xid) throws CacheCommitErrorException
    {
        if (m_transactionBranchMap.containsKey(xid))
        {
            final Iterator<CacheId> iter = branchIterator(xid);

            while (iter.hasNext())
            {
                final CacheId cacheId = iter.next();
                commitObjectTransactionBranch(cacheId, xid);
                iter.remove();
            }

            m_transactionBranchMap.remove(xid);
        }
    }
    
    /**
     * Same walk as commit, but each id is rolled back. An unknown xid is a no-op.
     */
    private void endTransactionBranchOnRollback(final Xid xid) throws CacheRollbackErrorException
    {
        if (m_transactionBranchMap.containsKey(xid))
        {
            final Iterator<CacheId> iter = branchIterator(xid);

            while (iter.hasNext())
            {
                final CacheId cacheId = iter.next();
                rollbackObjectTransactionBranch(cacheId, xid);
                iter.remove();
            }

            m_transactionBranchMap.remove(xid);
        }
    }

    /**
     * Returns xid's branch version if any, else the trunk. Returns null when the id is not cached.
     */
    public Cacheable get(final CacheId cacheId, final Xid xid)
    {
        Cacheable cacheable = null;
        
        final Map<Xid, Cacheable> xidToCacheableMap = m_objectIdMap.get(cacheId);

        if (xidToCacheableMap != null)
        {
            cacheable = xidToCacheableMap.get(xid);
            
            if (cacheable == null)
            {
                // If a branch operation has not yet been requested on the requested object, the trunk
                // object is returned.
                cacheable = xidToCacheableMap.get(DummyXid.M_INSTANCE);
            }
        }

        return cacheable;
    }

    /**
     * Retrieve the caches that belong to the specified transaction branch.
     * 
     * @param xid
     *            the transaction id for which caches will be retrieved.
     * @return an Iterator containing the caches that were branched for the
     *         specified transaction.
     */
    private Iterator<CacheId> branchIterator(final Xid xid)
    {
        // Callers check containsKey first, since an xid with no branches has no list here.
        return m_transactionBranchMap.get(xid).iterator();
    }

    /**
     * Creates or retrieves the transaction map of the specified CacheId.
     * <p>
     * 
     * The transaction map holds one entry per transaction that has branched
     * the object. The trunk is designated by DummyXid.
     * 
     * @param cacheId
     *            the key for the corresponding map.
     * @return the transaction map from m_objectIdMap.
     */
    private Map<Xid, Cacheable> getOrCreateXidMap(final CacheId cacheId)
    {
        Map<Xid, Cacheable> transactionMap = m_objectIdMap.get(cacheId);

        // The check and the put are not atomic by themselves. The only caller,
        // performAddToObjectCache, holds this handler's lock.
        if (transactionMap == null)
        {
            transactionMap = Collections.synchronizedMap(new HashMap<Xid, Cacheable>());
            m_objectIdMap.put(cacheId, transactionMap);
        }

        return transactionMap;
    }

    private Map<Xid, Cacheable> getXidMap(final CacheId cacheId)
    {
        return m_objectIdMap.get(cacheId);
    }

    private boolean isObjectBranchedForTransaction(final CacheId cacheId, final Xid xid)
    {
        boolean isBranched = false;

        final List<CacheId> transactionsList = m_transactionBranchMap.get(xid);

        if (transactionsList != null)
        {
            isBranched = transactionsList.contains(cacheId);
        }

        return isBranched;
    }

    private void markObjectAsBranched(final CacheId cacheId, final Xid xid)
    {
        List<CacheId> transactionsList = m_transactionBranchMap.get(xid);

        if (transactionsList == null)
        {
            transactionsList = new ArrayList<CacheId>();
            m_transactionBranchMap.put(xid, transactionsList);
        }

        // Keeps each id at most once per transaction, so commit and rollback visit it once.
        if (!transactionsList.contains(cacheId))
        {
            transactionsList.add(cacheId);
        }
    }

    public void mergeLocalBranchBackToTrunk(final CacheId cacheId, final Cacheable cacheable)
    {
        performAddToObjectCache(cacheId, cacheable, DummyXid.M_INSTANCE);
    }

    /**
     * Performs common tasks related to an add() operation within the given
     * transaction. These are: <br>
     * <li> add an object associated with its key to the map of
     * transaction-object mappings
     * <li> create a transaction-dependent object map if not already existing
     * <li> in transactional context, add xid-object key pair to list of
     * transaction branches
     * 
     * @param cacheId
     *            the cache object's key
     * @param cacheable
     *            the cache object added to the cache
     * @param xid
     *            the transaction id for which the current operation is being
     *            performed.
     */
    // TODO: clean this up, the method is too synchronized, we should only synchronize the 
    // put on the local hashMap, not the other lines, e.g. markObjectAsBranched() uses synchronized m_transactionBranchMap.
    private synchronized void performAddToObjectCache(final CacheId cacheId, final Cacheable cacheable, final Xid xid)
    {
        // DummyXid writes the trunk. Any other xid is a branch and is also listed under its
        // transaction so commit or rollback can find it.
        getOrCreateXidMap(cacheId).put(xid, cacheable);

        if (xid != DummyXid.M_INSTANCE)
        {
            markObjectAsBranched(cacheId, xid);
        }
    }

    public void rollback(final Xid xid) throws CacheRollbackErrorException
    {
        endTransactionBranchOnRollback(xid);
    }

    private void rollbackObjectTransactionBranch(final CacheId cacheId, final Xid xid) throws CacheRollbackErrorException
    {
        final Map<Xid, Cacheable> transactionMap = getXidMap(cacheId);

        if (transactionMap != null)
        {
            // Discards this transaction's branch version.
            transactionMap.remove(xid);

            try
            {
                // rollingBack set to true stops transactionAwareRemove from adding a deletion
                // marker.
                transactionAwareRemove(cacheId, DummyXid.M_INSTANCE, true);
            }
            catch (CacheRemoveErrorException e)
            {
                final CacheRollbackErrorException ex = new CacheRollbackErrorException();
                ex.setArguments(cacheId.toString(), xid.toString());
                throw ex;
            }
        }
    }

    public void remove(final CacheId cacheId, final Xid xid) throws CacheRemoveErrorException
    {
        // Keep in mind that in the case of a non-committed transactional remove
        // operation, we are
        // essentially, "simulating" a committed remove operation. This means
        // that no objects are
        // really removed (the trunk version is still on the map), but the
        // object to be removed
        // is branched and marked for removal so that future operations can
        // determine whether they
        // "see" the trunk version or the branch version of the object in this
        // specific transaction.
        transactionAwareRemove(cacheId, xid, false);
    }

    /**
     * Removes a cache object associated to a specified key.
     * 
     * @param cacheId
     *            the key of the cache object which is to be removed
     * @param xid
     *            the transaction id associated with the operation
     * @param rollingBack
     *            whether the removal is part of a rollback
     */
    private void transactionAwareRemove(final CacheId cacheId, final Xid xid, final boolean rollingBack) throws CacheRemoveErrorException
    {
        // Drops the id's name-keyed entry in every case, before the object map is touched.
        removeNameCache(cacheId);
                
        final Map<Xid, Cacheable> transactionMap = getXidMap(cacheId);

        if (transactionMap != null)
        {
            // adapter caches keep their trunk object
            if (!CacheType.ADAPTER_CACHETYPE.equals(cacheId.getType()))
            {
                // Remove a trunk version of the object.
                destroyTrunk(transactionMap);
            }

            // Depending on the operation and its underlying transaction, either
            // remove a
            // non-commmitted version of the object (marked for deletion) or
            // remove a
            // committed/branched version of the object.
            if (xid == DummyXid.M_INSTANCE && !rollingBack)
            {
                // Transaction is not branched, therefore just remove the trunk.
                transactionMap.remove(xid);
            }
            else if (!rollingBack)
            {
                // Transaction is branched and is not rolling back, therefore
                // mark the branch or
                // add the appropriate "deleted" cacheable to the object map.
                destroyNonCommittedBranch(cacheId, transactionMap, xid);
            }

            // if the transaction object map is empty, remove the wrapping transaction map
            if (transactionMap.isEmpty())
            {
                // Keeps m_objectIdMap from holding empty maps for ids that no longer have any
                // version.
                m_objectIdMap.remove(cacheId);
            }
        }

    }
    
    public CachePolicy getCachePolicy()
    {
        return m_cachePolicy;
    }
    
    /**
     * Returns the live synchronized map, not a copy.
     */
    public Map<CacheId, Map<Xid, Cacheable>> getObjectIdMap()
    {
        return m_objectIdMap;
    }
    
    public Map<Xid, List<CacheId>> getTransactionBranchMap()
    {
        return m_transactionBranchMap;
    }

    /**
     * Retrieves the name-based cache key of the current cache object, so that name-to-id mappings can be made.
     * 
     * @param cacheable cache object whose name is requested
     * @param cacheType cache type to which the cache object belongs (i.e. for casting purposes) 
     * @return a CacheId object for put() purposes, or null if the type has no name-based key
     * @throws TLException if the name cannot be retrieved
     */
    private static CacheId buildAssociatedNameCacheId(final Cacheable cacheable, final CacheType cacheType) throws TLException
    {
        // Casts getCache() to the class that belongs to cacheType, so the cached object must match
        // its type or a ClassCastException results.
        CacheId cacheId;
        
        if (CacheType.DATABASE_CACHETYPE.equals(cacheType))
        {
            final Name name = ((DatabaseImpl) cacheable.getCache()).getName();

            cacheId = new CacheId<>(name.getName(), CacheType.DATABASE_NAME_CACHETYPE);
        }
        else if (CacheType.COLLECTION_CACHETYPE.equals(cacheType))
        {
            final Name name = ((CollectionImpl) cacheable.getCache()).getName();

            // not only name but also path (stored as name)
            final StringBuffer buf = 
                new StringBuffer(name.getParentName().getName()).append('/').append(name);

            cacheId = new CacheId<>(buf.toString(), CacheType.COLLECTION_NAME_CACHETYPE);
        }
        else if (CacheType.USER_CACHETYPE.equals(cacheType))
        {
            final String uniqueNamePair = ((User) cacheable.getCache()).getLoginName();

            cacheId = new CacheId<>(uniqueNamePair, CacheType.USER_NAME_CACHETYPE);
        }
        else if (CacheType.GROUP_CACHETYPE.equals(cacheType))
        {
            final String uniqueNamePair = ((Group) cacheable.getCache()).getName();

            cacheId = new CacheId<>(uniqueNamePair, CacheType.GROUP_NAME_CACHETYPE);
        }
        else if (CacheType.PATHALIAS_CACHETYPE.equals(cacheType))
        {
            final String uniqueNamePair = ((PathAlias) cacheable.getCache()).getName();

            cacheId = new CacheId<>(uniqueNamePair, CacheType.PATHALIAS_NAME_CACHETYPE);
        }
        else if (CacheType.DATASOURCE_CACHETYPE.equals(cacheType))
        {
            final Name name = ((RulesDataSource) cacheable.getCache()).getName();

            cacheId = new CacheId<>(name.getName(), CacheType.DATASOURCE_NAME_CACHETYPE);
        }
        else
        {
            cacheId = null;
        }
        
        return cacheId;
    }
    
    /**
     * Removes the pair first, then evicts the name-keyed entry through CacheManager, which routes
     * it to the name type's handler under the current transaction.
     */
    private void removeNameCache(final CacheId cacheId) throws CacheRemoveErrorException
    {
        if (m_nameToIdCacheIdMap.containsKey(cacheId))
        {
            final CacheId keyCacheId = m_nameToIdCacheIdMap.remove(cacheId);
            CacheManager.getInstance();
            CacheManager.remove(keyCacheId);
        }
    }
}
