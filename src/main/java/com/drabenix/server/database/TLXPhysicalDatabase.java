/*
 * Creates and deletes the physical storage for one database id. It does this by passing the id
 * string to a TLXDatabaseOperations instance that each object builds for itself.
 */
package com.drabenix.server.database;

import com.drabenix.error.tlx.DatabaseCreateException;
import com.drabenix.error.tlx.DatabaseDeleteException;
import com.drabenix.server.dsa.tlx.jni.DatabaseQueryOperations;
import com.drabenix.server.dsa.tlx.jni.TLXDatabaseOperations;
import com.drabenix.server.names.Id;

/**
 * An implementation of PhysicalDatabase for a TLX database.
 */
public class TLXPhysicalDatabase implements PhysicalDatabase
{
	private Id m_databaseId;
	private DatabaseQueryOperations m_databaseQueryOperation = new TLXDatabaseOperations();
	
	protected TLXPhysicalDatabase()
	{
		// With no id, delete throws DatabaseDeleteException with the argument "null".
		this(null);
	}
	
	/**
	 * @param id the id of the database
	 */	
	public TLXPhysicalDatabase(Id id)
	{
		m_databaseId = id;
	}
	
	 /**
     * Deletes the physical database.
     * 
     * @throws DatabaseDeleteException
     */
	public void delete() throws DatabaseDeleteException
    {
        // A null id would otherwise fail on getId, so here it is reported as a delete error
        // instead.
        if(m_databaseId == null)
        {
            DatabaseDeleteException dde = new DatabaseDeleteException();
            dde.setArguments(String.valueOf(m_databaseId));
            throw dde;
        }
        
        getDelegatingDatabaseOperations().delete(m_databaseId.getId());
    }
    
    /**
     * Creates a new database.
     * 
     * @throws DatabaseCreateException
     */
	public void create() throws DatabaseCreateException
	{
		// There is no null check here, so an object built with no id throws NullPointerException
		// from getId.
		getDelegatingDatabaseOperations().create(m_databaseId.getId(), "$(collections)/");
	}
	
	/**
	 * Both create and delete go through this accessor.
	 */
	private DatabaseQueryOperations getDelegatingDatabaseOperations()
	{
		return m_databaseQueryOperation;
	}
}
