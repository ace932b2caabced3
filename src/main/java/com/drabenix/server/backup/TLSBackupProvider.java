/*
 * Supplies exactly one item to a query: a backup descriptor written as XML. next() returns true
 * only on its first call, and provide() loads the named backup through BackupManager and writes
 * its descriptor. With no name given, it uses the default "backup" document.
 */
package com.drabenix.server.backup;

import com.drabenix.error.TLException;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.OutputSequenceProvider;

public class TLSBackupProvider implements OutputSequenceProvider
{
	private boolean m_hasBeenRead;
	private String m_backupName;

	public TLSBackupProvider()
	{
		this (TLSBackupDescriptor.DEFAULT_BACKUP_DOCUMENT_NAME);
	}

	public TLSBackupProvider(final String backupName)
	{
		m_backupName = backupName;
		m_hasBeenRead = false;
	}

	public boolean isAggregated()
	{
		return false;
	}

	public boolean next(final QueryRuntime queryRuntime) throws TLException
	{
		// True on the first call and false on every later call, which limits the provider to a
		// single item.
		final boolean next = !m_hasBeenRead;

		if (next == true)
		{
			m_hasBeenRead = true;
		}

		return next;
	}

	public void provide(final QueryRuntime queryRuntime, final OutputSequence results) throws TLException
	{
		final DocumentId documentId = new DocumentId(CollectionId.BACKUP_COLLECTION, m_backupName);
		// Loads the backup as a full backup with no timestamped name, then writes its descriptor
		// into the results.
		final TLSBackup backup = BackupManager.getInstance().create(queryRuntime, documentId, null, true, true);
		backup.read(queryRuntime, results);

		m_hasBeenRead = true;
	}

	public CharArrayReference getDocumentURI() throws TLException
	{
		return null;
	}

	public void release() throws TLException
	{
	}
}
