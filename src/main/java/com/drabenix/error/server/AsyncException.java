package com.drabenix.error.server;

/**
 * The server async module will throw this exception.
 */
public class AsyncException extends com.drabenix.error.ServerException {
	
	
	
/**
* Constructor allows setting of error code and messages.
* 
*/	
	public AsyncException(String errorCodeSet, String messageSet) {
		// The error code and message are passed unchanged to the server exception, which stores
		// them.
		super(errorCodeSet, messageSet);
	}
	
	
/**
* Constructor allows setting of error code and messages.
* 
*/	
	public AsyncException(String errorCodeSet, String messageSet, Throwable causeSet) {
		// The cause is handed to the parent as given, so the underlying failure stays attached to
		// this error.
		super(errorCodeSet, messageSet, causeSet);
	}
	
	
	
	
	

	
}
