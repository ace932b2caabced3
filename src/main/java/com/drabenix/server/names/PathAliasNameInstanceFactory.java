/*
 * Returns PathAliasName instances through a static getName that reuses the path-alias name cache
 * and builds a new instance on a miss; the INSTANCE singleton is not needed to call it.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.NameCreationException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;

/***************************************
 * Class to manage the lifecycle of PathAliasName's
 */
public class PathAliasNameInstanceFactory {
	private static final PathAliasNameInstanceFactory INSTANCE = new PathAliasNameInstanceFactory();
	
    /**
     * Gets the instance of the factory.
     * 
     * @return PathAliasNameInstanceFactory
     */
    public static PathAliasNameInstanceFactory getInstance() {
        return INSTANCE;
    }
	
	public static PathAliasName getName(String name) throws NameCreationException {
		PathAliasName n = null;
		
		try {	
			Object o = CacheManager.get(name, CacheType.PATHALIAS_NAME_CACHETYPE);
			
			if(o ==  null) {
			    // Second cache read under a lock on the interned name, so a thread that waited
			    // sees the instance the first thread cached instead of building its own.
			    synchronized(name.intern()) {
			        o = CacheManager.get(name, CacheType.PATHALIAS_NAME_CACHETYPE);
			        
			        if(o == null) {
			            n = new PathAliasName(name);
			        }
			        else {
			            n = (PathAliasName)o;
	                }
			    }
			}
			else {
		        n = (PathAliasName)o;
		    }
			
        }
		catch(Exception e) {
		    // Fallback on any error; a NameCreationException thrown here propagates to the caller.
		    n = new PathAliasName(name);
        }
		
		return n;
	}
}
