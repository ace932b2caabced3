package com.drabenix.server.names;

import com.drabenix.error.server.BackupNameNotFoundException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.NameLookupException;
import com.drabenix.server.backup.TLSBackupInstanceFactory;

/**
 * Instances of this class uniquely identify an backup and enables reverse resolution of this
 * backup's id to its corresponding name.
 * 
 */
public class BackupId extends DocumentId
{
	public BackupId(String id) throws IdCreationException
	{
		super(CollectionId.BACKUP_COLLECTION, id);
	}


	public Name getAssociatedName() throws NameLookupException
	{
		// The full backup name comes from the TLS backup descriptor. It then goes through the
		// factory, so a cached BackupName is reused.
		try
		{
			BackupNameInstanceFactory backupNameFactory = BackupNameInstanceFactory.getInstance();
			TLSBackupInstanceFactory tlsBackupFactory = TLSBackupInstanceFactory.getInstance();
			String fullBackupName = tlsBackupFactory.getTLSBackupDescriptor(this).getName();
			return backupNameFactory.getName(fullBackupName);
		}
		catch (Exception e)
		{
			/*
			 * Nothing can be done at the client side if this occurs, assume this is an internal error
			 */
			BackupNameNotFoundException code = new BackupNameNotFoundException(e);
			// Any failure, including a missing descriptor, becomes BackupNameNotFoundException
			// with this id as its argument.
			code.setArguments(getId());
			throw code;
		}
	}
}
