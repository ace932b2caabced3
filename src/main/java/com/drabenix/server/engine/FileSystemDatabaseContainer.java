/*
 * Maps a database to a directory named after its id under the shared files root, then creates,
 * deletes or tests that directory.
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.server.URLRouter;
import com.drabenix.server.names.DatabaseId;

import java.io.File;

public class FileSystemDatabaseContainer implements DatabaseContainer {
	private final DatabaseId m_databaseId;
	
	public FileSystemDatabaseContainer(DatabaseId databaseId) {
		m_databaseId = databaseId;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseContainer#create()
	 */
	@Override
	public boolean create() throws TLException {
		// create succeeds if it makes the directory or the path already exists as a directory; an
		// existing plain file with that name yields false.
		File file = new File(URLRouter.FILES_ROOT + File.separator + m_databaseId.getId());
		if (!file.exists()) {
			return file.mkdir();
		}
		return file.isDirectory();
	}

	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseContainer#delete()
	 */
	@Override
	public boolean delete() throws TLException {
		File file = new File(URLRouter.FILES_ROOT + File.separator + m_databaseId.getId());
		// An absent path yields false, so a second delete of the same database reports failure.
		if(file.exists()) {
			return file.delete();
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.engine.DatabaseContainer#exists()
	 */
	@Override
	public boolean exists() throws TLException {
		return new File(URLRouter.FILES_ROOT + File.separator + m_databaseId.getId()).exists();
	}
}
