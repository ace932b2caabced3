package com.drabenix.server.names;

import com.drabenix.error.server.BackupIdLookupFailedException;
import com.drabenix.error.server.BackupIdNotFoundException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineBackupEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

/**
 * Instances of this class uniquely identify an backup entry in the backup collection and enables resolution of this
 * backup name's parent id as well as the (backup) document id that contains all the metadata details for that backup
 * entry.
 * 
 */
public class BackupName extends DocumentName
{
	private Id m_backupId;


	/*
	 * Note: This should only be called by BackupNameInstanceFactory methods.
	 */
	protected BackupName(String backupName) throws NameCreationException
	{
		super(CollectionName.BACKUP_COLLECTION, backupName);

		// The id is looked up when the name is built, so a backup that exists gets its id cached
		// and its name added to the name cache. A failed lookup is swallowed, and the next
		// getAssociatedId call tries again.
		try
		{
			this.getAssociatedId();
		}
		catch (IdLookupException e)
		{
			m_backupId = null;
		}
	}


	public Id getAssociatedId() throws IdLookupException
	{
		return getBackupUniqueId();
	}


	/**
	 * This is a specialized version of {@link Name#getAssociatedId()} that is used specifically for 
	 * backup entries (in the backup collection) and implements all business rules (but no logging)
	 * for resolving backup entry names to (unique) backup entry ids.
	 * 
	 * @return The id corresponding to this backup entry's name.
	 * @throws IdLookupException
	 *             If a corresponding id can't be found for this name or if this name does not exist.
	 */
	protected Id getBackupUniqueId() throws IdLookupException
	{
		if (m_backupId == null) // Only do the lookup and cache the backup id the first time
		{
			try
			{
				DetermineBackupEntryIdProcedure procedure = new DetermineBackupEntryIdProcedure(
						this.getName());
				DocumentIdStringResultSet resultSet = new DocumentIdStringResultSet();
				procedure.execute(ServerRuntime.getInstance(), resultSet);

				List pathaliasesId = resultSet.getResults();
				// An empty result means not found. If there are several results, only the first is
				// used.
				if (pathaliasesId.isEmpty())
				{
					BackupIdNotFoundException backupException = new BackupIdNotFoundException();
					backupException.setArguments(this.getName());
					throw backupException;
				}
				else
					m_backupId = new BackupId(pathaliasesId.get(0).toString());

				// Caches the backup name for easier retrieval only if the name-id can be resolved
				CacheManager.add(this, getName(), CacheType.BACKUP_NAME_CACHETYPE, false);

			}
			catch (BackupIdNotFoundException e)
			{
				// This is rethrown as-is, so the generic catch below does not wrap it.
				throw e;
			}
			catch (Exception e)
			{
				// If the cache add throws after m_backupId is set, this still throws. Later calls
				// then return the id and do not retry the cache add.
				BackupIdLookupFailedException lfe = new BackupIdLookupFailedException(e);
				lfe.setArguments(this.getName());
				throw lfe;
			}
		}
		// This is never null when the method returns normally.
		return m_backupId;
	}
}
