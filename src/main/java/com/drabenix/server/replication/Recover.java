package com.drabenix.server.replication;

import com.drabenix.error.TLException;

/**
 * SubscriberRecoverer implements this and acts only when the server is a subscriber.
 */
public interface Recover {

	/**
	 * will attempt to recover any uncommitted transactions to guarantee transaction processing.
     *
     * @throws TLException
     */
	public void recover() throws TLException;
	
}
