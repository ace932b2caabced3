package com.drabenix.server.database;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DatabaseAlreadyExistsException;
import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.DatabaseReadException;
import com.drabenix.error.server.DatabaseWriteException;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.util.List;

/**
 * Contract for a database. It covers the name, description and grant list, lookup of its
 * collections by id, by name or by internal entry id, and saving and deleting through a
 * QueryRuntime. Every database is also Permissible and Exportable. ADMIN_DATABASE_ID fixes the
 * admin database to the id "admin". Callers comparing against the admin database should use that
 * constant rather than build their own id.
 */
public interface Database extends com.drabenix.server.security.Permissible,com.drabenix.server.module.metadataexport.Exportable {
    /**
     * The id of the Admin database.
     */
    public static final Id ADMIN_DATABASE_ID =
        new DatabaseId("admin");

    /**
     * Deletes new database from system.
     * @param runtimeStack corresponds to runtime stack 
     * @throws DatabaseErrorException if an error occurs during deletion.
     */
    public void delete(QueryRuntime runtimeStack) throws DatabaseErrorException;

    /**
     * Get the Collection
     * @param cid corresponds to the Collection Id.
     * @return a collection.
     * @throws CollectionException if collection does not exist.
     */
    public com.drabenix.server.collections.Collection getCollection(Id cid)
        throws CollectionException;

    /**
     * Get the Collection
     * @param cname corresponds to the Collection Name.
     * @return a collection.
     * @throws CollectionException if collection does not exist.
     */
    public com.drabenix.server.collections.Collection getCollection(Name cname)
        throws CollectionException;

    /**
     * Get Collection associated with Internal EntryId.
     * @param internalEntryId Internal EntryId to get collection from.
     * @return Collection associated with the Internal EntryId.
     * @throws CollectionException if collection does not exist in this database.
     */
    public com.drabenix.server.collections.Collection getCollection(InternalEntryId internalEntryId)
        throws CollectionException;

    /**
     * Get the number of collections in corresponding database.
     * @param runtimeStack corresponds to QueryRuntime
     * @return number of collections in the database.
     * @throws TLException if an error occurs.
     */
    public int getCollectionCount(QueryRuntime runtimeStack) throws TLException;

    /**
     * Return grant list associated with this database.
     * This may be an empty list.
     * @return grant list that corresponds to this database.
     */
    public com.drabenix.server.dataobjects.GrantList getPermissions();

    /**
     * Return name of this database.
     * If there is no name return the empty name.
     * @return the name of this database.
     */
    public Name getName();

    /**
     * Gets the database desription.
     * @return the database description.
     */
    public String getDescription();

    /**
     * Saves and marshalls database descriptor to disk
     * @param runtimeStack corresponds to QueryRuntime
     * @throws DatabaseWriteException 
     */
    public void save(QueryRuntime runtimeStack) throws DatabaseWriteException;

    /**
     * Return id associated with this database.
     * If there is no associated id return the empty id.
     * @return the database id.
     */
    public DatabaseId getDatabaseId();

    /**
     * Get the input sequence of the corresponding database.
     * @param runtimeStack corresponds to QueryRuntime 
     * @return the root input sequence of the corresponding database.
     * @throws DatabaseReadException
     */
    public InputSequence getInputSequenceForRead(QueryRuntime runtimeStack)
        throws DatabaseReadException;

    /**
     * Sets the name description.
     * @param description corresponds to the database description.
     */
    public void setDescription(String description);

    /**
     * Sets databse name.
     * @param name corresponds to the users templeX id to be used to reference this database.
     * @throws DatabaseAlreadyExistsException if database exists.
     * @throws DatabaseErrorException if database error occurs.
     */
    public void setName(String name) throws DatabaseAlreadyExistsException,
        DatabaseErrorException;

    /**
     * Return a boolean indicating whether this database contains
     * administrative information or not.
     * @return true if database contains administrative information.
     */
    public boolean isAdministrative();

    /**
     * Return a boolean indicating whether this database is internal
     * to the system.
     * @return true if this database is internal.
     */
    public boolean isInternal();

    /**
     * Get the DatabaseDescriptor of this Database.
     * @return dbdesc the DatabaseDescriptor associated with this Database.
     * @throws DatabaseReadException if failure to read from database. 
     */
    public DatabaseDescriptor getDescriptor() throws DatabaseReadException;


    /*
     * Retrieves the collection ids of the children of the current database.
     */
    public List<CollectionId> retrieveChildrenCollectionId(QueryRuntime runtimeStack) 
    	throws TLException;
}// end Database
