/*
 * Hands out one shared Database object per id from the database cache, building a DatabaseImpl and
 * caching it on the first request for that id. A lookup without locking serves the common case;
 * only a cache miss takes a lock and looks again. exists asks the server's database engine instead
 * of the cache.
 */
package com.drabenix.server.database;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CacheErrorException;
import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.DatabaseGetNewInstanceException;
import com.drabenix.server.Server;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;

public class DatabaseInstanceFactory
{
	private static final DatabaseInstanceFactory INSTANCE = new DatabaseInstanceFactory();
	
    /**
     * Return the singleton instance
     * 
     * @return the factory instance
     */
    public static DatabaseInstanceFactory getInstance()
    {
        return INSTANCE;
    }	
    
    /**
     * Returns the cached database for the id, creating and caching it if needed.
     */
    public static Database getDatabase(Id id) throws DatabaseErrorException
    {
    	Database db = null;
    	try
    	{
    		db = CacheManager.get(id, CacheType.DATABASE_CACHETYPE);
    	
	    	if (db == null)
	    	{
	    		// Interning makes equal id strings share one monitor, so callers for the same id
	    		// wait on each other while callers for different ids do not.
	    		synchronized(id.getId().intern())
	    		{
	    			// Looking again under the lock means a caller who waited here finds the entry
	    			// the first caller added and does not build a second instance.
	    			db = CacheManager.get(id, CacheType.DATABASE_CACHETYPE);
	    			if (db == null)
	    			{
	    				db = new DatabaseImpl(id);
	    				CacheManager.add(db, id, CacheType.DATABASE_CACHETYPE, false);
	    			}
	    		}	    		
	    	}   
    	}
    	catch(CacheErrorException e)
    	{
    		// Cache failures from either lookup or the add are rethrown as a database error
    		// carrying the id string.
    		DatabaseErrorException dee = new DatabaseGetNewInstanceException(e);
    		dee.setArguments(id.getId());
    		throw dee;    		
    	}
    	return db;
    }
    
    public static boolean exists(DatabaseId id)
    {
        boolean exists = false;
        try
        {
            exists = Server.getInstance().getDatabaseEngine().getDatabase(id).exists();
        }
        catch(TLException e)
        {
            // Any TLException is only logged at debug level, so the method then reports false, the
            // same as a database that does not exist.
            TraceLogMessage.debug(e);
        }
        return exists;
    }  
}
