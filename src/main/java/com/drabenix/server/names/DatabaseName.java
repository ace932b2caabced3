/*
 * Maps a database name to its database Id, resolving the Id lazily and keeping it on the instance.
 * The protected constructor tries the lookup at once and tolerates failure, while the public one
 * takes a known Id. getAssociatedId resolves by fixed name, by clustered mode or by a stored
 * procedure, and each successful resolution adds the instance to the database-name cache. delete
 * clears the held Id so the next getAssociatedId repeats the lookup.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.DatabaseIdNotFoundException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.server.Server;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineDatabaseEntryIdProcedure;
import com.drabenix.server.xquery.ServerRuntime;

import java.util.List;

/**
 * An immutable class representing a globally unique name for a database
 */
public class DatabaseName extends CacheableAbstractName {
	/** Prefix identifying internal database names. */
	public static final String PREFIX_INTERNAL_DATABASE_NAME = "{tiginternal}";
	
    /** 
     * the top level database
     */
    public static final DatabaseName DM_DATABASE = new DatabaseName("dm");
    
    /** 
     * the admin database
     */
    public static final DatabaseName ADMIN_DATABASE = new DatabaseName("admin");
    
	/**
	 * Null means not yet resolved or cleared by delete; idExists reports exactly this.
	 */
	private Id m_databaseId;
	
	/**
	 * DatabaseNames should be created using DatabaseNameInstanceFactory.
	 * @param name
	 */
	protected DatabaseName(String name) {
		// Databases sit at the top of the hierarchy, so the parent is NO_NAME.
		super(Name.NO_NAME, name);
		
		try {
		    // Eager lookup: on success the Id is stored and this instance is cached; on failure
		    // the name stays usable and the lookup is retried on the next getAssociatedId call.
		    this.getAssociatedId();
		}
		catch(IdLookupException idle) {
		    m_databaseId = null;
		}
	}
	
	/**
	 * DatabaseNames should be created using DatabaseNameInstanceFactory.
	 * @param name
	 * @param id
	 */
	public DatabaseName(String name, Id id) {
		super(Name.NO_NAME, name);
		
		// The supplied Id is taken as is: no lookup runs and the instance is not added to the
		// cache here.
		m_databaseId = id;
	}
	
	/**
	 * Returns the DatabaseId corresponding to this name
	 * 
	 * @return the correct DatabaseId
	 * @throws IdLookupException
	 */
	public Id getAssociatedId() throws IdLookupException {
	    return getDatabaseUniqueId();
    }

	protected Id getDatabaseUniqueId() throws IdLookupException {
        if(m_databaseId == null) {
            try {
                // The two fixed names need no query; this also covers the DM_DATABASE and
                // ADMIN_DATABASE constants, which resolve during class initialisation.
                if(getName().equals("admin")) {
                    m_databaseId = DatabaseId.ADMIN_DATABASE;
                    CacheManager.add(this, getName(), CacheType.DATABASE_NAME_CACHETYPE, false);
                }
                else if(getName().equals("dm")) {
                    m_databaseId = DatabaseId.DM_DATABASE;
                    CacheManager.add(this, getName(), CacheType.DATABASE_NAME_CACHETYPE, false);
                }
                else if(Server.getInstance().getDatabaseEngine().isClusteredMode()) {
                    // In clustered mode the Id is built straight from the name, without a query.
                    m_databaseId = new DatabaseId(getName()); 
                    CacheManager.add(this, getName(), CacheType.DATABASE_NAME_CACHETYPE, false);
                }
                else {
                    // Locks the interned name, the same object the factory locks, so lookups for
                    // one name run one at a time; Java monitors are reentrant, so a lookup started
                    // inside the factory's locked block does not block itself.
                    synchronized(getName().intern()) {
                        DetermineDatabaseEntryIdProcedure determineDatabaseEntryIdProcedure = new DetermineDatabaseEntryIdProcedure(getName());
                        DocumentIdStringResultSet rs = new DocumentIdStringResultSet();
                        determineDatabaseEntryIdProcedure.execute(ServerRuntime.getInstance(), rs);
                       List l = rs.getResults();
                        
                        if(l.isEmpty()) {
                            DatabaseIdNotFoundException e = new DatabaseIdNotFoundException();
                            e.setArguments(getName());
                            
                            throw e;
                        }
                        
                        // Only the first returned id is used.
                        m_databaseId = new DatabaseId(l.get(0).toString());
                        CacheManager.add(this, getName(), CacheType.DATABASE_NAME_CACHETYPE, false);
                    }
                }
            }
            catch(Exception e) {
                // Any failure, including the not-found thrown above, is rewrapped as
                // DatabaseIdNotFoundException with the name as argument, so callers see a single
                // type.
                DatabaseIdNotFoundException dne = new DatabaseIdNotFoundException(e);
                dne.setArguments(getName());
                throw dne;
            }
        }
        
        return m_databaseId;
    }
	
	/** Clears the cached database id */
	@Override
	public void delete() {
	    m_databaseId = null;
	}
	
	@Override
	public boolean idExists() {
		return m_databaseId != null;
	}
}
