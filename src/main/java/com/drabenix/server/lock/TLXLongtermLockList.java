package com.drabenix.server.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.tlx.FieldReadException;
import com.drabenix.error.tlx.LongTermLockListException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.QueryOperationType;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.util.CharacterConstants;
import com.drabenix.util.SkipList;

import java.security.AccessControlException;
import java.util.Iterator;
import java.util.List;

/**
 * A one-time snapshot of long-term locks taken in the constructor. Later lock or unlock calls do
 * not change this list.
 */
public final class TLXLongtermLockList implements TLXLockConstants, QueryOperationType, TLXQueryConstants, CharacterConstants
{
  /********************************************************************/
  /*                           Variables                              */
  /********************************************************************/
  private byte m_buffer[] = new byte[1024];
  /**
   * Resources stay set only while listLock() runs. destroy() releases them and clears the
   * collection and database references.
   */
  private TLXAccount m_databaseReference = null;
  private TLXFile m_collectionReference = null;
  private TLXNativeQuery m_queryEngine = null;
  /**
   * Entries are added in query order. Any ordering is up to SkipList.
   */
  private List<TLXLongtermLock> m_lockList = new SkipList();
  
  /********************************************************************/
  /*                            Constructors                          */
  /********************************************************************/
  /**
   * This constructor creates a <code>List</code> object with all long term locks which are currently
   * available for this current user (user id). If the current user is the administrator he may see all locked documents.
   * @exception TLException
   */
  public TLXLongtermLockList() throws TLException 
  {
    // Every native resource is released before the constructor returns, whether listing succeeds
    // or fails.
    listLock();
  }
  
  /********************************************************************/
  /*                      Public accessor methods                     */
  /********************************************************************/
  /**
   * Returns the list of long term locks.
   * @return <code>List</code> a Skip list.
   */
  public List<TLXLongtermLock> getLockList()
  {
    return m_lockList;
  }
  
  /**
   * Returns the status of this list.
   * @return boolean status. false if the list contains something.
   */
  public boolean isEmpty()
  {
    // Returns true when the list has no entries.
    return m_lockList.size() <= 0 ? true : false;
  }
  
  /**
   * Returns the iterator over the elements in this collection. 
   * @return iterator
   */
  public Iterator<TLXLongtermLock> iterator()
  {
    return m_lockList.iterator();
  }

  /********************************************************************/
  /*                           Functions                              */
  /********************************************************************/
  /**
   * Builds the lock list for internal use.
   * @exception TLException
   */
  private void listLock() throws TLException
  {
    // init() can fail after acquiring only part of the resources. destroy() null-checks each one,
    // so only what was acquired gets released.
    try
    {
      init();
      list();
    }
    finally
    {
      destroy();
    }
  }
  
  private void list() throws TLException
  {
    try
    {
      // The dynamic selection set up in init() must already exist, because readField() uses its
      // result id.
      m_queryEngine.prepare(1);
      m_queryEngine.execute();
      /**
       * Get current user id and convert into a string.
       */
      String currentUserId = String.valueOf(RequestStateManager.getUserSession().getUser().getInternalId());
      // All five fields are read for every entry before the owner filter runs. An empty field in
      // any entry, including one that would be filtered out, aborts the whole listing.
      while (m_queryEngine.next())
      {
        /**
         * Get the lock token.
         */
        String uniqueId = m_queryEngine.getUniqueId();
        /**
         * Get the document uri.
         */
        String lockEntry = getInternalEntryIdOfDocumentLock(readField(2) , readField(3));
        /**
         * Get the internal user id of the lock owner.
         */
        String userName = readField(7);
        // Fields 14 and 15 are read with date and time conversion and joined into one time stamp.
        String timeStamp = getTimeStamp(readField(14), readField(15));
        /**
         * Only list entries of the current user unless the current user is an administrator.
         */
        if ((userName.equals(currentUserId) || isAdminUser()))
        {
          // Field 7 holds the owner's internal user id, so it is compared with the session user's
          // id written in decimal. The admin check runs only for entries owned by another user.
          m_lockList.add(new TLXLongtermLock(lockEntry, userName, timeStamp, uniqueId));
        }
      }
    }
    catch (JXQueryException e)
    {
      throw new LongTermLockListException(TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode()));
    }
    catch (Exception e)
    {
      throw new TLException(e);
    }
  }
  
  /**
   * The admin permission check signals denial by throwing AccessControlException, which maps to
   * false. Any other exception propagates.
   */
  private static boolean isAdminUser()
  {
    try
    {
      TLSPermission.checkAdminPermission();
      return true;
    }
    catch (AccessControlException e)
    {
      return false;
    }
  }
  
  /**
   * Initializes the internal variables to perform the query on the long term lock collection.
   * @exception TLException
   */
  private void init() throws TLException
  {
    // Resources are acquired in the order database, collection, query. destroy() releases them in
    // reverse order.
    InternalEntryId collectionEntryId = getCollectionEntryId();
    try
    {
      /*
       * Acquire a database and store it internal.
       */
      m_databaseReference = TLXResourceManager.getInstance().acquireTLXAccount(collectionEntryId.getEntryIdOfDatabase());
      /*
       * Acquire a long term lock collection and store it internal.
       */
      m_collectionReference = new JFile(m_databaseReference, collectionEntryId.getCollectionId().getId(), "longtermlocks");
      /*
       * Allocate query from pool and store it internal.
       */
      m_queryEngine = JniQueryPool.getInstance().acquire(m_collectionReference);
      /*
       * Set dynamic select for the fields of the long term lock collection.
       */
      m_queryEngine.setDynamicResultId(m_queryEngine.addSelection(Field.DYNAMIC_FIELD, NO_CONVERSION, 12));
      m_queryEngine.setDefaultOwner(0L);
    }
    catch (JXQueryException e)
    {
      throw TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode());
    }
  }

  /**
   * Releases the acquired native resources.
   * @exception TLException
   */
  private void destroy() throws TLException
  {
    try
    {
      // m_buffer is shared by all readField() calls. Each read overwrites it, which is why every
      // value is turned into a String at once.
      if (m_queryEngine != null)
      {
        /*
         * Return the query to the pool.
         */
        JniQueryPool.getInstance().release(m_queryEngine);
      }
    }
    finally
    {
      try
      {
        /*
         * Free the long term lock collection.
         */
        if (m_collectionReference != null)
        {
          m_collectionReference.release();
          m_collectionReference = null;
        }
      }
      finally
      {
        /*
         * Free the database.
         */
        if (m_databaseReference != null)
        {
          TLXResourceManager.getInstance().releaseTLXAccount(m_databaseReference);
          m_databaseReference = null;
        }
      }
    }
  }
  
  /**
   * This method returns an intrinsic identification string used when reading a field from the
   * long-term lock collection.
   * @param fieldNumber Holds a number of a variable field.
   * @return Following an intrinsic identification string.
   */
  private static String getIntrinsicIdForDateTimeConversion(int fieldNumber)
  {
    // Only fields 14 and 15 get a conversion, to date and time text. All other fields are read as
    // stored.
    String returnValue;
    /*
     * Set the intrinsic ID for converting the stored date/time fields.
     */
    if (fieldNumber == 14)
    {
      returnValue = "XMLODATE";
    }
    else if (fieldNumber == 15)
    {
      returnValue = "XMLOTIME";
    }
    else
    {
      returnValue = Field.NO_INTRINSIC_SET;
    }
    return returnValue;
  }

  /**
   * Reads a field of the current query result.
   * @return Following the field value in string format.
   * @exception Exception
   */
  private String readField(int fieldNumber) throws Exception
  {
    /*
     * Read the field data into the internal buffer.
     */
    int bufferSize = m_queryEngine.getFieldDataFromOffset(m_queryEngine.getDynamicResultId(), m_buffer, 0, 0, m_buffer.length, fieldNumber, getIntrinsicIdForDateTimeConversion(fieldNumber));
    // A count of zero or less means no data was returned and is treated as a read failure.
    if (bufferSize > 0)
    {
      return new String(m_buffer, 0, bufferSize, TLXConstants.UTF16_OS_BASE_ENCODING);
    }
    else
    {
      throw new FieldReadException(new Throwable("Error. No data receive while reading field number: " + fieldNumber));
    }
  }

  /**
   * Constructs an internal entry Id path matching the given arguments.
   * @param databaseAndCollection Holds the comma separated database and collection names.
   * @param document Holds a document name.
   * @exception TLException
   */
  private static String getInternalEntryIdOfDocumentLock(String databaseAndCollection, String document) throws TLException
  {
    Object[] args = null;
    /*
     * First part, the database.
     */
    int endOfFirst = databaseAndCollection.indexOf(',');
    // A comma at position 0 or no comma at all is rejected. "db1,c1,c1" with document "doc7" gives
    // "/db1/c1/doc7", and "db1,c1" gives "/db1/c1/doc7" as well.
    if (endOfFirst > 0)
    {
      String database = databaseAndCollection.substring(0, endOfFirst);
      /*
       * Last part, the collection.
       */
      int beginOfThird = databaseAndCollection.lastIndexOf(',');
      if (beginOfThird > 0)
      {
        String collection = databaseAndCollection.substring(beginOfThird + 1);
        /*
         * We have all parts and just put them together.
         */
        return (new StringBuffer()).append("/").append(database).append("/").append(collection).append("/").append(document).toString();
      }
      else
      {
        LongTermLockListException exception = new LongTermLockListException();
        exception.setArguments(databaseAndCollection);
        throw exception;
      }
    }
    else
    {
      LongTermLockListException exception = new LongTermLockListException();
      exception.setArguments(databaseAndCollection);
      throw exception;
    }
  }

  /**
   * Transforms time and date into one time stamp.
   * @param dateInformation Holds a stream of a valid date information.
   * @param timeInformation Holds a stream of a valid time information.
   * @return Following a time stamp.
   */
  private static String getTimeStamp(String dateInformation, String timeInformation)
  {
    // The date part and time part are joined with a 'T' between them. Neither part is checked.
    return new StringBuffer(dateInformation).append('T').append(timeInformation).toString();
  }
  
  /**
   * Returns the internal entry Id of the long term lock collection.
   * @return Following an internal entry Id.
   * @exception IdCreationException
   */
  protected static InternalEntryId getCollectionEntryId() throws IdCreationException
  {
    // Must stay in step with TLXLongtermLock.getLongTermLockCollectionEntryId(), because
    // TLXLongtermLock.hasLock() uses this method.
    return new InternalEntryId("dm", "system");
  }
}
