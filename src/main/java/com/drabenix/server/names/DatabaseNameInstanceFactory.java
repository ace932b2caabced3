/*
 * Hands out DatabaseName instances, reusing the cached one for a name when present and otherwise
 * building a new one, whose constructor adds itself to the cache if its Id resolves.
 */
package com.drabenix.server.names;

import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;

/***************************************
 * Class to manage the lifecycle of DatabaseName's
 */
public class DatabaseNameInstanceFactory {
	private static final DatabaseNameInstanceFactory M_INSTANCE = new DatabaseNameInstanceFactory();
	
    /**
     * Gets the instance of the factory.
     */
    public static final DatabaseNameInstanceFactory getInstance() {
        return M_INSTANCE;
    }
	
	public DatabaseName getName(String name) {
		DatabaseName n = null;
		
		try {	
			Object o = CacheManager.getInstance().get(name, CacheType.DATABASE_NAME_CACHETYPE);
			
			if(o ==  null) {
			    // Rechecks the cache under a lock on the interned name so two threads that miss
			    // together do not both build an instance.
			    synchronized(name.intern()) {
			        o = CacheManager.getInstance().get(name, CacheType.DATABASE_NAME_CACHETYPE);
			        
			        if(o == null) {
			            n = new DatabaseName(name);
			        }
			        else {
			            n = (DatabaseName)o;
	                }
			    }
			}
			else {
		        n = (DatabaseName)o;
		    }
			
        }
		catch(Exception e) {
		    // Any cache or lookup error falls back to a fresh instance built outside the lock.
		    n = new DatabaseName(name);
        }
		
		return n;
	}
}
