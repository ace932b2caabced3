/*
 * Hands out Collection instances keyed by collection id and shares one instance per id through the
 * collection cache. Before returning an instance, each lookup registers a local session on it. The
 * URI-based lookup turns the URI into an internal entry id and takes that id's collection id, then
 * follows the same cache path. The two id-based lookups create instances with double-checked
 * locking on the interned id string, so concurrent callers for the same id build only one
 * instance. A separate check confirms that a collection is listed among a data source's dependent
 * collections, reloading the descriptor first.
 */
package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CacheErrorException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionGetNewInstanceException;
import com.drabenix.error.server.CollectionNotAssociatedWithDatasourceException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.CollectionDocument;
import com.drabenix.server.datasources.DataSource;
import com.drabenix.server.datasources.DatasourceDescriptorDecorator;
import com.drabenix.server.entryid.EntryId;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xquery.QueryRuntime;

/**
 * The Collection Factory Class is used to create new instances of collections or to retrieve
 * existing ones from the cache.
 */
public class CollectionInstanceFactory
{
	/**
	 * Single shared instance; every method is static and the class holds no other state.
	 */
	private static final CollectionInstanceFactory INSTANCE = new CollectionInstanceFactory();

	public static CollectionInstanceFactory getInstance()
	{
		return INSTANCE;
	}

    public static void associationVerify(QueryRuntime queryRuntime, Id id, DataSource dataSource) throws TLException
    {
        InternalEntryId tempId = new InternalEntryId(id);
        String collectionURI = tempId.toString();

        DatasourceDescriptorDecorator decorator = dataSource.getDataSourceDescriptor();
        // Reloads before the dependent collections are read, so the check runs against the
        // descriptor as reloaded for this query runtime.
        decorator.reloadDescriptor(queryRuntime);

        // The assignment inside the loop condition keeps each comparison's result, so this ends
        // true only if the loop broke on a match; an empty array leaves it false and the method
        // throws.
        boolean association = false;
        CollectionDocument[] collections = decorator.getDependentCollections().getCollection();
        for (CollectionDocument collection : collections)
            if (association = collectionURI.equals(collection.getUri()))
                break;

        // The error reports the id in swapped form and names the data source.
        if (!association)
            throw new CollectionNotAssociatedWithDatasourceException(EntryId.swap(tempId).toString(), dataSource.getDataSourceDescriptor().getName());
    }

	/**
	 * Returns a Collection instance associated with the collection ID (tig:///x/y/z)
	 *
	 * @param queryRuntime
	 * @param collectionURI
	 *       the CollectionID (conglomerate URI)
	 * @return the Collection associated with the collection URI
	 */
	public static Collection getCollection(QueryRuntime queryRuntime, CharArrayReference collectionURI) throws TLException
	{
		ExternalEntryId id = new ExternalEntryId(queryRuntime, collectionURI);
		InternalEntryId internalEntryId = new InternalEntryId(id);

		Id collectionId = internalEntryId.getCollectionId();

		return getCollection(collectionId);
	}

	/**
	 * Returns a Collection instance associated with the collection ID.
	 *
	 * @param collectionId
	 *       the CollectionID
	 * @return the Collection associated with the collection ID
	 */
	public static Collection getCollection(Id collectionId) throws CollectionException
	{
        Collection collection = null;
        try
        {
            collection = CacheManager.get(collectionId, CacheType.COLLECTION_CACHETYPE);
            if (collection == null)
            {
                // Locking on the interned string gives every thread asking for the same id one
                // shared monitor. The second cache read inside the lock stops a thread that waited
                // from creating a duplicate after another thread added one.
                synchronized (collectionId.getId().intern())
                {
                    collection = CacheManager.get(collectionId, CacheType.COLLECTION_CACHETYPE);
                    if (collection == null)
                    {
                        // The id must be a CollectionId; any other Id type fails the cast here.
                        collection = new CollectionImpl((CollectionId) collectionId);
                        CacheManager.add(collection, collectionId, CacheType.COLLECTION_CACHETYPE, false);
                    }
                }
            }
        }
        catch (CacheErrorException e)
        {
            // Failures from either the cache read or the add are rewrapped with the id string as
            // the error argument.
            CollectionGetNewInstanceException ex = new CollectionGetNewInstanceException(e);
            ex.setArguments(collectionId.getId());
            throw ex;
        }
        // Every call, whether it hit the cache or created the instance, registers a local session
        // and returns what that registration returns.
        return collection.registerLocalSession();
	}

	/**
	 * Follows the same cache path as the lookup above, but builds a new instance with the server
	 * runtime and the descriptor flag; the flag has no effect when the collection is already
	 * cached.
	 */
	public static Collection getCollection(Id collectionId, boolean bSetDescriptor) throws CollectionException
	{
		Collection collection = null;
        try
        {
            collection = CacheManager.get(collectionId, CacheType.COLLECTION_CACHETYPE);
            if (collection == null)
            {
                synchronized (collectionId.getId().intern())
                {
                    collection = CacheManager.get(collectionId, CacheType.COLLECTION_CACHETYPE);
                    if (collection == null)
                    {
                        collection = new CollectionImpl(ServerRuntime.getInstance(), (CollectionId) collectionId, bSetDescriptor);
                        CacheManager.add(collection, collectionId, CacheType.COLLECTION_CACHETYPE, false);
                    }
                }
            }
        }
        catch (CacheErrorException e)
        {
            CollectionGetNewInstanceException ex = new CollectionGetNewInstanceException(e);
            ex.setArguments(collectionId.getId());
            throw ex;
        }
        return collection.registerLocalSession();
	}

    public static boolean exists(CollectionId collectionId)
    {
        boolean exists = false;
        try
        {
            // Any TLException, including a failed creation, is logged at debug level and reported
            // as false.
            exists = getCollection(collectionId) != null;
        }
        catch (TLException e)
        {
            TraceLogMessage.debug(e);
        }
        return exists;
    }
}
