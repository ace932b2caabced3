package com.drabenix.util.security;

import com.drabenix.error.TLException;
import com.drabenix.util.AuthenticationObject;

/**
 * Authenticates a connector's credentials against the server.
 */
public interface AuthenticationHandler {

	/**
	 * Opens a session for the credentials (an {@link AuthenticationObject}) and answers with its id
	 * and idle timeout, or null when they are refused.
	 */
	AuthenticationObject authenticate(Object credentials) throws TLException;

	/** Metadata about the server for the connector; null when there is none. */
	default String acquireEISMetaData(Object info) throws Exception {
		return null;
	}
}
