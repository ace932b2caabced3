package com.drabenix.server.names;

import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.NameCreationException;
import com.drabenix.error.server.UserIdLookupFailedException;
import com.drabenix.error.server.UserIdNotFoundException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineUserEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

/*
 * An immutable name for a XDMS User. Each user must have a name that
 * is unique within the given user collection.
 */
public class UserName extends DocumentName {
    /** 
     * the user id for this user name
     */
	private Id m_userId;
	
	/**
	 * UserNames should be created using UserNameInstanceFactory.
	 * @param name
	 * @throws NameCreationException
	 */
	protected UserName(String name) throws NameCreationException {
		super(CollectionName.USER_COLLECTION, name);
		
		try {
			// The id is resolved eagerly. On failure the id stays null and getAssociatedId retries
			// later.
			getUserUniqueId();
        }
		catch(IdLookupException idle) {
            m_userId = null;
        }
	}
	
	/**
	 * Returns the UserId corresponding to this name
	 * 
	 * @return the correct UserId
	 * @throws IdLookupException
	 */
	@Override
	public Id getAssociatedId() throws IdLookupException {
	    return getUserUniqueId();
    }

	protected Id getUserUniqueId() throws IdLookupException {
        if(m_userId == null) {
            try {
                // Locking on the interned name serialises the query for the same user name across
                // instances.
                synchronized(getName().intern()) {
                    DetermineUserEntryIdProcedure determineUserEntryIdProcedure = new DetermineUserEntryIdProcedure(getName());
                    DocumentIdStringResultSet rs = new DocumentIdStringResultSet();
                    determineUserEntryIdProcedure.execute(ServerRuntime.getInstance(), rs);
                   List l = rs.getResults();
                    
                    if(l.isEmpty()) {
                        UserIdNotFoundException e = new UserIdNotFoundException();
                        e.setArguments(getName());
                        throw e;
                    }
                    
                    // When several entries match, only the first result is used.
                    m_userId = new UserId(l.get(0).toString());
                    // The name is cached only after its id is resolved.
                    CacheManager.add(this, getName(), CacheType.USER_NAME_CACHETYPE, false);
                }
            }
            catch(Exception e) {
                // Any failure, including the not-found thrown above, is wrapped in
                // UserIdLookupFailedException with the name.
                UserIdLookupFailedException ne = new UserIdLookupFailedException(e);
                ne.setArguments(getName());
                throw ne;
            }
        }
        
        return m_userId;
    }	
	
	
}
