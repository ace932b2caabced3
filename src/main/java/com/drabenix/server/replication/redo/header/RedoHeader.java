package com.drabenix.server.replication.redo.header;

/** RedoHeader defines the contract that all entries will have in their log record.
 *  some things that are common amgmon all resources are:
 *  1. length of header
 *  2. unique id
 *  3. operation type
 *  
 */
public interface RedoHeader {

	/**
	 * the key look up for the entry
	 */
	public byte[] getInternalEntryId();
	
	/**
	 * the operation type of the transaction.
	 */
	public byte getOperationType();
	
	/**
	 * the second level operation type of the transaction.
	 */
	public byte getOperationLevel();
	
	/**
	 * the length of this header
	 */
	public int getHeaderLength();
	
	
	/**
	 * set the internal entry id by parsing the original
	 * entryString
	 * @param entry
	 */
	public void setInternalEntryId(String entry);
	
}
