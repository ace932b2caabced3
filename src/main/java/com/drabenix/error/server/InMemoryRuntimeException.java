package com.drabenix.error.server;

/**
 * The server in-memory module will throw this exception.
 */
public class InMemoryRuntimeException extends com.drabenix.error.ServerRuntimeException {
	
	
	
/**
* Constructor allows setting of error code and messages.
* 
*/	
	public InMemoryRuntimeException(String errorCodeSet, String messageSet) {
		// The error code and message are passed unchanged to the server runtime exception, which
		// stores them.
		super(errorCodeSet, messageSet);
	}
	
	
/**
* Constructor allows setting of error code and messages.
* 
*/	
	public InMemoryRuntimeException(String errorCodeSet, String messageSet, Throwable causeSet) {
		// The cause is passed up with the code and message, so the original failure stays
		// reachable.
		super(errorCodeSet, messageSet, causeSet);
	}
	
	
	
	
	

	
}
