/*
 * Provides file-system full-text indexing as an eagerly created single instance whose delete does
 * nothing and reports success.
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;

public class FileSystemFullTextIndexing implements FullTextIndexing {
	@Override
	public boolean delete(InternalEntryId id, Option... options) throws TLException {
		// No index data is touched, whatever the id or options.
		return true;
	}
	
	public static FileSystemFullTextIndexing getInstance() {
		return INSTANCE;
	}
	
	private FileSystemFullTextIndexing() {
		super();
	}
	
	private static final FileSystemFullTextIndexing INSTANCE = new FileSystemFullTextIndexing();
}
