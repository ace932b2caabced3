package com.drabenix.server.replication;

import com.drabenix.server.tree.key.Comparator;

/**
 * A record of the redo log.
 */
public interface Record {
	
	/**
	 * @return the current offset of the record in the log
	 * @TODO Generalize this to be a location in the record set
	 */
	public long getCurrentOffset();
	
	/**
	 * @return the start offset of the record in the log
	 * @TODO Generalize this to be a location in the record set
	 */
	public long getStartOffset();
	
	/**
	 * @return PTree key of the record
	 */
	public Comparator getKey();
	
	/**
	 * @return the data record length in the entity file
	 */
	public int getRecordDataLength();
	
}
