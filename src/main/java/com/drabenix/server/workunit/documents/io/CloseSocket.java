package com.drabenix.server.workunit.documents.io;

/**
 * A response stream over a client connection that can drop the connection, as is done when a
 * response could not be written.
 */
public interface CloseSocket {

	/** Closes the connection the stream writes to. */
	void closeSocket();
}
