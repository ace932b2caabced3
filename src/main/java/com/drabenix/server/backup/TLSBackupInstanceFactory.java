/*
 * Provides one shared factory that returns backup descriptors from the backup cache, loading and
 * caching them on a miss. The lookup is double-checked under a lock on the interned id string, so
 * concurrent requests for the same id load it at most once. Cache errors and name lookup errors
 * are rethrown as BackupLoadException carrying the id or name.
 */
package com.drabenix.server.backup;

import com.drabenix.error.server.BackupException;
import com.drabenix.error.server.BackupLoadException;
import com.drabenix.error.server.CacheErrorException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.xquery.ServerRuntime;

public class TLSBackupInstanceFactory
{
	private final static TLSBackupInstanceFactory INSTANCE = new TLSBackupInstanceFactory();

	public static TLSBackupInstanceFactory getInstance()
	{
		return INSTANCE;
	}

	public TLSBackupDescriptor getPathAlias(final Name id) throws BackupException
	{
		try
		{
			// Resolves the name to its associated id, then goes through the cached lookup.
			return getTLSBackupDescriptor(id.getAssociatedId());
		}
		catch (final IdLookupException e)
		{
			final BackupLoadException exception = new BackupLoadException(e);
			exception.setArguments(id.getName());

			throw exception;
		}
	}
	
	public static TLSBackupDescriptor getTLSBackupDescriptor(final Id id) throws BackupException
	{
		try
		{
			//first -- try to retrieve from cache
			final Object cacheObject = CacheManager.get(id, CacheType.BACKUP_CACHETYPE);
			if (cacheObject == null)
			{
				// protect against two threads trying to load the same backup name
				// at the same time.
				synchronized (id.getId().intern())
				{
					// Looked up again under the lock, because another thread may have loaded and
					// cached the same id while this one waited.
					final Object newCacheObject = CacheManager.get(id, CacheType.BACKUP_CACHETYPE);
					if (newCacheObject == null)
					{
						// load it, and add it to the cache
						final TLSBackupDescriptor backup = new TLSBackupDescriptor(ServerRuntime.getInstance(), id);
						// The descriptor is cached before it is returned, so later callers hit the
						// cache instead of reloading it.
						CacheManager.add(backup, id, CacheType.BACKUP_CACHETYPE, false);
						return backup;

					}
					else
					{
						return (TLSBackupDescriptor) newCacheObject;
					}
				}
			}
			else
			{
				return (TLSBackupDescriptor) cacheObject;
			}

		}
		catch (final CacheErrorException cee)
		{
			final BackupLoadException exception = new BackupLoadException(cee);
			exception.setArguments(id.getId());

			throw exception;
		}
	}
}
