package com.drabenix.server.database;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CacheRemoveErrorException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.CollectionIdException;
import com.drabenix.error.server.DatabaseAlreadyExistsException;
import com.drabenix.error.server.DatabaseErrorException;
import com.drabenix.error.server.DatabaseOperationFailedException;
import com.drabenix.error.server.DatabaseReadException;
import com.drabenix.error.server.DatabaseReadNoInputSequenceException;
import com.drabenix.error.server.DatabaseWriteDescriptorException;
import com.drabenix.error.server.DatabaseWriteException;
import com.drabenix.error.server.GroupReadException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.IdLookupException;
import com.drabenix.error.server.PermissionChangeNotAllowedException;
import com.drabenix.error.server.TLSPermissionConstantInvalidException;
import com.drabenix.error.server.TLSPermissionConstantLookupException;
import com.drabenix.server.Server;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.concurrent.SynchronizationManager;
import com.drabenix.server.dataobjects.DatabaseDescriptor;
import com.drabenix.server.dataobjects.Grant;
import com.drabenix.server.dataobjects.GrantList;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.lock.ExclusiveUserDocumentLock;
import com.drabenix.server.lock.Lock;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.names.Name;
import com.drabenix.server.names.UserId;
import com.drabenix.server.query.filter.DatabaseFilterSelector;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineCollectionEntryIdForParentDatabaseProcedure;
import com.drabenix.server.query.storedprocedures.RetrieveUsersContainingDefaultDatabaseProcedure;
import com.drabenix.server.security.DefaultGrantListPermissions;
import com.drabenix.server.security.TLSGrantList;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.user.User;
import com.drabenix.server.user.UserInstanceFactory;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.BitVector;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.LoadOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DatabaseImpl implements Database {

	
	protected DatabaseDescriptorHandler	m_databaseDescriptorHandler;
	protected DatabaseId				m_databaseId;
	protected boolean					m_writeForUpdated;
	protected boolean					m_isNameModified;
	protected String					m_currentDatabaseName;
	protected String					m_currentDatabaseId;
	
	protected static int PERMISSION_NOT_FOUND = -1;

	private static final String NULL_STRING = "null"; //$NON-NLS-1$

	/**
	 * This bitvector will be used as a fast means to identify the TLS Permission Constants
	 * that are relevant to this object.  This is a static resource that is shared between
	 * all the instances of this object.
	 *
	 * Test the bitvector by comparing the bit at the corresponding TLSPermissionConstant.getUniqueId() location
	 */
	private static final BitVector IS_RELEVANT = new BitVector();
	/**
	 * Only these four permission constants are relevant to databases; isRelevant tests the bit at
	 * each constant's unique id.
	 */
	static
	{
		IS_RELEVANT.set(TLSPermissionConstant.COLLECTION_CREATE_PERMISSION.getUniqueId());
		IS_RELEVANT.set(TLSPermissionConstant.DATABASE_DELETE_PERMISSION.getUniqueId());
		IS_RELEVANT.set(TLSPermissionConstant.DATABASE_READ_PERMISSION.getUniqueId());
		IS_RELEVANT.set(TLSPermissionConstant.DATABASE_UPDATE_PERMISSION.getUniqueId());
	}

	public DatabaseImpl() {
		 this(Id.NO_ID.getId());
	 }

	 public DatabaseImpl(String databaseId) {
		  // Creating a new database object requires admin permission before any state is set up.
		  TLSPermission.checkAdminPermission();

		  m_databaseDescriptorHandler = new DatabaseDescriptorHandler();
		  m_writeForUpdated = false;
		  m_currentDatabaseId = databaseId;

	   }

	 protected DatabaseImpl(Id theId) throws DatabaseErrorException {
        // Requires the id to be exactly a DatabaseId, not a subclass, since the class names are
        // compared.
        assert(DatabaseId.class.getName().equals(theId.getClass().getName()));


        m_databaseId = (DatabaseId)theId;

        // The descriptor is loaded before the name is read, because getNameString reads it from
        // the handler.
        loadDescriptor();
        m_writeForUpdated = true;
        m_isNameModified = false;
        m_currentDatabaseName = getNameString();

    }
	/**
	  * Returns the grant list.
	  * @return com.drabenix.server.dataobjects.GrantList
	  */
	 public final GrantList getGrantList() {
		  return m_databaseDescriptorHandler.getPermissions();
	 }

	 /**
	  * Retrieve whether or not the specified permission is
	  * relevant to database objects.
	  *
	  * @param thePermission TLSPermissionConstant
	  * @return boolean
	  */
	 public final boolean isRelevant(final TLSPermissionConstant thePermission) {
		return IS_RELEVANT.test(thePermission.getUniqueId());
	 }

	 /**
	  * This method grants permissions to the database.
	  *
	  * @param QueryRuntime theQueryRuntime
	  * @param TLSGrantList grantList
	  * @exception TLException
	  */
	 public final void grant(final QueryRuntime theQueryRuntime,
	 							   final TLSGrantList grantList) throws TLException {

	    //note: the database name lock is acquired before the permissions are changed
	 	acquireDatabaseNameLock(getDatabaseId().getId());
		// The permission check and the restriction on update and delete grants both run before
		// anything changes, so a rejected request leaves the grant list untouched. The change
		// takes effect only after save.
		checkDatabasePermission(TLSPermissionConstant.DATABASE_UPDATE_PERMISSION);
		verifyAllowableDatabasePermissionsChangedRequest(grantList.getGrantList());
		grantPermissions(grantList.getGrantList());
		save(theQueryRuntime);
	 }
	 /**
	  * This method revokes permissions to the database.
	  *
	  * @param QueryRuntime theQueryRuntime
	  * @param TLSGrantList grantList
	  * @exception TLException
	  */
	 public final void revoke(final QueryRuntime theQueryRuntime,
	 							   final TLSGrantList grantList) throws TLException {

	    //note: the database name lock is acquired before the permissions are changed
	 	acquireDatabaseNameLock(getDatabaseId().getId());
		checkDatabasePermission(TLSPermissionConstant.DATABASE_UPDATE_PERMISSION);
		verifyAllowableDatabasePermissionsChangedRequest(grantList.getGrantList());
		revokePermissions(grantList.getGrantList());
		save(theQueryRuntime);
	 }


     /**
	  * This method sets permissions to the database.
	  *
	  * @param QueryRuntime theQueryRuntime
	  * @param TLSGrantList grantList
	  * @exception TLException
	  */
	 public final void set(final QueryRuntime theQueryRuntime,
	 							   final TLSGrantList grantList) throws TLException {

	    //note: the database name lock is acquired before the permissions are changed
	 	acquireDatabaseNameLock(getDatabaseId().getId());
		checkDatabasePermission(TLSPermissionConstant.DATABASE_UPDATE_PERMISSION);
		verifyAllowableDatabasePermissionsChangedRequest(grantList.getGrantList());
		// set merges the request into a TLSGrantList built from the current permissions, while
		// setPermissions replaces grants through replaceGrants.
		TLSGrantList merge = new TLSGrantList(getPermissions());
		merge.merge(grantList.getGrantList());
		m_databaseDescriptorHandler.setPermissions(merge.getGrantList());
		save(theQueryRuntime);
}
    
    

	public void delete(QueryRuntime theQueryRuntime) throws DatabaseErrorException {

		// Order matters: user default-database references are cleared first, then collections,
		// then the physical database, and last the descriptor. A failure in an early step stops
		// the later ones.
		removeUsersReferenceToCurrentDatabase(theQueryRuntime);

		try
		{
			//delete associated collections , one by one
			deleteAssociatedCollections(theQueryRuntime);
			Server.getInstance().getDatabaseEngine().getDatabase(m_databaseId).delete();
		}
		catch (TLException e)
		{
			DatabaseOperationFailedException ex = new DatabaseOperationFailedException(e);
			ex.setArguments(m_databaseId.getId());
			throw ex;
		}

		try
		{
			//the descriptor is deleted in system mode
			RequestStateManager.getUserSession().enterSystemMode();
			// Deleting the descriptor needs system mode; the finally block always returns the
			// session to user mode.
			deleteDatabaseDescriptor(theQueryRuntime);
		}
		finally
		{
			RequestStateManager.getUserSession().returnToUserMode();
			//remove the cache if any entry exists
			try
			{
			    // The cache entry is dropped even if deleting the descriptor failed; a failure to
			    // remove it is only logged, so it never hides the original error.
			    CacheManager.remove(m_databaseId, CacheType.DATABASE_CACHETYPE);
			}
			catch (CacheRemoveErrorException e)
			{
				TraceLogMessage.error(e);
			}
		}
	}

	public Object clone() {
		 Object d = null;

		 try {
			  if (m_databaseId != null) {
				// A clone reloads the descriptor from storage through the protected constructor,
				// so unsaved changes are not carried over.
				d = new DatabaseImpl(getDatabaseId());
			  }
			  else {
				  // Without an id (an unsaved database) the same instance is returned; if
				  // reloading fails, null is returned.
				  d = this;
			  }
		 }
		 catch (Exception e) {
		 }

		 return d;
	}
	
	public Collection getCollection(Id theId) throws CollectionException 
	{
		return CollectionInstanceFactory.getCollection(theId);
	}
	
	
	public Collection getCollection(Name theName) throws CollectionException 
	{
		try {
            return getCollection(theName.getAssociatedId());
        }
        catch (IdLookupException e) {
            throw new CollectionIdException(e);
        }
	}
	
	public Collection getCollection(InternalEntryId theEntryId) throws CollectionException 
	{
		 return getCollection(theEntryId.getCollectionId());
	}
	public int getCollectionCount(QueryRuntime theQueryRuntime)
		throws TLException
	{
        // This runs the lookup query on every call; the count is not cached.
        return retrieveCollectionsAssociatedWithCurrentDatabase(theQueryRuntime).getResults().size();
	}
	/**
	 * Returns an InputSequence instance depending on the semantics of this object
	 * instance for read-only purposes.
	 *
	 * @return InputSequence
	 */
	public InputSequence getInputSequenceForRead(QueryRuntime theQueryRuntime) throws DatabaseReadException {
		try
		{
			InternalEntryId ie = getDatabaseCollectionDescriptorDocumentEntryId();
			
			return Server.getInstance().getDatabaseEngine().getUserQueriable(theQueryRuntime,ie)
					.loadDocument(ServerRuntime.getInstance(), LoadOptions.DEFAULT);
		}
		catch (TLException e)
		{
			// Read failures are reported with the database name and not its id.
			DatabaseReadNoInputSequenceException ex = new DatabaseReadNoInputSequenceException(e);
			ex.setArguments(getNameString());
			throw ex;
		}
		
	}
	/**
      * Returns the name associated with the database.
      *
      * @return Name
      */
	public Name getName()
	{
		return m_databaseDescriptorHandler.getDatabaseName();
	}
	/**
	 * Returns the description associated with the database.
	 *
	 * @return String
	 */
	public String getDescription()
	{
		return m_databaseDescriptorHandler.getDescription();
	}

	/**
	 * Returns the unique identifer associated with the database.
	 *
	 * @return DatabaseId
	 */
	public DatabaseId getDatabaseId()
	{
		return m_databaseId;
	}

	/**
	  * Returns the GrantList associated with the database to the database.
	  *
	  * @return GrantList
	  */
	public GrantList getPermissions()
	{
		return m_databaseDescriptorHandler.getPermissions();
	}

	/**
	 * This method grants permissions to the database.
	 *
	 * @param theGrantList GrantList
	 * @exception TLSPermissionConstantInvalidException
	 * @exception TLSPermissionConstantLookupException
	 * @exception GroupReadException
	 */
	public void grantPermissions(GrantList theGrantList)
		throws GroupReadException, TLSPermissionConstantLookupException, TLSPermissionConstantInvalidException
	{
		assert(theGrantList != null);
		m_databaseDescriptorHandler.grantPermissions(theGrantList);
	}

	/**
	 * This method revokes permissions given to the database.
	 *
	 * @param theGrantList GrantList
	 * @exception TLSPermissionConstantInvalidException
	 * @exception TLSPermissionConstantLookupException
	 * @exception GroupReadException
	 */
	public void revokePermissions(GrantList theGrantList)
		throws GroupReadException, TLSPermissionConstantLookupException, TLSPermissionConstantInvalidException {

		assert(theGrantList != null);

		Grant[] grants = theGrantList.getGrant();
		for (int i = 0; i < grants.length; i++) {

			removeGrantFromGrantList(grants[i]);
		}
	}
	/**
	 *
	 * @param theGrant Grant
	 */
	protected void removeGrantFromGrantList(Grant theGrant) {

		int permLocation = indexOfGrantInGrantList(theGrant);

		// A revoke whose permission has no grant on this database is ignored.
		if (permLocation != PERMISSION_NOT_FOUND) {
			removeGroupsFromGrant(m_databaseDescriptorHandler.getPermissions().getGrant(
				permLocation),
				theGrant.getGroup());
		}
	}
	/**
	 *
	 * @param theGrant Grant
	 * @param groupNames String[]
	 */
	protected static void removeGroupsFromGrant(Grant theGrant, String[] groupNames) {

		// Group names not present on the grant are skipped rather than passed to removeGroup.
		List lookup = java.util.Arrays.asList(theGrant.getGroup());

		for (int i = 0; i < groupNames.length; i++) {
			if (lookup.contains(groupNames[i])) {
				theGrant.removeGroup(groupNames[i]);
			}
		}
	}
	/**
	 * Sets the description of the database object.
	 *
	 * @param newDescription java.lang.String
	 */
	public void setDescription(String newDescription)
	{
		checkModificationPermission();
		m_databaseDescriptorHandler.setDescription(newDescription);
	}

	/**
	 * Sets the name associated with the database object.
	 *
	 * @param theNewName java.lang.String
	 * @exception DatabaseAlreadyExistsException
	 */
	public void setName(String theNewName) throws DatabaseAlreadyExistsException
	{
		checkModificationPermission();
		verifyValidNamePriorCreation(theNewName);

		m_isNameModified = false;
		boolean isNamePreviouslySet = m_databaseDescriptorHandler.setName(theNewName);
		if (m_writeForUpdated) {
			//note: the name modified can be true ONLY if the database was first created
			m_isNameModified = isNamePreviouslySet;
		}
	}

	/**
	 * Sets the permissions associated with the database object.
	 *
	 * @param newPermissions com.drabenix.server.dataobjects.GrantList
	 */
	public void setPermissions(GrantList newPermissions)
		throws
			GroupReadException,
			TLSPermissionConstantLookupException,
			TLSPermissionConstantInvalidException
	{
		checkModificationPermission();

		TLSGrantList merge = new TLSGrantList(getPermissions());
		merge.replaceGrants(newPermissions);
		m_databaseDescriptorHandler.setPermissions(merge.getGrantList());
	}
	/**
	 * Call to save the object.  The result will be stored to the
	 * database.
	 *
	 * @throws DatabaseWriteException
	 */
	public synchronized void save(QueryRuntime theQueryRuntime) throws DatabaseWriteException
	{
		writeToDisk(theQueryRuntime);
	}

	/**
	 * This method determines whether or not this is an administrative database.
	 *
	 * @return boolean
	 */
	public final boolean isAdministrative()
	{
		return getDatabaseId().equals(ADMIN_DATABASE_ID);
	}

	/**
	 * This method determines whether or not this is an internal database.
	 *
	 * @return boolean
	 */
	public boolean isInternal()
	{
		return DatabaseFilterSelector.isDatabaseInternal(getNameString());
	}

	/**
	   * This method sets permissions to the database.
	   *
	   * @param TLSGrantList grantList
	   * @exception TLException
	   */
	  public final void setGrantList(TLSGrantList grantList) throws TLException {
            
		  setPermissions(grantList.getGrantList());
		
	  }


	public DatabaseDescriptor getDescriptor() throws DatabaseReadException
	{
		return m_databaseDescriptorHandler.getDescriptor();
	}
	
	public void generateXQueryCommands(OutputSequence out, int level,
			int indent, boolean prolog) throws TLException
	{
		
	}

	//private methods

	private boolean isAdminCollection()
	{
		return DatabaseId.ADMIN_DATABASE.getId().equals(m_databaseId.getId());
	}

	private void loadDescriptorFromDisk()
		throws DatabaseErrorException
	{
		m_databaseDescriptorHandler = new DatabaseDescriptorHandler(m_databaseId, false);
	}
	
	public List<CollectionId> retrieveChildrenCollectionId(QueryRuntime theQueryRuntime) 
		throws TLException
	{
		List results = retrieveCollectionsAssociatedWithCurrentDatabase(theQueryRuntime).getResults();
		if (!results.isEmpty())
		{
			List list = new ArrayList(results.size());
			Iterator i = results.iterator();
			while (i.hasNext())
			{
				list.add(new CollectionId(m_databaseId, i.next().toString()));
			}			
			return list;
		}
		
		// An empty result gives the immutable shared empty list, so callers must not add to it.
		return Collections.emptyList();
	}
	
	/**
	 * Helper method to retrieve collections associated with the current database name
	 * 
	 * @return DocumentIdStringResultSet
	 * @throws TLException
	 */
	
	private DocumentIdStringResultSet retrieveCollectionsAssociatedWithCurrentDatabase(QueryRuntime theQueryRuntime)
		throws TLException
	{
		// Collections are looked up by the last saved database name, not by a name set since then.
		DetermineCollectionEntryIdForParentDatabaseProcedure proc = new DetermineCollectionEntryIdForParentDatabaseProcedure(m_currentDatabaseName);
		DocumentIdStringResultSet dsr = new DocumentIdStringResultSet();
		//execute the query
		proc.execute(theQueryRuntime, dsr);


		return dsr;
	}
		
	/**
	 * Helper method to retrieve user names that reference the current database name
	 * 
	 * @return List
	 * @throws TLException
	 */
	
	private List<Object> retrieveUsersReferencingToCurrentDatabase(QueryRuntime theQueryRuntime) 
		throws TLException
	{
		RetrieveUsersContainingDefaultDatabaseProcedure proc = new RetrieveUsersContainingDefaultDatabaseProcedure(m_currentDatabaseName);
		DocumentIdStringResultSet dsr = new DocumentIdStringResultSet();
		//execute the query
		proc.execute(theQueryRuntime, dsr);
		return dsr.getResults();
	}
	
	
	/**
	 * Helper method that resets the default database of every user
	 * that references the current database
	 * 
	 * @throws DatabaseErrorException
	 */
	private void removeUsersReferenceToCurrentDatabase(QueryRuntime theQueryRuntime)
		throws DatabaseErrorException
	{
		boolean systemMode = false;
		
		try
		{
			List list = retrieveUsersReferencingToCurrentDatabase(theQueryRuntime);
			
			if (!list.isEmpty())
			{	
				// System mode is entered only when at least one user references this database, and
				// the flag ensures returnToUserMode is called only after enterSystemMode.
				RequestStateManager.getUserSession().enterSystemMode();
				systemMode = true;
				
				Lock tl = null;
				
				Iterator it = list.iterator();
				
				try
				{
					while (it.hasNext())
					{					
						//get a new user id
						UserId id = new UserId(it.next().toString());	
						//acquire exclusive lock
						tl = new ExclusiveUserDocumentLock(id);
						// Each user document is held under an exclusive lock while its default
						// database is reset to an empty entry id and saved.
						tl.acquire();
						User user = UserInstanceFactory.getUser(id);						
						
						//reset user default database
						
						user.setDefaultDatabase(new InternalEntryId());
						user.save();
					}
				}
				finally
				{
					if (tl != null)
					{
						tl.release();
					}
				}
			}
			
		}
		catch (TLException e)
		{
			DatabaseOperationFailedException ex = new DatabaseOperationFailedException(e);
			ex.setArguments(m_databaseId.getId());
			throw ex;
		}
		finally
		{
			if (systemMode)
			{
				RequestStateManager.getUserSession().returnToUserMode();
			}
		}

	}
	private void deleteAssociatedCollections(QueryRuntime theQueryRuntime) throws DatabaseErrorException
	{
		try
		{
			List<Object> list = retrieveCollectionsAssociatedWithCurrentDatabase(theQueryRuntime).getResults();
			
			if (!list.isEmpty())
			{
				int cnt = 0;
				int sz = list.size();
				
				long lockId = 0;
				String collectionName = null;
				
				while (cnt < sz)
				{
					try
					{
						CollectionId id = new CollectionId(m_databaseId, list.get(cnt).toString());
						Collection col = CollectionInstanceFactory.getCollection(id);
						collectionName  = id.getAssociatedName().getName();
						// A name lock on the collection is taken before it is deleted; a lock id
						// of 0 means none is held.
						lockId = acquireCollectionNameLock(collectionName);
						col.delete(theQueryRuntime);
					}
					catch (TLException e)
					{
						// The first collection that fails to delete aborts the loop, and the
						// remaining collections are kept.
						DatabaseOperationFailedException ex = new DatabaseOperationFailedException(e);
						ex.setArguments(m_databaseId.getId());
						throw ex;
					}
					finally
					{
						if (lockId != 0)
						{
							// The lock is released even when the delete fails. Resetting lockId to
							// 0 keeps the next collection from releasing a lock it does not hold.
							releaseCollectionNameLock(collectionName, lockId);
							lockId = 0;
						}
	
					}
					cnt++;
				}
			}
		}
		catch (TLException e)
		{
			DatabaseOperationFailedException ex = new DatabaseOperationFailedException(e);
			ex.setArguments(m_databaseId.getId());
			throw ex;
		}
	}
	
	private void deleteDatabaseDescriptor(QueryRuntime theQueryRuntime) throws DatabaseErrorException
	{
		DataSourceFile file = null;
		InternalEntryId ie = null;
		try
		{			
			ie = getDatabaseCollectionDescriptorDocumentEntryId();
			Collection c = getCollection(CollectionId.DATABASE_COLLECTION);
			file =c.openFile(theQueryRuntime, ie.getDocumentId());
			//delete database descriptor file from collection
			file.delete(theQueryRuntime);
		}
		catch (Exception e)
		{
			DatabaseOperationFailedException ex = new DatabaseOperationFailedException(e);
			if (ie != null)
			{
				ex.setArguments(ie.getDocumentId().getId());
			}
			throw ex;
		}
		finally
		{
			if (file != null)
			{
				file.close(theQueryRuntime);
			}
		}
	}
		 
	private int indexOfGrantInGrantList(Grant theGrantToMatch) {
        assert(theGrantToMatch != null);

        Grant[] grants = m_databaseDescriptorHandler.getPermissions().getGrant();

        int permLocation = PERMISSION_NOT_FOUND;

        // Permissions are compared by identity, and the first matching grant wins; the method
        // returns PERMISSION_NOT_FOUND (-1) if there is none.
        for (int i = 0; (i < grants.length) && (permLocation == PERMISSION_NOT_FOUND); i++) {

            if (grants[i].getPermission() == theGrantToMatch.getPermission()) {
                permLocation = i;
            }
        }
        return permLocation;
    }

	private void loadAdminDescriptorFromBootstrap()
		throws DatabaseErrorException
	{
		m_databaseDescriptorHandler = new DatabaseDescriptorHandler(m_databaseId, true);
	}

	private String getNameString()
	{
		return m_databaseDescriptorHandler.getName();
	}

	private void verifyValidNamePriorCreation(String theNewName)
		throws DatabaseAlreadyExistsException
	{
		// Only a new database is checked, and only for a null or empty name; an existing database
		// accepts any value here.
		if ((!m_writeForUpdated) && (theNewName == null || theNewName.length() < 1) )
		{
			DatabaseAlreadyExistsException e = new DatabaseAlreadyExistsException();
			e.setArguments(theNewName);
			throw e;
		}
	}
	/**
	 * Physically writes the object to disk.
	 *
	 * @return boolean
	 * @throws DatabaseWriteException
	 */
	private boolean writeToDisk(QueryRuntime theQueryRuntime) throws DatabaseWriteException {

		 try {
			  if (m_writeForUpdated) {

				    InternalEntryId ie = getDatabaseCollectionDescriptorDocumentEntryId();
			        m_databaseDescriptorHandler.writeToDisk(ie, m_writeForUpdated);
			        
			        // This runs before m_currentDatabaseName is refreshed, so child collections
			        // are still found under the name last saved rather than the new one.
			        removeCollectionNameCacheOnNewDatabaseName(theQueryRuntime);		        
					// The database cache entry is added with the rename flag; the flag is then
					// cleared so a later save without a rename does not repeat the collection
					// cache purge.
					CacheManager.add(this,m_databaseId, CacheType.DATABASE_CACHETYPE, m_isNameModified);

					m_isNameModified = false;
				    //update current database name
	                m_currentDatabaseName = getNameString();

			  }
			  else {
				  InternalEntryId ie = DatabaseDescriptorHandler.getDatabaseCollectionEntryId();				
				  
				  if (m_currentDatabaseId != null)
				  {
					// The descriptor document is named after the id passed to the public
					// constructor when there is one; otherwise the entry id from the handler is
					// used unchanged.
					ie.setDocumentId(new DocumentId(ie.getCollectionId(), m_currentDatabaseId));
				  }
				  
				  // On first save the default database permissions replace whatever was set on the
				  // handler, so grants made before creation do not survive.
				  m_databaseDescriptorHandler.setPermissions(DefaultGrantListPermissions.getDatabasePermissions());
				  // The database id exists only after the descriptor is written, so toString,
				  // getDatabaseCollectionDescriptorDocumentEntryId and the cache key all depend on
				  // this assignment.
				  m_databaseId = m_databaseDescriptorHandler.writeToDisk(ie, m_writeForUpdated);


				  //now we create the actual physical container
				  createPhysicalDatabaseContainer();

                  //create the database name cache
                  CacheManager.add(this,m_databaseId, CacheType.DATABASE_CACHETYPE, false);

				  // From here on the object counts as existing: later saves take the update
				  // branch, setName can mark a rename, and edits require
				  // DATABASE_UPDATE_PERMISSION.
				  m_writeForUpdated = true;
				  m_isNameModified = false;
			  }



			  //update current database name
              m_currentDatabaseName = getNameString();

			  return true;
		 }
		 catch (TLException e) {
			  throw new DatabaseWriteDescriptorException(e);
		 }
	}
	/**
	   * This method checks the permissions to ensure the appropriate permission is set.
	   *
	   * @throws SecurityException if an invalid permission is set.
	   */
	  private void checkModificationPermission() throws SecurityException {
		  // A database that has not been saved yet can be edited without any permission check; the
		  // public constructors already demanded admin permission.
		  if (m_writeForUpdated) {
			  checkPermission(TLSPermissionConstant.DATABASE_UPDATE_PERMISSION);
		  }
	  }
	  /**
	   * This method returns a new instance of an internal entry id
	   * representing the location of the database descriptor within
	   * the host system.
	   *
	   * @return InternalEntryId
	   * @exception IdCreationException
	   */
	  private InternalEntryId getDatabaseCollectionDescriptorDocumentEntryId() throws IdCreationException {
		  assert (m_databaseId != null);

		  // The descriptor document lives in the admin database's database collection, and its
		  // document id is this database's id string.
		  return new InternalEntryId(DatabaseId.ADMIN_DATABASE, getDatabaseCollectionId(),m_databaseId.getId());
	  }

	  private static CollectionId getDatabaseCollectionId() throws IdCreationException
	  {
		return new CollectionId(DatabaseId.ADMIN_DATABASE, CollectionId.DATABASE_COLLECTION.getId());
	  }


	private void loadDescriptor() throws DatabaseErrorException {

		// The admin database's descriptor is built from bootstrap data (flag true); every other
		// database reads its descriptor from the admin database's database collection.
		if (isAdminCollection()) {
			 loadAdminDescriptorFromBootstrap();
		} else {
			 loadDescriptorFromDisk();
		}
	}

	/**
	 * This method checks the user session for the corresponding database object
	 * permission.
	 *
	 * @param theTLSPermissionConstant TLSPermissionConstant
	 * @throws SecurityException if an invalid access permission is detected.
	 */
	private void checkPermission(TLSPermissionConstant theTLSPermissionConstant) throws SecurityException
	{
		TLSPermission.checkPermission(new TLSPermission(getPermissions(), theTLSPermissionConstant));
	}
	
	/**
	 * This method creates the physical container representing the database
	 * @throws DatabaseErrorException
	 */
	private void createPhysicalDatabaseContainer()
		throws DatabaseErrorException
	{
		
		try
		{
			Server.getInstance().getDatabaseEngine().getDatabase(m_databaseId).create();			
		}
		catch (TLException e)
		{
			DatabaseOperationFailedException ex = new DatabaseOperationFailedException(e);
			ex.setArguments(this.m_databaseId.getId());
			throw ex;
		}
	}
	
	/**
     * Remove collection name cache on new database name
     * @param theQueryRuntime
     * @throws TLException
     */
    private void removeCollectionNameCacheOnNewDatabaseName(QueryRuntime theQueryRuntime) throws TLException
    { 
    	
        if (m_isNameModified)
        {
            // Only a rename of an existing database purges the collection caches; each child
            // collection's cache entry is removed by its collection id.
            List<CollectionId> L = retrieveChildrenCollectionId(theQueryRuntime);
            Iterator i = L.iterator();
            
            while (i.hasNext())
            {
                Collection c = CollectionInstanceFactory.getCollection((Id)i.next());
                //name cache removal
                CacheManager.remove(c.getCollectionId(), CacheType.COLLECTION_CACHETYPE);
            }
        }
    }

	  /**
	   * Returns a string representation of the object.
	   *
	   * @return String
	   */
	  public String toString() {

		  UnsyncStringBuffer b = new UnsyncStringBuffer();

		  if (getDatabaseId() != null) {
			  b.append(getDatabaseId().toString());
		  } else {
			  // Before its first save a new database has no id, so "null" is printed in its place.
			  b.append(NULL_STRING);
		  }

		  b.append(" ");
		  b.append(super.toString());

		  return b.toString();
	  }
	  
	  private static long acquireCollectionNameLock(String theNameId) throws TLException
	  {
			SynchronizationManager sm = Server.getInstance().getServerSynchronizationManager();
			InternalEntryId iid = new InternalEntryId();
			iid.setCollectionId(CollectionId.COLLECTION_COLLECTION);
			// The returned timestamp serves as the lock id that must be passed back on release;
			// the admin path treats 0 as no lock.
			return sm.acquireNameLock(iid, theNameId, 1, true);		  
	  }
	  
	  private static void releaseCollectionNameLock(String theNameId, long theTimeStamp) throws TLException
	  {
		  // A zero timestamp means no lock was acquired, so there is nothing to release.
		  if (theTimeStamp != 0)
		  {		  
    		SynchronizationManager sm = Server.getInstance().getServerSynchronizationManager();
    		InternalEntryId iid = new InternalEntryId();
    		iid.setCollectionId(CollectionId.COLLECTION_COLLECTION);
    		sm.releaseNameLock(iid, theNameId, true, 1, theTimeStamp);
		  }
	  }
	  
		/**
		 * Utility method for mutual synchronization
		 * 
		 * @param theNameId
		 * @return long
		 * @throws TLException
		 */
	  private static long acquireDatabaseNameLock(String theNameId) throws TLException
	  {
			SynchronizationManager sm = Server.getInstance().getServerSynchronizationManager();
			InternalEntryId iid = new InternalEntryId();
			iid.setCollectionId(CollectionId.DATABASE_COLLECTION);
			return sm.acquireNameLock(iid, theNameId, 1, true);		  
	  }
	  
	  
	  /**
	   * This method checks the user session for the corresponding database object
	   * permission.
	   *
	   * @param theTLSDatabasePermissionConstant TLSPermissionConstant
	   * @throws SecurityException if an invalid access permission is detected.
	   */
	  private void checkDatabasePermission(TLSPermissionConstant theTLSDatabasePermissionConstant) throws SecurityException
	  {
	      TLSPermission.checkPermission(new TLSPermission(getPermissions(), theTLSDatabasePermissionConstant));
	  }


	/**
	 * This method ensures that the update and delete permissions of the
	 * database can only be changed for the admin group.
	 *
	 * @param theGrantList GrantList
	 * @throws PermissionChangeNotAllowedException
	 */
	private static void verifyAllowableDatabasePermissionsChangedRequest(GrantList theGrantList) throws PermissionChangeNotAllowedException
	{
		if (theGrantList != null)
		{
			int cnt = theGrantList.getGrantCount();
			int i = 0;
			while (i < cnt)
			{
				Grant g = theGrantList.getGrant(i);
				if (g.getGroup() != null)
				{
					TLSPermissionConstant permission = g.getPermission();

					if ((TLSPermissionConstant.DATABASE_UPDATE_PERMISSION == permission) ||
						(TLSPermissionConstant.DATABASE_DELETE_PERMISSION == permission))
					{
						List grantlist = java.util.Arrays.asList(g.getGroup());
						// For update and delete permissions the group list must be empty or
						// exactly {"admin"}. For example, {"admin"} passes, while {"dev"} and
						// {"admin","dev"} throw. Grants with null groups and a null grant list are
						// accepted.
						if (((grantlist.size() == 1) && (!"admin".equals(grantlist.get(0)))) || (grantlist.size() > 1))
						{
							PermissionChangeNotAllowedException ex = new PermissionChangeNotAllowedException();
							ex.setArguments(permission.getName());
							throw ex;
						}
					}

				}
				i++;
			}
		}
	}
	
	
	public DatabaseDescriptor getDatabaseDescriptor()
	{
		return m_databaseDescriptorHandler.getDatabaseDescriptor();
	}

}
