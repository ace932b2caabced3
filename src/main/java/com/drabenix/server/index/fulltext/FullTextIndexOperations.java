package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.entryid.InternalEntryId;

/**
 *  Interface used to create and delete full text indexes of a collection
 */

public interface FullTextIndexOperations
{
	/**
	 * The boolean selects whether the index files are removed as well.
	 */
	public void deleteFullTextIndex(
		InternalEntryId	entryId,
		boolean deleteFiles)
	throws TLException;

	/**
	 * The boolean selects whether the index files are created as well.
	 */
	public void createFullTextIndex(
		InternalEntryId	entryId, 
		boolean createFiles)
  	throws TLException;
}
