package com.drabenix.server.groups;

import com.drabenix.error.TLException;
import com.drabenix.error.server.AdminGroupDeleteException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DataSourceFileQueryException;
import com.drabenix.error.server.DataSourceFileReadException;
import com.drabenix.error.server.DataSourcePermissionDeniedException;
import com.drabenix.error.server.DefaultGroupDeleteException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.GroupDeleteException;
import com.drabenix.error.server.GroupDeleteFailedException;
import com.drabenix.error.server.GroupDuplicateException;
import com.drabenix.error.server.GroupLookupException;
import com.drabenix.error.server.GroupNotFoundException;
import com.drabenix.error.server.GroupReadException;
import com.drabenix.error.server.GroupReadFailedException;
import com.drabenix.error.server.GroupStillInUseException;
import com.drabenix.error.server.GroupWriteException;
import com.drabenix.error.server.GroupWriteFailedException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.StoredProcedureExecutionException;
import com.drabenix.server.caches.CacheManager;
import com.drabenix.server.caches.CacheType;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.dataobjects.GroupDescriptor;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.entryid.TIGInternalURLFactory;
import com.drabenix.server.entryid.TigURLConnection;
import com.drabenix.server.module.metadataexport.Exportable;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.GroupId;
import com.drabenix.server.names.GroupNameInstanceFactory;
import com.drabenix.server.names.Id;
import com.drabenix.server.query.resultsets.DocumentIdStringResultSet;
import com.drabenix.server.query.storedprocedures.DetermineGroupEntryIdProcedure;
import com.drabenix.server.query.storedprocedures.RetrieveCollectionsContainingGroupProcedure;
import com.drabenix.server.query.storedprocedures.RetrieveDatabasesContainingGroupProcedure;
import com.drabenix.server.query.storedprocedures.RetrieveUsersContainingGroupProcedure;
import com.drabenix.server.query.storedprocedures.StoredProcedure;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.server.security.TLSPermissionConstant;
import com.drabenix.server.user.User;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.io.IO;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;

import org.exolab.castor.xml.Marshaller;

/**
 * A group stored as a GroupDescriptor document in the admin group collection. New instances stay
 * unsaved until save inserts them.
 */
public class Group implements Exportable {

  /**
   * A variable that contains the internal URL of the group collection. Internal URLs are used to
   * specify locations in databases that are managed internal to the TIG server.
   */
  private static String GROUP_INTERNAL_URLSTRING = "tiginternal:///admin/group";

  public static final String ADMIN_GROUP_NAME = "admin";
  public static final String DEFAULT_GROUP_NAME = "default";

  static {

    // A failure here is only printed, so class initialisation still completes.
    try {
      new InternalEntryId("admin", "group", ADMIN_GROUP_NAME);
      new InternalEntryId("admin", "group", DEFAULT_GROUP_NAME);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * A variable that contains an entry identifier of a group within the group collection.
   */
  private InternalEntryId m_groupEntryId;
  /**
   * A variable that contains the meta data that represents a group descriptor.
   */
  private final GroupDescriptor m_groupData;
  /**
   * Optional document id used when a new group is saved for the first time.
   */
  private String m_documentIdString;
  /**
   * True until the first successful save. It selects insert or update, allows renaming, and makes
   * delete a no-op.
   */
  private boolean m_isNewUnsavedGroup;
  /**
   * Users, collections and databases referencing this group, filled by the last reference lookup.
   */
  private List<Object> m_userReferenceList = null;
  private List<Object> m_collectionReferenceList = null;
  private List<Object> m_databaseReferenceList = null;

  /**
   * Creates a new Group object.
   */
  public Group() {
    m_isNewUnsavedGroup = true;
    m_groupData = new GroupDescriptor();
    m_groupEntryId = null;
    m_documentIdString = null;
  }

  /**
   * Creates a Group object for the stored group with the given name.
   *
   * @param runtime the query runtime
   * @param name    the group name
   *
   * @throws GroupReadException if the group is not found or cannot be read
   */
  protected Group(QueryRuntime runtime, String name) throws GroupReadException {
    m_isNewUnsavedGroup = false;
    // The entry id must be resolved before loading, because the load reads from m_groupEntryId. An
    // unknown name throws GroupNotFoundException.
    initEntryIdForGroupName(runtime, name);
    m_groupData = loadDescriptorFromDisk(m_groupEntryId);
  }

  /**
   * Create a group object from the id of the group document in the group collection.
   *
   * @param id A variable that contains the id of the group document.
   *
   * @throws GroupReadException If an error occurs while reading.
   */
  protected Group(Id id) throws GroupReadException {
    m_isNewUnsavedGroup = false;
    m_groupEntryId = new InternalEntryId();
    // The id is used directly as a document id in the admin group collection, without a name
    // lookup. An id with no document fails in the load below.
    m_groupEntryId.setDatabaseId(DatabaseId.ADMIN_DATABASE);
    m_groupEntryId.setCollectionId(CollectionId.GROUP_COLLECTION);
    m_groupEntryId.setDocumentId(id);

    m_groupData = loadDescriptorFromDisk(m_groupEntryId);
  }

  /**
   * Methods inherited from Object class
   */
  protected Object clone() {

    Group g = null;

    try {

      // An unsaved group is returned as itself, not a copy. A saved group is reloaded from storage
      // by name. On a read failure the trace is printed and null is returned.
      if (m_isNewUnsavedGroup) {
        g = this;
      } else {
        g = new Group(ServerRuntime.getInstance(), m_groupData.getName());
        g.m_isNewUnsavedGroup = this.m_isNewUnsavedGroup;
      }
    } catch (GroupReadException e) {
      e.printStackTrace();
    }

    return g;
  }

  /**
   * Returns the name of the group.
   *
   * @return a String representing the group name.
   */
  public String getName() {
    return m_groupData.getName();
  }

  /**
   * Returns if the group is a newly created group yet to be saved.
   *
   * @return a boolean value of true if the group is new, false otherwise
   */
  public boolean isNewGroup() {
    return this.m_isNewUnsavedGroup;
  }

  /**
   * Change the name of a group.
   *
   * @param name a String representing the new group name
   *
   * @throws GroupDuplicateException if there is already a group created with this name
   */
  public void setName(QueryRuntime runtime, String name)
      throws GroupDuplicateException, GroupLookupException {

    // An unchanged name skips the lookup. A new group has a null name, so its first name is always
    // checked. The uniqueness check runs before the saved-group check, so a saved group can still
    // get GroupDuplicateException. With assertions disabled, its name is left unchanged.
    if ((m_groupData.getName() == null) || !m_groupData.getName().equals(name)) {
      verifyGroupNameUnique(runtime, name);

      // The only time we allow the name of the group to change is if it is a
      // brand-new, unsaved group.
      if (m_isNewUnsavedGroup) {
        m_groupData.setName(name);
      } else {
        assert false : "The name can only be changed on brand-new, unsaved groups.";
      }
    }
  }

  /**
   * Returns the description of the group.
   *
   * @return a String representing the group description.
   */
  public String getDescription() {
    return m_groupData.getDescription();
  }

  /**
   * Change the description of a group.
   *
   * @param description the new description of the group
   */
  public void setDescription(String description) {
    m_groupData.setDescription(description);
  }

  /**
   * Sets the document id to use when this new group is saved.
   *
   * @param documentIdIdent the document id
   */
  public void setDocumentIdString(String documentIdIdent) {
    this.m_documentIdString = documentIdIdent;
  }

  /**
   * Returns if this group is currently in use. A group is currently in use when there is one or
   * more documents referencing this group.
   *
   * @param runtime the query runtime
   *
   * @return the number of resources the group is currently in use by
   *
   * @throws GroupLookupException The exception that is thrown if the query result is not expected.
   */
  private int getReferencingDocumentCount(QueryRuntime runtime) throws GroupLookupException {

    try {

      // The lists are kept in fields because getGroupsInUseString builds its message from them
      // after this call.
      this.m_userReferenceList = getListOfUsersContainingGroup(runtime);
      this.m_collectionReferenceList = getListOfCollectionsContainingGroup(runtime);
      this.m_databaseReferenceList = getListOfDatabasesContainingGroup(runtime);

      // The total is users plus collections plus databases. Any failure in the three lookups
      // becomes a GroupLookupException.
      return this.m_userReferenceList.size() + this.m_collectionReferenceList.size()
          + this.m_databaseReferenceList.size();
    } catch (Exception e) {
      throw new GroupLookupException(e);
    }
  }

  /**
   * Returns the ids, as strings, of the databases that reference this group's name.
   */
  private List<Object> getListOfDatabasesContainingGroup(QueryRuntime runtime)
      throws TLException, StoredProcedureExecutionException {

    StoredProcedure procedure = new RetrieveDatabasesContainingGroupProcedure(
        GroupNameInstanceFactory.getInstance().getName(this.getName()));

    DocumentIdStringResultSet queryResultSet = new DocumentIdStringResultSet();
    procedure.execute(runtime, queryResultSet);

    return queryResultSet.getResults();
  }

  /**
   * Returns the ids, as strings, of the collections that reference this group's name.
   */
  private List<Object> getListOfCollectionsContainingGroup(QueryRuntime runtime)
      throws TLException, StoredProcedureExecutionException {

    StoredProcedure procedure = new RetrieveCollectionsContainingGroupProcedure(
        GroupNameInstanceFactory.getInstance().getName(this.getName()));
    DocumentIdStringResultSet queryResultSet = new DocumentIdStringResultSet();
    procedure.execute(runtime, queryResultSet);

    return queryResultSet.getResults();
  }

  /**
   * Returns the ids, as strings, of the users that reference this group's name.
   */
  private List<Object> getListOfUsersContainingGroup(QueryRuntime runtime)
      throws TLException, StoredProcedureExecutionException {

    StoredProcedure procedure = new RetrieveUsersContainingGroupProcedure(
        GroupNameInstanceFactory.getInstance().getName(this.getName()));
    DocumentIdStringResultSet queryResultSet = new DocumentIdStringResultSet();
    procedure.execute(runtime, queryResultSet);

    return queryResultSet.getResults();
  }

  /**
   * Save this group to the administration repository of the TIG server.
   *
   * @throws GroupWriteException if there was a problem saving this group
   */
  public void save() throws GroupWriteException {
    // Declared outside the try so the finally block can close them when permission, connection or
    // marshalling fails.
    OutputStream outstream = null;
    OutputStreamWriter writer = null;

    try {
      TLSPermission.checkAdminPermission();

      URL url;

      if (m_isNewUnsavedGroup) {
        String urlString = GROUP_INTERNAL_URLSTRING;

        if (m_documentIdString != null) {
          urlString += '/';
          urlString += m_documentIdString;
        }

        url = TIGInternalURLFactory.create(urlString);
      } else {
        url = m_groupEntryId.toUrl();
      }

      URLConnection connection = url.openConnection();
      // The operation must be set before getOutputStream: INSERT while unsaved, UPDATE once saved.
      connection.setRequestProperty(TigURLConnection.REQUEST_OPERATION_KEY,
          m_isNewUnsavedGroup ? TigURLConnection.INSERT_OPERATION : TigURLConnection.UPDATE_OPERATION);

      outstream = connection.getOutputStream();
      writer = new OutputStreamWriter(outstream);

      try {
    	  Marshaller marshaller = new Marshaller(writer);
    	  // Castor writes the descriptor as a fragment, without an XML declaration.
    	  marshaller.setMarshalAsDocument(false);
    	  marshaller.marshal(m_groupData);
      } finally {  	  
    	  IO.close(writer);
    	  IO.close(outstream);
      }

      // The entry id is read back from the connection only after the write, so a new group gets
      // the location it was actually stored at. The flag is cleared only here, so a failed save is
      // retried as an insert.
      if (m_isNewUnsavedGroup) {
        initializeInternalEntryId(connection.getURL());
        m_isNewUnsavedGroup = false;
      }

      CacheManager.add(this, m_groupEntryId.getDocumentId(), CacheType.GROUP_CACHETYPE, false);

    } catch (Exception e) {
      GroupWriteFailedException e2 = new GroupWriteFailedException(e);
      e2.setArguments(getName());
      throw e2;
    } finally {

      if (writer != null) {

        try {
          writer.close();
        } catch (IOException ex) {
          logExceptionAsWarning(ex);
        }
      }

      if (outstream != null) {

        try {
          outstream.close();
        } catch (IOException ex) {
          logExceptionAsWarning(ex);
        }
      }
    }
  }

  /**
   * Delete a group. If the group is still being referenced, a GroupStillInUseException will be
   * thrown.
   *
   * @param runtime the query runtime
   *
   * @throws GroupStillInUseException if there are still references to this resource
   * @throws GroupDeleteException     if there was a problem deleting this group
   */
  public void delete(QueryRuntime runtime)
      throws GroupStillInUseException, GroupDeleteException {

    // An unsaved group has no stored document, so nothing is deleted and no permission is checked.
    if (m_isNewUnsavedGroup) {
      // This is an "new as yet unsaved group", it need not be deleted from
      // the administration repository.
    } else {
      DataSourceFile tmpDataSourceFile = null;

      try {
        // Permission, system group and references are checked before the file is opened, so a
        // refused delete touches no storage.
        TLSPermission.checkAdminPermission();
        verifyGroupNotSystemGroup();
        verifyGroupNotReferenced(runtime);

        tmpDataSourceFile = CollectionInstanceFactory.getCollection(
            m_groupEntryId.getCollectionId()).openFile(runtime, m_groupEntryId.getDocumentId());
        tmpDataSourceFile.delete(runtime);
        // The cache entry is dropped only after the stored document is deleted.
        CacheManager.remove(m_groupEntryId.getDocumentId(), CacheType.GROUP_CACHETYPE);

      } catch (GroupStillInUseException e) {
        throw e;
      } catch (GroupDeleteException e) {
        throw e;
      } catch (TLException e) {
        GroupDeleteFailedException e2 = new GroupDeleteFailedException(e);
        e2.setArguments(this.getName());
        throw e2;
      } finally {

        // Once opened, the file is closed on every path, including after a failed delete.
        if (tmpDataSourceFile != null) {
          tmpDataSourceFile.close(runtime);
        }
      }
    }
  }

  /**
   * Groups generate no XQuery commands.
   *
   * @param snapShot the output sequence
   * @param startLine the starting line
   * @param endLine  the ending line
   * @param generateAll whether all details are required
   * @throws TLException if there was a problem generating the particular piece of code
   */
  public void generateXQueryCommands(OutputSequence snapShot, int startLine, int endLine,
      boolean generateAll) throws TLException {
    return;
  }

  /**
   * Returns an input sequence for reading the group document. The opened file is closed only if
   * an error occurs.
   *
   * @param runtime the query runtime
   *
   * @return an InputSequence over the group document
   *
   * @throws TLException if there was a problem retrieving the InputSequence
   */
  public InputSequence getInputSequenceForRead(QueryRuntime runtime)
      throws TLException {
	  
	  // On success the file stays open, because the returned sequence reads from it. Closing it is
	  // up to the caller.
	  DataSourceFile tmpDataSourceFile = null;
    boolean exceptionOccurred = false;
    Collection parentCollection;

    try {
      // A failed permission check becomes DataSourcePermissionDeniedException. A failed collection
      // lookup becomes DataSourceFileQueryException. Both happen before any file is opened.
      checkReadPermission(m_groupEntryId);

      parentCollection = getParentCollection();
    } catch (SecurityException e) {
      throw new DataSourcePermissionDeniedException(e);
    } catch (TLException e) {
      throw new DataSourceFileQueryException(e);
    }

    try {
      tmpDataSourceFile = parentCollection.openFile(runtime, m_groupEntryId.getDocumentId());

      return tmpDataSourceFile.query(runtime);

    } catch (TLException e) {
      exceptionOccurred = true;
      throw e;
    } finally {

     if (exceptionOccurred && tmpDataSourceFile != null) {
    	 tmpDataSourceFile.close(runtime);
     }
    }
  }

  /**
   * Returns whether or not a group has already been defined with the name indicated by the string
   * groupName.
   *
   * @param runtime   the query runtime
   * @param groupName the name of the group to check
   *
   * @return a boolean value is true is the name of the group is already used by another group,
   *         false otherwise
   *
   * @throws GroupReadFailedException if the lookup of the group fails
   */
  public static boolean groupExists(QueryRuntime runtime, String groupName)
      throws GroupReadFailedException {

    try {
      DetermineGroupEntryIdProcedure p = new DetermineGroupEntryIdProcedure(groupName);
      DocumentIdStringResultSet queryResultSet = new DocumentIdStringResultSet();
      p.execute(runtime, queryResultSet);

      // True when the lookup returns at least one id for the name.
      return !queryResultSet.getResults().isEmpty();
    } catch (TLException e) {
      GroupReadFailedException e2 = new GroupReadFailedException(e);
      e2.setArguments(groupName);
      throw e2;
    }
  }

  /**
   * To get the groups from current user session
   *
   * @return the group names of the current user
   *
   * @throws TLException if the user session cannot be accessed
   */
  public static String[] getGroupsFromCurrentUser() throws TLException {
    // When the session has no User, an admin session gets only the admin group and any other
    // session only the default group.
    User user = RequestStateManager.getUserSession().getUser();

    String[] s = null;

    if (user != null) {
      s = user.getSecurityGroups().getGroup();
    } else {

      if (RequestStateManager.getUserSession().isAdminUser()) {
        s = new String[] {ADMIN_GROUP_NAME};
      } else {
        s = new String[] {DEFAULT_GROUP_NAME};
      }
    }

    return s;
  }

  /**
   * Returns the group collection, looked up in system mode.
   *
   * @return the group collection
   *
   * @throws CollectionException if the collection cannot be retrieved
   */
  private Collection getParentCollection() throws CollectionException {

    try {
      // System mode lets the collection be fetched regardless of the caller's rights. The finally
      // block always restores user mode.
      RequestStateManager.getUserSession().enterSystemMode();

      return CollectionInstanceFactory.getCollection(m_groupEntryId.getCollectionId());
    } finally {
      RequestStateManager.getUserSession().returnToUserMode();
    }
  }

  /**
   * Makes sure no user, collection or database references this group.
   *
   * @param runtime the query runtime
   *
   * @throws GroupStillInUseException if the group is still referenced
   * @throws GroupLookupException     if the references cannot be determined
   * @throws TLException              on other errors
   */
  private void verifyGroupNotReferenced(QueryRuntime runtime)
      throws GroupStillInUseException, GroupLookupException, TLException {

    if (this.getReferencingDocumentCount(runtime) != 0) {
      GroupStillInUseException e = new GroupStillInUseException();
      e.setArguments(getName(), getGroupsInUseString());
      throw e;
    }
  }

  /**
   * Builds the text naming what still references this group. It reads the three lists filled by
   * getReferencingDocumentCount, so that call must come first. Example: one user "x/u1" and one
   * collection "c1" give " 1 User(s) ( u1 ) and 1 Collection(s) ( c1 )  in the system."
   */
  private String getGroupsInUseString() {
    StringBuffer name = new StringBuffer();
    int count = this.m_userReferenceList.size() + this.m_collectionReferenceList.size()
        + this.m_databaseReferenceList.size();

    // With more than three references only the total is given. For example, 4 gives "4 other
    // users/databases/collections in the system."
    if (count > 3) {
      name.append(count + " other users/databases/collections in the system.");
    } else {

      if (!this.m_userReferenceList.isEmpty()) {
        name.append(" ").append(this.m_userReferenceList.size()).append(" User(s) ( ");

        for (Iterator i = this.m_userReferenceList.iterator(); i.hasNext();) {

          String user = (String) i.next();
          // Only the part after the last '/' of each user id is shown. An id without '/' is shown
          // whole, since lastIndexOf returns -1.
          name.append(user.substring(user.lastIndexOf('/') + 1, user.length()));

          if (i.hasNext()) {
            name.append(", ");
          }
        }

        if (this.m_collectionReferenceList.isEmpty() && this.m_databaseReferenceList.isEmpty()) {
          name.append(" ) ");
        } else {
          name.append(" ) and ");
        }
      }

      if (!this.m_collectionReferenceList.isEmpty()) {
        name.append(this.m_collectionReferenceList.size()).append(" Collection(s) ( ");

        for (Iterator i = this.m_collectionReferenceList.iterator(); i.hasNext();) {
          name.append((String) i.next());

          if (i.hasNext()) {
            name.append(", ");
          }
        }

        if (!this.m_databaseReferenceList.isEmpty()) {
          name.append(" ) and ");
        } else {
          name.append(" ) ");
        }
      }

      if (!this.m_databaseReferenceList.isEmpty()) {
        name.append(this.m_databaseReferenceList.size()).append(" Database(s) ( ");

        for (Iterator i = this.m_databaseReferenceList.iterator(); i.hasNext();) {
          name.append((String) i.next());

          if (i.hasNext()) {
            name.append(", ");
          }
        }

        name.append(" ) ");
      }

      name.append(" in the system.");
    }

    return name.toString();
  }

  /**
   * Make sure we may delete this group.
   *
   * @throws GroupDeleteException When you attempt to delete special groups like "admin"
   */
  private void verifyGroupNotSystemGroup() throws GroupDeleteException {

    // The admin and default groups can never be deleted, and each refusal has its own exception.
    if (ADMIN_GROUP_NAME.equals(m_groupData.getName())) {
      throw new AdminGroupDeleteException();
    } else if (DEFAULT_GROUP_NAME.equals(m_groupData.getName())) {
      throw new DefaultGroupDeleteException();
    }
  }

  /**
   * Load the specified group from disk.
   *
   * @param entryId The ID of the group to load.
   *
   * @return A Castor instance representing the group.
   *
   * @throws GroupReadException If an error occurs while reading.
   */
  private static GroupDescriptor loadDescriptorFromDisk(InternalEntryId entryId)
      throws GroupReadException {

    try {
      // The descriptor is read in system mode, and user mode is restored on every path. A read
      // failure is reported with the document id, not the name.
      RequestStateManager.getUserSession().enterSystemMode();

      return entryId.unmarshall(GroupDescriptor.class);
    } catch (DataSourceFileReadException e) {
      GroupReadFailedException e2 = new GroupReadFailedException(e);
      e2.setArguments(entryId.getDocumentId().getId());
      throw e2;
    } finally {
      RequestStateManager.getUserSession().returnToUserMode();
    }
  }

  /**
   * Looks up the entry id of the group with the given name.
   *
   * @param runtime   the query runtime
   * @param groupName the group name
   *
   * @throws GroupReadException if the group is not found or the lookup fails
   */
  private void initEntryIdForGroupName(QueryRuntime runtime, String groupName)
      throws GroupReadException {

    try {
      DetermineGroupEntryIdProcedure p = new DetermineGroupEntryIdProcedure(groupName);
      DocumentIdStringResultSet queryResultSet = new DocumentIdStringResultSet();
      p.execute(runtime, queryResultSet);

      List idList = queryResultSet.getResults();

      // If the lookup returns several ids, the first is used. An empty result gives
      // GroupNotFoundException, which is rethrown unchanged. Other failures become
      // GroupReadFailedException.
      if (!idList.isEmpty()) {
        m_groupEntryId = new InternalEntryId();
        m_groupEntryId.setDatabaseId(DatabaseId.ADMIN_DATABASE);
        m_groupEntryId.setCollectionId(CollectionId.GROUP_COLLECTION);
        m_groupEntryId.setDocumentId(new GroupId(idList.get(0).toString()));
      } else {
        GroupNotFoundException e = new GroupNotFoundException();
        e.setArguments(groupName);
        throw e;
      }
    } catch (GroupNotFoundException e) {
      throw e;
    } catch (Exception e) {
      GroupReadFailedException ex = new GroupReadFailedException(e);
      ex.setArguments(groupName);
      throw ex;
    }
  }

  /**
   * Verify that the group name is unique.
   *
   * @param runtime   the query runtime
   * @param groupName The name of the new group.
   *
   * @throws GroupDuplicateException If a group with this name already exists.
   */
  private static void verifyGroupNameUnique(QueryRuntime runtime, String groupName)
      throws GroupDuplicateException, GroupLookupException {

    try {
      DetermineGroupEntryIdProcedure p = new DetermineGroupEntryIdProcedure(groupName);
      DocumentIdStringResultSet queryResultSet = new DocumentIdStringResultSet();
      p.execute(runtime, queryResultSet);

      // Any returned id means the name is taken. Lookup failures other than the duplicate become
      // GroupLookupException.
      if (!queryResultSet.getResults().isEmpty()) {
        GroupDuplicateException e = new GroupDuplicateException();
        e.setArguments(groupName);
        throw e;
      }
    } catch (GroupDuplicateException e) {
      throw e;
    } catch (Exception e) {
      throw new GroupLookupException(e);
    }
  }

  /**
   * Log exception as a warning.
   *
   * @param e the exception
   */
  private static void logExceptionAsWarning(Exception e) {
    TraceLogMessage.warn(e);
  }

  /**
   * Log exception as an error.
   *
   * @param e the exception
   */
  private static void logExceptionAsError(Exception e) {
    TraceLogMessage.error(e);
  }

  /**
   * Checks that the current user may read documents of the group collection.
   *
   * @param entryId the entry id of the group
   */
  private static void checkReadPermission(InternalEntryId entryId) {
    Collection c = null;

    try {
      // Only the collection lookup runs in system mode. The permission check below runs after the
      // return to user mode, so it applies to the caller. A lookup failure becomes a
      // SecurityException.
      RequestStateManager.getUserSession().enterSystemMode();
      c = CollectionInstanceFactory.getCollection(entryId.getCollectionId());
    } catch (Exception ex) {
      logExceptionAsError(ex);
      throw new SecurityException(
          "Error occurred while gettting the GrantList permission from group collection. InternalEntryId = "
              + entryId.toString());
    } finally {
      RequestStateManager.getUserSession().returnToUserMode();
    }

    TLSPermission.checkPermission(new TLSPermission(c.getPermissions(),
        TLSPermissionConstant.DOCUMENT_READ_PERMISSION));
  }

  public InternalEntryId getInternalEntryId() {
    return m_groupEntryId;
  }

  public String toString() {
    return getName() + " " + super.toString();
  }

  /**
   * Sets the entry id from the URL the group was saved to.
   *
   * @param groupURL the URL of the saved group
   *
   * @throws EntryIdException if the URL is not a valid entry id
   * @throws IdCreationException if the group id cannot be created
   */
  private void initializeInternalEntryId(URL groupURL)
      throws EntryIdException, IdCreationException {
    // The document id is replaced by a GroupId of the same string, matching the id set by
    // initEntryIdForGroupName.
    m_groupEntryId = new InternalEntryId(groupURL);
    m_groupEntryId.setDocumentId(new GroupId(m_groupEntryId.getDocumentId().getId()));
  }
}
