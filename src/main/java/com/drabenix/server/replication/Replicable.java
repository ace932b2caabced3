/*
 * Contract for a replicable item: its internal entry id, a byte operation type, and its redo log
 * entry header.
 */
package com.drabenix.server.replication;

import com.drabenix.error.server.EntryIdException;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader;

public interface Replicable {
	
	public InternalEntryId getInternalEntryId() throws EntryIdException;
	
	public byte getOperationType();
	
	public AbstractRedoLogEntryHeader getEntryHeader();
}
