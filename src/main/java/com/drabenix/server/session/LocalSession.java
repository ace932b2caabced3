package com.drabenix.server.session;

import com.drabenix.error.TLException;
import com.drabenix.error.server.LocalSessionException;

import javax.transaction.xa.XAResource;

/**
 * Protocol-level session handle. Acquire nests, so each acquire needs its own release. Release
 * never ends the session; terminate does the cleanup.
 */
public interface LocalSession {
	// Acquires a session for the client.
	// Sessions support nested acquisition (i.e. acquire may be
	// called by a client whose session has already been acquired).
	void acquire() throws LocalSessionException;
	Object getIdentifier();
	// Releases the session for another client to use.
	// This does not terminate the session.
	void release() throws LocalSessionException;
	// Cleans up in advance of termination
	void terminate() throws LocalSessionException;
	// Called when transaction that session is blocked on is complete
	void notifyTransactionComplete() throws LocalSessionException;

	LocalSession copy() throws TLException;

	/** 
	 * Returns an XAResource representation of this LocalSession.
	 * The returned XAResource corresponds to a subordinate of this
	 * local session.
	 * If the system is not in a distributed transaction, or if this
	 * session doesn't support TM callbacks (XAResource implementation),
	 * null is returned.
	 * 
	 * If the create flag is set to true, a new XAResource is returned
	 * even if the local session already implements the interface.
	 * @param createNew if set to true, always return a new XAResource object;
	 * if set to false, create a resource only if the local session doesn't 
	 * already implement the XAResource interface.
	 * @return the new XAResource or null
	 */
	XAResource getResource(boolean createNew);
}
