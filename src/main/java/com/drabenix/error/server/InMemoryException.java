package com.drabenix.error.server;

/**
 * The server in-memory module will throw this exception.
 */
public class InMemoryException extends com.drabenix.error.ServerException {
	
	
	
/**
* Constructor allows setting of error code and messages.
* 
*/	
	public InMemoryException(String errorCodeSet, String messageSet) {
		// The error code and message are passed unchanged to the server exception. Subclasses
		// supply fixed codes here.
		super(errorCodeSet, messageSet);
	}
	
	
/**
* Constructor allows setting of error code and messages.
* 
*/	
	public InMemoryException(String errorCodeSet, String messageSet, Throwable causeSet) {
		// The cause is passed up with the code and message, so the original failure stays
		// reachable.
		super(errorCodeSet, messageSet, causeSet);
	}
	
	
	
	
	

	
}
