/*
 * Turns the given protocol session data into a LocalSession.
 */
package com.drabenix.server.session;

public interface LocalSessionFactory {
	LocalSession createLocalSession(Object protocolSessionData);
}
