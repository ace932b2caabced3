/*
 * Declares removing an entry's full-text index data, with an optional IN_MEMORY modifier.
 */
package com.drabenix.server.engine;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;

public interface FullTextIndexing {
	enum Option {
		IN_MEMORY;
	}
	
	public boolean delete(InternalEntryId id, Option... options) throws TLException;
}
