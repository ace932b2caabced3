package com.drabenix.xquery.tlx.prefixes;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;

/**
 * A prefix handler loads the prefixes in scope for a tree. When pulling a node
 * from an iterator, the prefix handler can be used to resolve an associated
 * namespace prefix.
 */
public interface PrefixHandler {

	/**
	 * This should be invoked when the current tree is completely processed. The
	 * next tree must be retrieved and that will be reflected with the next call
	 * to <code>lookup()</code> by reloading the prefixes.
	 */
	void refresh() throws TLException;


	/**
	 * Determines which prefix is associated with the specifed memory handle
	 * resulting from an attribute or element pull.
	 * @param memoryHandle the actual namespace memory handle associated with a
	 * node.
	 * @return the associated prefix, or <code>null</code> if no prefix was
	 * resolved.
	 * @throws TLException if an error occurred when accessing the raw
	 * metadata.
	 */
	CharArrayReference lookup(int memoryHandle) throws TLException;

}
