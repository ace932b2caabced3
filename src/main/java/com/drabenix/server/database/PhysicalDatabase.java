package com.drabenix.server.database;

import com.drabenix.error.tlx.DatabaseCreateException;
import com.drabenix.error.tlx.DatabaseDeleteException;

/**
 * Describes the methods necessary to create or delete a physical database.
 */
public interface PhysicalDatabase
{
	/**
	 * Deletes the physical database.
	 * 
	 * @throws DatabaseDeleteException
	 */
	public abstract void delete() throws DatabaseDeleteException;

	/**
	 * Creates a new database.
	 * 
	 * @throws DatabaseCreateException
	 */
	public abstract void create() throws DatabaseCreateException;

}
