/*
 * Hands out GroupName instances per name, returning the cached instance when the group-name cache
 * holds one and otherwise constructing one, which enters the cache only if its group Id resolves.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;

/***************************************
 * Class to manage the lifecycle of GroupName's
 */
public class GroupNameInstanceFactory {
	private static final GroupNameInstanceFactory M_INSTANCE = new GroupNameInstanceFactory();
	
    /**
     * Gets the instance of the factory.
     */
    public static final GroupNameInstanceFactory getInstance() {
        return M_INSTANCE;
    }
	
	public GroupName getName(String name) throws NameCreationException {
		GroupName n = null;
		
		try {	
			Object o = CacheManager.getInstance().get(name, CacheType.GROUP_NAME_CACHETYPE);
			
			if(o ==  null) {
			    o = CacheManager.getInstance().get(name, CacheType.GROUP_NAME_CACHETYPE);
			    
			    if(o == null) {
			        synchronized(name.intern()) {
		    			// Construction runs the group Id lookup, here held under a lock on the
		    			// interned name.
		    			n = new GroupName(name);
			        }
			    }
			    else {
			        n = (GroupName)o;
			    }
			}
			else {
		        n = (GroupName)o;
		    }
			
        }
		catch(Exception e) {
		    // Fallback when anything above fails; a NameCreationException from this constructor
		    // reaches the caller.
		    n = new GroupName(name);
        }
		
		return n;
	}
}
