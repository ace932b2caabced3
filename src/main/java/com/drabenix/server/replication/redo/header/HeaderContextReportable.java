package com.drabenix.server.replication.redo.header;

/**
 * Each header writes its fields as bytes and reads them back from the same layout.
 */
public interface HeaderContextReportable {

	
	/**
	 * get the bytes that compose the header from the concrete 
	 * HeaderContextReportable.
	 * The length of the array should be the same as the value
	 * returned from getHeaderLength() method
	 */
	public byte[] getContextToWrite();
	
	/**
     * set the context returned from a read on the log file
     * to the appropriate fields
     */
    public int setContextFromRead(byte[] readContext, int offset, int length);
	
}
