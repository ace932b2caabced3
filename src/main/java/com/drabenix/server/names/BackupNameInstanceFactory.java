/*
 * Hands out BackupName objects from one shared factory, reusing a cached instance when the
 * backup-name cache holds one. On a cache miss, the interned name string serves as the lock, so
 * concurrent callers asking for the same name recheck the cache one at a time. If cache access or
 * the cast fails, a fresh BackupName is built outside the lock.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;

/**
 * Factory to obtain {@link com.drabenix.server.names.BackupName BackupName} instances, reusing cached
 * instances where available.
 * 
 */
public class BackupNameInstanceFactory
{
	private static final BackupNameInstanceFactory M_INSTANCE = new BackupNameInstanceFactory();


	public static final BackupNameInstanceFactory getInstance()
	{
		return M_INSTANCE;
	}


	public BackupName getName(String backupName) throws NameCreationException
	{
		BackupName backupNameObject = null;
		try
		{
			Object obj = CacheManager.getInstance().get(backupName, CacheType.BACKUP_NAME_CACHETYPE);
			if (obj == null)
			{
				/*
				 * - synchronized using the name provided to prevent duplicate trips to the database.
				 */
				synchronized (backupName.intern())
				{
					// The second check is made inside the lock because another thread may have
					// created and cached this name while the current one waited. A BackupName
					// caches itself only when its id resolves, so an unresolvable name is rebuilt
					// on every call.
					obj = CacheManager.getInstance().get(backupName, CacheType.BACKUP_NAME_CACHETYPE);
					if (obj == null)
						backupNameObject = new BackupName(backupName);
					else
						backupNameObject = (BackupName) obj;
				}
			}
			else
				backupNameObject = (BackupName) obj;
		}
		catch (Exception e)
		{
			backupNameObject = new BackupName(backupName);
		}

		return backupNameObject;
	}
}
