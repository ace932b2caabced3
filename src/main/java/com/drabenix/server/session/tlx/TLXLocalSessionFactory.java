package com.drabenix.server.session.tlx;

import com.drabenix.server.session.LocalSession;
import com.drabenix.server.session.LocalSessionFactory;

/**
 * Implements {@link com.drabenix.server.session.LocalSessionFactory} as a basic (non-pooled) factory for use locally.
 * Creates the TLXLocalSession implementation.
 */
public class TLXLocalSessionFactory implements LocalSessionFactory{
	/**
	 * Create a local session.
	 * 
	 */
	public LocalSession createLocalSession(Object id)
	{
		// Not pooled: every call builds a new session with its own client id, and the id object is
		// stored as given.
		LocalSession localSession = null;
		
		//Create the LocalSession	
		localSession = new TLXLocalSession(id);
		
		return localSession;
	}
}
