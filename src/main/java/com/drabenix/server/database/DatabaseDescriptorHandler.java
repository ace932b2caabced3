package com.drabenix.server.database;

import com.drabenix.error.server.DatabaseAlreadyExistsException;
import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.DatabaseMarshallingException;
import com.drabenix.error.server.DatabaseOperationFailedException;
import com.drabenix.error.server.DatabaseValidationException;
import com.drabenix.error.server.DatabaseWriteDescriptorException;
import com.drabenix.error.server.DatabaseWriteException;
import com.drabenix.error.server.GroupReadException;
import com.drabenix.error.server.TLSPermissionConstantInvalidException;
import com.drabenix.error.server.TLSPermissionConstantLookupException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.entryid.TigURLConnection;
import com.drabenix.server.groups.GroupInstanceFactory;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DatabaseNameInstanceFactory;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.io.IO;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * This class handles all interaction with the file system for the
 * <code>DatabaseDescriptor</code>.
 */
final class DatabaseDescriptorHandler {

    /**
     * The leading slash makes this path absolute from the classpath root, not relative to the
     * package of DatabaseDescriptor.
     */
    private static final String BOOTSTRAP_ADMIN_DATABASE_PATH= "/com/drabenix/server/bootstrap/xml/admindatabasedocument.xml";
    private DatabaseDescriptor m_databaseDescriptor;
    /**
     * This cache is shared by every handler loaded from the jar. All of them hold this same
     * instance, so a change made through one is seen by the others.
     */
    private static DatabaseDescriptor 
    m_bootstrapDatabaseDescriptorFromJar;

    /**
     * Sentinel returned by indexOfGrantInGrantList. Real indices are 0 or greater.
     */
    protected static final int PERMISSION_NOT_FOUND=-1;

    /**
     * Private Constructor
     * Wraps the given descriptor.
     */
    private DatabaseDescriptorHandler(DatabaseDescriptor desc){
        // The descriptor is wrapped as is, so changes made through this handler act on the
        // caller's object.
        m_databaseDescriptor = desc;
    }


    /**
     * Default constructor for use when creating a new database.
     * Starts with an empty descriptor.
     */
    protected DatabaseDescriptorHandler() {
        this (new DatabaseDescriptor());
    }

    /**
     *  Getter for the database's descriptor.
     *
     * @return descriptor for the database
     */
     protected DatabaseDescriptor getDescriptor(){
        return m_databaseDescriptor;
     }
     
    /**
     * Loads the descriptor either from the bootstrap jar (admin database)
     * or from disk.
     */
	protected DatabaseDescriptorHandler(Id id, boolean admindb) throws DatabaseErrorException{
        // When admindb is true the id is ignored and the bootstrap descriptor is used.
        loadDescriptor(id, admindb);
    }
		
    /**
     * Sets the grant list of the database descriptor.
     * @param grantList the new grant list.
     */
    protected void setPermissions(GrantList grantList) {
        m_databaseDescriptor.setPermissions(grantList);
    }


    /**
     * Add Grant associated with grantList to database's Grant list.
     * Note:  Does not overwrite existing Grants.
     *        Does nothing if the Grant already exists.
     *        If a permisison already exists in Grant List but a group does not
     *        then the group is added to permission.
     * @param grantList corresponds to that GrantList to be added to Database 
     *  Grant List.
     * @throws GroupReadException if a failure to read a group occurs.
     * @throws TLSPermissionConstantLookupException when the permission in Grant
     * is invalid.
     * @throws TLSPermissionConstantInvalidException when the permission in
     * Grant is not a supported permission for a database.
     */
    protected void grantPermissions(GrantList grantList) throws
        GroupReadException,
        TLSPermissionConstantLookupException,
        TLSPermissionConstantInvalidException {

        // The assert only runs when assertions are enabled. Otherwise a null list fails at
        // getGrant.
        assert grantList != null;

        Grant grant[] = grantList.getGrant();
        // Grants are verified and merged one at a time. If a later grant fails verification, the
        // earlier ones stay merged.
        for (int i = 0; i < grant.length; i++) {
            // verify grant to be added is valid
            verifyGrant(grant[i]);
            // insert valid Grant/group pair into existing GrantList
            addGrantToGrantList(grant[i]);
        } // for

    } // grantPermissions

    /**
     * Returns the grant list.
     * If there is no grant list return an empty grant list.
     * @return the grantList of the database.
     */
    protected GrantList getPermissions() {
        GrantList gl = null;
        // The fallback list is not stored in the descriptor, so grants added to it are not kept.
        if (null != m_databaseDescriptor && 
            null != m_databaseDescriptor.getPermissions()) {
            gl = m_databaseDescriptor.getPermissions();
        } // if
        else {
            gl = new GrantList();
        } // else

        return gl;
    } // getPermissions

    /**
     * Setter for databaseDesc Name. 
     * If the newName is identical to current name, the call is ignored.
     * If newName is not valid the call is ignored.
     * @param newName corresponds to new Database Name.
     * @return true if set name succeeded, false otherwise.
     * @throws DatabaseAlreadyExistsException if database name already exists.
     */
    protected boolean setName(String newName)
            throws DatabaseAlreadyExistsException {

        // A null or empty name returns false and changes nothing.
        boolean valid = isNewNameValid(newName);
        if (valid) {
            // Check to see if new name is the same as old name.
            if (!newName.equals(m_databaseDescriptor.getName())) {
                verifyNameNotInUse(newName);
                m_databaseDescriptor.setName(newName);
                valid = true;
            } // if
        } // if
        return valid;
    } // setName


    /**
     * Set database description.
     * @param newDescription corresponds to database description
     */
    protected void setDescription(String newDescription) {
        m_databaseDescriptor.setDescription(newDescription);
    } // setDescription


    /**
     * Return nme of database.
     * If there is no descriptor return null.
     * @return the name of this database.
     */
    protected String getName() {
        // Returns null only when there is no descriptor. The descriptor's own name may also be
        // null.
        String name = null;
        if (m_databaseDescriptor != null) {
            name = m_databaseDescriptor.getName();
        } // if       
        return name;
    } // getName

    /**
     * Gets the database Name object. If the database has no name then Name.NO_NAME is returned
     * @return the Name.NO_NAME or a DatabaseName for this Id.
     */    
    protected Name getDatabaseName(){
    	// A missing name maps to Name.NO_NAME instead of a factory lookup.
    	if(getName() == null){
    		return Name.NO_NAME;
    	}
    	else{
    		return DatabaseNameInstanceFactory.getInstance().getName(getName());
    	}
    }

    /**
     * Returns the database description.
     * @return database description.
     */
    protected String getDescription() {
        return m_databaseDescriptor.getDescription();
    }

    /**
     * Determines whether the new name is in valid format. The name
     * must be non-null and at least one character long.
     * @param newName corresponds to name of new database.
     * @return true if the new name is understood to be valid, false otherwise.
     */
    private static boolean isNewNameValid(String newName) {
        boolean valid = false;
        if (newName != null) {
            // Only length is checked, so "" is rejected but " " is accepted.
            if (newName.length() > 0) {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Writes this database descriptor to disk.
     * @param entryId the EntryId of the Collection where
     * this <code>DatabaseDescriptor</code> should be or is written to disk.
     * @param update boolean: true if this is an update operation, meaning
     * that a DatabaseDescriptor already exists. False will mean that a new
     * descriptor should be inserted.
     * @return the DatabaseId of the new database if an insert took place.
     * @throws DatabaseWriteException if something is wrong with this database
     * or its associated descriptor.
     */
    protected DatabaseId writeToDisk(InternalEntryId entryId, boolean update)
        throws DatabaseWriteException {

            // This flag lets the finally block leave system mode only if it was entered. Failures
            // in toUrl or openConnection happen before any mode switch.
            boolean inSystemMode = false;
            DatabaseId newDatabaseId = null;
            // Any exception, checked or unchecked, is rethrown as
            // DatabaseWriteDescriptorException.
            try {
                // write the descriptor to disk

                // Connect to the proper Collection
                InternalEntryId eid = entryId;  
                URL url = eid.toUrl();
                URLConnection connection = url.openConnection();
                // Specify update or insert depending on whether the
                // descriptor already exists.
                connection.setRequestProperty(TigURLConnection.REQUEST_OPERATION_KEY,
                    update ? TigURLConnection.UPDATE_OPERATION :
                    TigURLConnection.INSERT_OPERATION);

                // System mode is entered after the operation is chosen and before the output
                // stream is opened, so the whole write runs in system mode.
                RequestStateManager.getUserSession().enterSystemMode();
                inSystemMode = true;

                // Should throw if problem
                OutputStream outputStream = connection.getOutputStream();
                try {

                // Write the descriptor out to the collection
                OutputStreamWriter writer = new OutputStreamWriter(outputStream);
                Marshaller dbMarshaller = new Marshaller(writer);

                // Specify whether the marshalled document should contain
                // the standard XML prolog (version and encoding).
                dbMarshaller.setMarshalAsDocument(false);
                dbMarshaller.marshal(m_databaseDescriptor);
    
                outputStream.flush();
                } finally {
                    outputStream.close();
                }

                // only retrieve I_ID from URL if we're INSERTING a database
                // (I_ID from which to build DatabaseId)
                if (!update) {
                    // On insert the URL is read back after the write. Its document id becomes the
                    // database id, so a database id always equals the id of its descriptor
                    // document in the database collection.
                    InternalEntryId updateId = new InternalEntryId(connection.getURL());
                    newDatabaseId = new DatabaseId(updateId.getDocumentId().getId());

                }
            } catch (Exception e) {
                // Whatever caused the exception, the database isn't created properly.
                 throw new DatabaseWriteDescriptorException(e);
            } finally {
                if (inSystemMode){
                    RequestStateManager.getUserSession().returnToUserMode();
                } // if
            }

            // Null when update is true.
            return newDatabaseId;
        }// end writeToDisk


    /**
     * Loads the <code>DatabaseDescriptor</code> (which is object
     * <code>DatabaseDescriptor</code>) from the XML database descriptor file.
     * @param id - the id of the database being loaded. This is ignored if
     * loading from the jar.
     * @param fromJar Are we loading from bootstrap?
     * @throws DatabaseErrorException if the database id is not found or an
     * exception occurs while unmarshalling/marshalling the descriptor.
     */
    private void loadDescriptor(Id id, boolean fromJar)
        throws DatabaseErrorException {

        if (fromJar) {
            loadFromJar();
        } else {
            loadFromDisk (id);
        }
    } // loadDescriptor



    /**
     * Loads the DatabaeDescriptor from the classpath. This method will only
     * be used to bootstrap the admindatabase.
     * @throws DatabaseErrorException if an exception occurs while
     * unmarshalling
     */
    private void loadFromJar() throws DatabaseErrorException {
        InputStream is = null;
        // The jar resource is unmarshalled at most once. If unmarshalling throws, the cache stays
        // null and the next call tries again.
        if (m_bootstrapDatabaseDescriptorFromJar == null) {
            try {
                is = DatabaseDescriptor.class.getResourceAsStream(
                    DatabaseDescriptorHandler.BOOTSTRAP_ADMIN_DATABASE_PATH);

                m_bootstrapDatabaseDescriptorFromJar = DatabaseDescriptor.
                    unmarshalDatabaseDescriptor(new InputStreamReader(is));
            } catch (MarshalException me) {
                DatabaseMarshallingException dbME= 
                    new DatabaseMarshallingException();
                dbME.setArguments(me.getMessage());
                throw dbME;
            } catch (ValidationException ve) {
                DatabaseValidationException dbVE = 
                    new DatabaseValidationException();
                dbVE.setArguments(ve.getMessage());
                throw dbVE;
            } finally {
                IO.close(is);
            } 

        } // if
        // Shares the cached instance rather than a copy.
        m_databaseDescriptor = m_bootstrapDatabaseDescriptorFromJar;
    } // loadFromJar



    /**
     * Reads the descriptor document whose id is the database id, taken from the database
     * collection of the admin database.
     */
    private void loadFromDisk (Id id) throws DatabaseErrorException{
        
        Object o = null;
        try {        
            // Create a DocumentId for the given database id.
            // Get the collection Id so we can create an EntryId with which
            // to return the URL used to retrieve documents in this collection
            // by collectionid.
            InternalEntryId eid = getDatabaseCollectionEntryId();
                
            DocumentId docId = new DocumentId(eid.getCollectionId(),
                                              id.getId());
            eid.setDocumentId(docId);
   
            try {
                RequestStateManager.getUserSession().enterSystemMode();
                // The read runs in system mode, and the finally block always returns to user mode.
                m_databaseDescriptor = new InternalEntryId(docId).unmarshall(ServerRuntime.getInstance(),
                                        DatabaseDescriptor.class);
            } finally {
                RequestStateManager.getUserSession().returnToUserMode();
            }
        
        } catch (Exception e){
            // Every failure, including unmarshalling errors, is reported with the database id as
            // its argument.
            DatabaseOperationFailedException dbOFE= new DatabaseOperationFailedException(e);
            dbOFE.setArguments (id.getId());
            throw dbOFE;
        }
    } // loadFromDisk


    /**
     * Checks name against name cache to make sure the database name does not
     * already exist in the system.
     * If the name already exists, it throws an exception.
     * @param name corresponds to the name by which the database is referenced by
     * the user.
     * @throws DatabaseAlreadyExistsException if the <code>name</code> already
     * exists in the system.
     */
    private static void verifyNameNotInUse(String name)
        throws DatabaseAlreadyExistsException {
        Name dbName = DatabaseNameInstanceFactory.getInstance().getName(name);
        // A name counts as taken when the factory's Name has an associated id.
        if (dbName.hasAssocatedId())  {

            // then this name already exists.
            DatabaseAlreadyExistsException e= new DatabaseAlreadyExistsException();
            e.setArguments(name);
            throw e;
        }
    } // verifyNameNotInUse

    /**
     * Returns the InternalEntryId of the "directory" of database descriptors,
     * i.e. the database collection of the admin database.
     * @return The entryid of the "database collection".
     */
    protected static InternalEntryId getDatabaseCollectionEntryId() {
        // All database descriptors live in this one collection of the admin database.
        return new InternalEntryId(DatabaseId.ADMIN_DATABASE, CollectionId.DATABASE_COLLECTION);
    }

    /**
     * @param grant corresponds to grant for database.
     * @throws GroupReadException if a group the read fails.
     * @throws TLSPermissionConstantLookupException if lookup fails.
     * @throws TLSPermissionConstantInvalidException if the permission is invalid.
     */
    private static void verifyGrant(Grant grant) throws
        GroupReadException,
        TLSPermissionConstantLookupException,
        TLSPermissionConstantInvalidException {

        // Groups are checked first, so an unknown group throws before the permission is examined.
        verifyGroup(grant);

        Object permission = null;
        // A grant without a permission is a lookup failure, not an invalid-permission failure.
        if (grant.getPermission() != null) {
            permission = grant.getPermission();
        } // if
        else {
            throw new TLSPermissionConstantLookupException();
        } // else

        // A database accepts only the database delete, read and update
        // permissions and the collection create permission.
        if(permission != TLSPermissionConstant.DATABASE_DELETE_PERMISSION &&
           permission != TLSPermissionConstant.DATABASE_READ_PERMISSION &&
           permission != TLSPermissionConstant.DATABASE_UPDATE_PERMISSION &&
           permission != TLSPermissionConstant.COLLECTION_CREATE_PERMISSION) {

            // Permissions are compared by reference against the TLSPermissionConstant instances.
            throw new TLSPermissionConstantInvalidException();
        } // if

    } // verifyGrant


    /**
     * Verifies group names for a particular Grant. If the group cannot be
     * obtained exception is thrown.
     * @param grant corresponds to permission to be verified.
     * @throws GroupReadException when the group is not valid.
     */
    private static void verifyGroup(Grant grant) throws GroupReadException {

        String[] group = grant.getGroup();
        for (int i = 0; i < group.length; i++) {
            // The returned group is not used. The call is made only for the GroupReadException it
            // throws on an unknown group.
            GroupInstanceFactory.getGroup(group[i]);
        }

    } // verifyGroup


    /**
     * Adds grant to grant list (only add if the grant/group does not
     * already exist for the given database.
     * @param grant corresponds to grant information for database.
     **/
    protected void addGrantToGrantList(Grant grant) {

        // see if this permission already exists
        int indexOfGrant = indexOfGrantInGrantList(grant);

        // if grant for given permission does not exist, add it, otherwise
        // add group to existing permission.
        if (indexOfGrant == PERMISSION_NOT_FOUND) {
            // insert Grant into GrantList as a new Grant.
            m_databaseDescriptor.getPermissions().addGrant(grant);
        } // if
        else {
            // now add the group(s)
            addGroupsToGrant(m_databaseDescriptor.getPermissions().getGrant(
                                                                    indexOfGrant),
                             grant.getGroup());
        } // else

    } // addGrantToGrantList


    /**
     * Gets the index of a Grant that is in the GrantList.
     *
     * @param grant permission you are searching for
     * @return index of the Grant that contains this object's permission;
     *         -1 if the permission is not found.
     */
    private int indexOfGrantInGrantList(Grant grant) {
        assert grant != null;
        Grant[] grantArray =
            m_databaseDescriptor.getPermissions().getGrant();

        // Holds the found index. The loop stops at the first match, so with duplicate permissions
        // the first grant wins.
        int count = PERMISSION_NOT_FOUND;

        // loop until grant is found or the grantArray has been completely
        // examined.
        for (int i = 0; i < grantArray.length && count == PERMISSION_NOT_FOUND; i++) {
            // Compared by reference, the same way verifyGrant does.
            if (grantArray[i].getPermission() == grant.getPermission()) {
                // yes, matching permission is in the GrantList.
                // set local index variable to the Grant's index in the
                // GrantList.
                count = i;
            }
        }
        // -1 when no grant matches, including when the list is empty.
        return count;
    }//end indexOfGrantInGrantList


    /**
     * Adds to a grant the groups it does not already contain.
     * @param permissionOfDatabase the grant of the database to add the
     * groups to.
     * @param groupArray is the assumed correct list of group Strings.
     */
    protected static void addGroupsToGrant(Grant permissionOfDatabase, String[] groupArray) {

        // create a list of the current group Strings.
        List groupList =Arrays.asList(permissionOfDatabase.getGroup());

        // for each current group String determine if it is included
        for (int i= 0; i < groupArray.length; i++) {
            // Groups already on the grant are skipped, so merging the same grant twice adds
            // nothing.
            if (!groupList.contains(groupArray[i])) {
                // current group String is not included
                permissionOfDatabase.addGroup(groupArray[i]);
            } //if
        } // for
    } //addGroupsToGrant


    /**
     * Getter for the DatabaseDescriptor object, including its permissions.
     * @return <code>DatabaseDescriptor</code> descriptor for the database
     */
    public DatabaseDescriptor getDatabaseDescriptor() {
         // Returns the same live descriptor as getDescriptor, not a copy.
         return m_databaseDescriptor;
    }
}//end DatabaseDescriptorHandler
