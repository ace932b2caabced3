package com.drabenix.server.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.server.UserIdLookupFailedException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.error.tlx.LongTermLockIsLockedException;
import com.drabenix.error.tlx.LongTermLockRemoveException;
import com.drabenix.error.tlx.LongTermLockSetException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.NativeQueryReleaseException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.TLXConstants;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.jni.JXQuery;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.QueryLockType;
import com.drabenix.server.jni.QueryOperationType;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.TLXServer;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.query.resultsets.UserLogNameResultSet;
import com.drabenix.server.query.storedprocedures.RetrieveUserNameFromInternalUserIdProcedure;
import com.drabenix.server.session.tlx.TLXClientIdTokenizer;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.xml.QName;
import com.drabenix.util.xml.QNameTable;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import com.drabenix.xquery.Namespaces;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.List;

/**
 * Holds one long-term lock entry of a document and can set, test, remove and serialize it.
 * Instances are not safe to share across threads, because serializing moves m_currentDepth and
 * getLockOwnerLogName() overwrites m_lockToken and m_userLoginName.
 */
public class TLXLongtermLock implements QueryLockType, QueryOperationType, TLXLockConstants, TLXQueryConstants 
{
  private static final CharString LOCK = new CharString("Lock");
  private static final CharString USER_ID = new CharString("UserId");
  private static final CharString DOCUMENT_URI = new CharString("DocumentUri");
  private static final CharString TIMESTAMP = new CharString("TimeStamp");

  /********************************************************************/
  /*                           Variables                              */
  /********************************************************************/
  /*
   * Holds the current depth of the serialized output.
   */
  private int m_currentDepth;
  /*
   * Holds the internal entry Id as identifier.
   */
  private InternalEntryId m_internalEntryId;
  /*
   * Holds the login name found in the user table.
   * The name is retrieved via a stored procedure based on the internal user Id.
   */
  private String m_userLoginName;
  /*
   * Holds an internal user Id used against database. 
   */

  private int m_userId;
  /*
   * Holds the time stamp.
   */

  private String m_lockTimeStamp;
  /*
   * Need this token because otherwise we have to look up the long term lock collection for deleting a longterm lock.
   * This token is optional; it is set with getLockOwnerLogName() or explicitely with an appropriate constructor.
   */

  private String m_lockToken;
  
  /********************************************************************/
  /*                            Constructors                          */
  /********************************************************************/
  /*
   * Constructs an object capable to set a long term lock for the current user.
   * @param internalEntryId the internal entry Id of the document.
   */

  public TLXLongtermLock(InternalEntryId internalEntryId)
  {
    // Requires a user session in the current request state, and takes the lock owner from the
    // session's user.
    this(internalEntryId, RequestStateManager.getUserSession().getUser().getInternalId());
  }

  /*
   * Constructs an object capable to set a long term lock for the given user.
   * @param internalEntryId the internal entry Id of the document.
   * @param userId the internal user Id.
   */

  public TLXLongtermLock(InternalEntryId internalEntryId, int userId)
  {
    m_internalEntryId = internalEntryId;
    m_userId = userId;
    m_userLoginName = null;
    m_lockTimeStamp = null;
    m_lockToken = null;
    m_currentDepth = 0;
  }

  /*
   * Constructs an object capable to remove a long term lock identified with a 
   * <code>userId</code> and an <code>entryId</code>.
   * @param a string containing the entry Id path of the document.
   * @param a string containing information about internal user Id.
   * @param a string containing information about time stamp.
   * @param a string containing information about the lock token.
   * @exception TLException
   */

  public TLXLongtermLock(String entryIdText, String userIdText, String lockTimeStamp, String lockToken) throws TLException
  {
    // A non-numeric userIdText throws NumberFormatException before any lookup is made. The lookup
    // then fails the constructor unless exactly one user matches.
    m_userId = Integer.parseInt(userIdText);
    convertUserIdIntoUserName(userIdText);
    m_lockTimeStamp = lockTimeStamp;
    m_lockToken = lockToken;
    setInternalEntryId(entryIdText);
    m_currentDepth = 0;
  }
  
  /********************************************************************/
  /*                            Getters                               */
  /********************************************************************/
   /*
   * Returns the internal entry Id.
   * @return an <code>InternalEntryId</code> object.
   */

  public InternalEntryId getInternalEntryId()
  { 
    return m_internalEntryId;
  }
  
  /********************************************************************/
  /*                           Functions                              */
  /********************************************************************/
  /*
   * Sets a long term lock on the document specified by the internal entry Id of this object.
   * @return true if the document was found.
   * @exception TLException
   */
  
  public boolean lock() throws TLException
  {
    TLXFile tlxFile = null;
    TLXNativeQuery queryEngine = null;
    boolean queryResult = false;
    /*
     * Construct a client Id based on the internal user Id and the current request Id.
     */
    long clientId = TLXServer.constructClientId(m_userId, TLXClientIdTokenizer.getInstance().getRequestId(), false);
    // The client id is destroyed in the innermost finally, so it is freed even when releasing the
    // query or the file throws. The query is released before the file it was acquired from.
    try
    {
      tlxFile = TLXResourceManager.getInstance().acquireTLXFile(m_internalEntryId.getEntryIdOfCollection());
      queryEngine = JniQueryPool.getInstance().acquire(tlxFile);
      // The lock is placed under the client id built above, so the lock entry belongs to m_userId
      // for the current request.
      queryEngine.setLockOptionForOwner(2, clientId);
      queryEngine.addCondition(0, Field.ITEMID_FIELD, JXQuery.NO_CONVERSION , 12, 1,  m_internalEntryId.getDocumentId().getId(), JXQuery.NO_SECOND_OPERAND);
      // A false result means no item matched the document id and is turned into an exception
      // below. So lock() either returns true or throws, and never returns false.
      queryResult = queryEngine.run(10);
      /*
       * The document was not found.
       */ 
      if (!queryResult)
      {
        DocumentIdDoesNotExistException exc = new DocumentIdDoesNotExistException();
        exc.setArguments((new ExternalEntryId(m_internalEntryId)).toString());
        throw exc;
      }
    }
    catch (JXQueryException e)
    {
      // The native error code is mapped to its query exception, and the document id is attached so
      // the failing document can be identified.
      LongTermLockSetException exc = new LongTermLockSetException(TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode()));
      exc.setArguments(m_internalEntryId.getDocumentId().getId());
      throw exc;
    }
    finally 
    {
      /*
       * Free query.
       */     
      try
      {
        releaseQuery(queryEngine);
      }
      finally
      {
        /*
         * Free the file.
         */     
        try
        {
          releaseTLXFileReference(tlxFile);
        }
        finally
        {
          TLXServer.destroyClientId(clientId);
        }
      }
    }
    return queryResult;
  }
  
  /**
   * Both lock collections are checked. The item lock query runs only when no long-term lock was
   * found.
   */
  public boolean isLocked() throws TLException
  {
    return hasLock("longtermlocks") || 
           hasLock("itemlocks");
  }

  /**
   * This is the exact negation of isLocked() and short-circuits the same way. It returns true only
   * when neither collection holds an entry for the document.
   */
  public boolean isNotLock() throws TLException
  {
    return !hasLock("longtermlocks") && 
           !hasLock("itemlocks");
  }
  
  /**
   * Field 3 of both the "longtermlocks" and the "itemlocks" collection holds the document id. The
   * collection is taken from TLXLongtermLockList.getCollectionEntryId(), which must name the same
   * place as getLongTermLockCollectionEntryId().
   */
  protected boolean hasLock(String lockCollectionId) throws TLException
  {
    JFile jniLongTermlongtermLockCollection = null;
    TLXNativeQuery queryEngine = null;
    boolean queryResult = false;
    TLXAccount database = null;
    try
    {
      database = TLXResourceManager.getInstance().acquireTLXAccount(TLXLongtermLockList.getCollectionEntryId().getEntryIdOfDatabase());
      jniLongTermlongtermLockCollection = new JFile(database, TLXLongtermLockList.getCollectionEntryId().getCollectionId().getId(), lockCollectionId);
      queryEngine = JniQueryPool.getInstance().acquire(jniLongTermlongtermLockCollection);
      /*
       * Query the lock entries of the document "Fieldname, conversion, type, value".
       */
      queryEngine.addCondition(0, new Field(3), JXQuery.NO_CONVERSION , 12, 1, m_internalEntryId.getDocumentId().getId(), JXQuery.NO_SECOND_OPERAND);
      // Resources are acquired in the order database, collection, query. The finally block below
      // releases them in reverse order, and each step is nested so a failing release does not skip
      // the next one.
      queryEngine.setDefaultOwner(0L);
      queryResult = queryEngine.run(1);
    }
    catch (JXQueryException e)
    {
      LongTermLockIsLockedException exc = new LongTermLockIsLockedException(TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode()));
      exc.setArguments(m_internalEntryId.getDocumentId().getId());
      throw exc;
    }
    finally
    {
      /*
       * Free query, file and database.
       */
      try
      {
        releaseQuery(queryEngine);
      }
      finally
      {
        try
        {
          releaseTLXFileReference(jniLongTermlongtermLockCollection);
        }
        finally
        {
          releaseDatabaseReference(database);
        }
      }
    }
    return queryResult;
  }

  /**
   * Checks the given object if it is null. If this is the case don't throw an exception, because
   * this object wasn't created.
   * @param database Holds a reference of a <code>TLXAccount</code> object.
   * @return <code>boolean</code> status.
   * @exception TLException
   */
  private static boolean releaseDatabaseReference(TLXAccount database) throws TLException
  {
    if (database != null)
    {
      TLXResourceManager.getInstance().releaseTLXAccount(database);
      database = null;
    }
    return true;
  }
  
  /**
   * Helper function to minimize the repeated checking for file reference in the finally block.
   * @param jniLongTermlockCollection Holds a reference of a <code>TLXFile</code> object.
   * @return <code>boolean</code> status.
   * @exception TLException
   */
  private static boolean releaseTLXFileReference(TLXFile jniLongTermlockCollection) throws TLException
  {
    if (jniLongTermlockCollection != null)
    {
      TLXResourceManager.getInstance().releaseTLXFile(jniLongTermlockCollection);
      jniLongTermlockCollection = null;
    }
    return true;
  }

  /**
   * Helper function to minimize the repeated checking for query in the finally block.
   * @param queryEngine Holds a reference of a <code>TLXNativeQuery</code> object.
   * @return <code>boolean</code> status.
   * @exception NativeQueryException
   */
  private static boolean releaseQuery(TLXNativeQuery queryEngine) throws NativeQueryException
  {
    if (queryEngine != null)
    {
      try
      {
        JniQueryPool.getInstance().release(queryEngine);
      }
      catch (TLException e)
      {
        throw new NativeQueryReleaseException(e);
      }
    }
    return true;
  }
  
  /*
   * This method removes the lock entry identified by the lock token of this object from the long term lock collection.
   * @return <code>boolean</code> status.
   * @exception TLException
   */

  public boolean unlock() throws TLException
  {
    // m_lockToken is null unless it was passed to the four-argument constructor or set by a
    // successful getLockOwnerLogName().
    return unlock(m_lockToken);
  }

  /*
   * This method removes the lock entry identified by the given lock token from the long term lock collection.
   * @param lockToken Holds a lock token.
   * @return <code>boolean</code> status.
   * @exception TLException
   */

  public boolean unlock(String lockToken) throws TLException
  {
    // Only the lock token selects the entry to delete, but m_internalEntryId is still read if the
    // query fails, so it must be set on every instance.
    TLXAccount database = null;
    JFile jniLongTermlongtermLockCollection = null;
    TLXNativeQuery queryEngine = null;
    boolean queryResult = false;
    /*
     * Construct the internal entry Id to the long term lock collection.
     */
    InternalEntryId longTermLockCollectionEntryId = getLongTermLockCollectionEntryId();
    try
    {
      database = TLXResourceManager.getInstance().acquireTLXAccount(longTermLockCollectionEntryId.getEntryIdOfDatabase());
      jniLongTermlongtermLockCollection = new JFile(database, longTermLockCollectionEntryId.getCollectionId().getId(), "longtermlocks");
      queryEngine = JniQueryPool.getInstance().acquire(jniLongTermlongtermLockCollection);
      /*
       * Construct the query "unlock" now with the arguments in query object 
       * "Fieldname, conversion, type, value".
       * The lock token is your query condition with value.
       */
      queryEngine.addCondition(0, Field.ITEMID_FIELD, NO_CONVERSION, 12, 1, lockToken, NO_SECOND_OPERAND);
      /*
       * Run the query as a delete operation on the found entries.
       */

      queryEngine.setDefaultOwner(0L);
      // The result tells whether any entry with this token was found and removed. An unknown token
      // yields false, not an exception.
      queryResult = queryEngine.run(4);
    }
    catch (JXQueryException e)
    {
      LongTermLockRemoveException exc = new LongTermLockRemoveException(TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode()));
      exc.setArguments(m_internalEntryId.getDocumentId().getId());
      throw exc;
    }
    finally
    {
      /*
       * Free query.
       */
      try
      {
        releaseQuery(queryEngine);
      }
      finally
      {
        /*
         * Free the long term collection.
         */
        try
        {
          releaseTLXFileReference(jniLongTermlongtermLockCollection);
        }
        finally
        {
          /*
           * Free the database.
           */

          releaseDatabaseReference(database);
        }
      }
    }
    return queryResult;
  }
  
  /**
   * This method returns the user name of the locker.
   * @return <code>String</code> information about the account name.
   */
  public String getLockOwnerLogName() throws TLException
  {
    // Reading the owner stores the entry's unique id in m_lockToken, so a later unlock() removes
    // exactly this entry. The login name is also stored in m_userLoginName. Both fields change
    // only when an entry is found.
    TLXAccount database = null;
    JFile jniLongTermlongtermLockCollection = null;
    TLXNativeQuery queryEngine = null;
    byte buffer[] = new byte[1024];
    String userId;
    int queryResultSize = 0;
    /**
     * Construct the internal entry Id to the long term lock collection.
     */
    InternalEntryId longTermLockCollectionEntryId = getLongTermLockCollectionEntryId();
    /**
     * Build the owner key from the database and collection of the document.
     */
    String ownerKey = (new UnsyncStringBuffer(m_internalEntryId.getDatabaseId().getId()))
                     .append(',').append(m_internalEntryId.getCollectionId().getId())
                     .append(',').append(m_internalEntryId.getCollectionId().getId()).toString();
    // The owner key repeats the collection id. For database "db1" and collection "c1" it is
    // "db1,c1,c1". TLXLongtermLockList reads field 2 back by taking the text before the first
    // comma and after the last comma.
    try
    {
      database = TLXResourceManager.getInstance().acquireTLXAccount(longTermLockCollectionEntryId.getEntryIdOfDatabase());
      jniLongTermlongtermLockCollection = new JFile(database, longTermLockCollectionEntryId.getCollectionId().getId(), "longtermlocks");
      queryEngine = JniQueryPool.getInstance().acquire(jniLongTermlongtermLockCollection);
      /**
       * Construct the query now with the arguments in query object 
       * "Fieldname, conversion, type, value".
       * The owner key and the document Id are the query conditions.
       */
      queryEngine.addCondition(0, new Field(2), NO_CONVERSION, 12, 1, ownerKey, NO_SECOND_OPERAND);
      // Both conditions apply together: the owner key in field 2 and the document id in field 3.
      queryEngine.addCondition(0, new Field(3), NO_CONVERSION, 12, 1, m_internalEntryId.getDocumentId().getId(), NO_SECOND_OPERAND);
      /**
       * Return the user id.
       */
      queryEngine.setDynamicResultId(queryEngine.addSelection(Field.DYNAMIC_FIELD, NO_CONVERSION, 12));
      queryEngine.setDefaultOwner(0L);
      if (queryEngine.run(1))
      {
        /**
         * Remember the lock token of the found entry.
         */
        m_lockToken = queryEngine.getUniqueId();
        /**
         * Get number of bytes in result.
         */
        try
        {
          // Field 7 holds the owner's internal user id as UTF-16 bytes. At most 1024 bytes are
          // read into the buffer.
          queryResultSize = queryEngine.getFieldDataFromOffset(queryEngine.getDynamicResultId(), buffer, 0, 0, 1024, 7, Field.NO_INTRINSIC_SET);
        }
        catch (EOFException e)
        {
          throw new LongTermLockRemoveException(e);
        }
        /**
         * Construct text from byte array.
         */
        if (queryResultSize > 0)
        {
          try
          {
            // The byte count comes from the read above, so only the filled part of the buffer is
            // decoded.
            userId = new String(buffer, 0, queryResultSize, TLXConstants.UTF16_OS_BASE_ENCODING);
          }
          catch (UnsupportedEncodingException e)
          {
            throw new LongTermLockRemoveException(e);
          }
        }
        else
        {
          LongTermLockRemoveException exc = new LongTermLockRemoveException();
          exc.setArguments("Internal error. Cannot find user information in the lock entry associated with the given document: " + m_internalEntryId.getDocumentId().getId());
          throw exc;
        }
      }
      else
      {
        // No matching entry means the document has no long-term lock in this collection. This is
        // reported as an error, not returned as null.
        LongTermLockRemoveException exc = new LongTermLockRemoveException();
        exc.setArguments("This document is currently not locked by longterm: " + m_internalEntryId.getDocumentId().getId());
        throw exc;
      }
      /**
       * Convert column 7 to the user name.
       */
      return convertUserIdIntoUserName(userId);
    }
    catch (JXQueryException e)
    {
      LongTermLockRemoveException exc = new LongTermLockRemoveException(TLXNativeErrorMap.getInstance().getQueryException(e.getErrorCode()));
      exc.setArguments(m_internalEntryId.getDocumentId().getId());
      throw exc;
    }
    finally
    {
      /**
       * Free query.
       */
      try
      {
        releaseQuery(queryEngine);
      }
      finally
      {
        /**
         * Free the long term collection.
         */
        try
        {
          releaseTLXFileReference(jniLongTermlongtermLockCollection);
        }
        finally
        {
          /**
           * Free the database.
           */
          releaseDatabaseReference(database);
        }
      }      
    }
  }
  
  public String getUserLoginName()
  {
    return m_userLoginName;
  }

  /********************************************************************/
  /*                   Methods implementing interfaces                */
  /********************************************************************/
  /**
   * This method serializes the lock entry into the given output sequence.
   * @param serializer Holds a reference to an <code>OutputSequence</code> object.
   * @exception TLException
   */
  public void serialize(OutputSequence serializer) throws TLException
  {
    // Writes a Lock element at the current depth. It contains UserId with the login name as text,
    // and DocumentUri with a TimeStamp attribute and the external document URI as text.
    storeLockEntry(serializer);
  }
  
  /********************************************************************/
  /*                           Local Methods                          */
  /********************************************************************/
  /**
   * This method returns the long term lock collection entry Id.
   * @return an <code>InternalEntryId</code> object.
   * @exception IdCreationException
   */
  private static InternalEntryId getLongTermLockCollectionEntryId() throws IdCreationException
  {
    // Must name the same collection as TLXLongtermLockList.getCollectionEntryId(). Otherwise
    // unlock and owner lookups would read a different place than listing and hasLock().
    return new InternalEntryId("dm", "system");
  }

  /**
   * This method constructs an internal entry Id from the given entry Id path.
   * @param documentIdentifier Holds the entry Id path of the document.
   * @exception TLException
   */
  private void setInternalEntryId(String documentIdentifier) throws TLException
  {
    // Any failure to parse the URI, checked or not, is rethrown as a TLException.
    String internalDocumentURI = (new StringBuffer()).append("tiginternal://").append(documentIdentifier).toString();
    try
    {
      m_internalEntryId = new InternalEntryId(internalDocumentURI);
    }
    catch (Exception e)
    {
      throw new TLException(e);
    }
  }

  /**
   * This method stores the lock element and its content into the given output sequence.
   * @param serializer Holds a reference to an <code>OutputSequence</code> object.
   * @exception TLException
   */
  private void storeLockEntry(OutputSequence serializer) throws TLException
  {
    // Children are written one level below Lock. The depth goes back to its old value only if
    // serialization does not throw.
    storeElement(serializer, LOCK);
    incrementDepth();
    serializeLockEntry(serializer);
    decrementDepth();
  }

  /**
   * This function stores a lock entry. A lock entry contains the document uri and the user name.
   * @param serializer Holds a reference to an <code>OutputSequence</code> object.
   * @exception TLException
   */
  private void serializeLockEntry(OutputSequence serializer) throws TLException
  {
    serializeUserId(serializer);
    serializeDocumentUriAndTimeStamp(serializer);
  }
  
  private void serializeUserId(OutputSequence serializer) throws TLException
  {
    // m_userLoginName is set only by convertUserIdIntoUserName(). Objects made with the
    // two-argument constructors get it only after getLockOwnerLogName() succeeds.
    storeElement(serializer, USER_ID);
    storeText(serializer, new CharString(m_userLoginName));
  }

  /**
   * Store an element with an attribute containing the time stamp.
   * @param serializer Holds a reference to an OutputSequence object.
   * @exception TLException
   */
  private void serializeDocumentUriAndTimeStamp(OutputSequence serializer) throws TLException
  {
    storeElement(serializer, DOCUMENT_URI);
    /*
     * Add an attribute to the element. Always store that attribute although its value may be empty.
     */
    storeAttribute(serializer, TIMESTAMP, new CharString(m_lockTimeStamp));
    // The stored internal URL is parsed back into an entry id so that it can be written in
    // external form.
    storeText(serializer, new CharString(getExternalDocumentUri(m_internalEntryId.toUrl().toString())));
  }
  
  /**
   * Transforms an internal URI document representation into an external one.
   * @param a <code>String</code> holding the internal URI document representation.
   * @return the external entry string.
   * @exception TLException
   */
  protected static String getExternalDocumentUri(String internalDocumentUri) throws TLException
  {
    try
    {
      // Round-trips through InternalEntryId and ExternalEntryId. A malformed external URL surfaces
      // as a TLException.
      return (new ExternalEntryId(new InternalEntryId(internalDocumentUri))).toUrl().toString();
    }
    catch (MalformedURLException e)
    {
      throw new TLException(e);
    }
  }
  
  /**
   * This method stores an opening element into the given sequence using the given element name.
   * The new tag will be an open tag. Consequently an element terminator will not be included.
   * The new tag will be assigned to the TIG_PREFIX.
   * @param serializer holds an <code>OutputSequence</code> object.
   * @param element holds a <code>CharString</code> carrying the element name.
   * @exception TLException when storing the element fails.
   */
  private void storeElement(OutputSequence serializer, CharArrayReference element) throws TLException
  {
    /*
     * Store element into internal buffer.
     */
    serializer.storeElement(1, Namespaces.TIG_PREFIX, getElementFromQNameTable(serializer, element), m_currentDepth, null, false);
  }
  
  /**
   * This method looks up a QName for the given <code>CharArrayReference</code> argument within the QNameTable of the sequence.
   * If the sequence has no table assigned, it will return a new QName.
   * @param target holds an <code>OutputSequence</code> object.
   * @param qName holds the <code>CharArrayReference</code> object carrying the element name.
   * @return the intended <code>QName</code>.
   */
  private static QName getElementFromQNameTable(OutputSequence target, CharArrayReference qName)
  {
    /*
     * Identify or create the intended QName.
     */
    QNameTable nameTable = target.getNameTable();
    // A name table shares QName instances across the sequence. Without one, each call builds a
    // fresh QName in the TIG namespace.
    if (nameTable != null) {
      return nameTable.get(Namespaces.TIG_URI, qName);
    } else {
      return new QName(Namespaces.TIG_URI, qName);
    }
  }

  /**
   * This method stores an attribute at the given sequence with the given name and the given value.
   * @param serializer holds an <code>OutputSequence</code> object.
   * @param name holds a <code>CharArrayReference</code> carrying the attribute name.
   * @param value holds a <code>CharArrayReference</code> carrying the attribute value.
   * @exception TLException where storing the attribute fails.
   */
  private void storeAttribute(OutputSequence serializer, CharArrayReference name, CharArrayReference value) throws TLException
  {
    // The markup writes a single space before the attribute name and no white space around the
    // equals sign.
    AttributeMarkup attributeMarkup = new AttributeMarkup();
    attributeMarkup.setWhiteSpaceBeforeName(new CharString(" "));
    attributeMarkup.setWhiteSpaceBeforeEquals(CharString.NULL_REFERENCE);
    attributeMarkup.setWhiteSpaceAfterEquals(CharString.NULL_REFERENCE);
    // The attribute goes one level below the element it belongs to, the same level storeText()
    // uses for that element's text.
    serializer.storeAttribute(1, null, getAttributeFromQNameTable(serializer, name), value, m_currentDepth + 1, null, attributeMarkup, true);
  }
  
  /**
   * This method looks up a QName without namespace for the given <code>CharArrayReference</code> argument within the QNameTable of the sequence.
   * If the sequence has no table assigned, it will return a new QName.
   * @param target holds an <code>OutputSequence</code> object.
   * @param qName holds the <code>CharArrayReference</code> object carrying the attribute name.
   * @return the intended <code>QName</code>.
   */
  private static QName getAttributeFromQNameTable(OutputSequence target, CharArrayReference qName)
  {
    /*
     * Identify or create the intended QName.
     */
    QNameTable nameTable = target.getNameTable();
    // Attribute names carry no namespace, unlike the elements, which are all in the TIG namespace.
    if (nameTable != null) {
      return nameTable.get(null, qName);
    } else {
      return new QName(null, qName);
    }
  }
  
  /**
   * This method stores the given text value as text object at the given sequence.
   * @param serializer holds an <code>OutputSequence</code> object.
   * @param text holds a <code>CharArrayReference</code> containing the text that will be added.
   * @exception TLException where storing the text fails.
   */
  private void storeText(OutputSequence serializer, CharArrayReference text) throws TLException
  {
    /*
     * Store text into internal buffer.
     */
    incrementDepth();
    // Text is written one level deeper than the element just stored. The depth is restored
    // afterwards so that siblings stay on the element's level.
    serializer.storeText(1, text, m_currentDepth, true);
    decrementDepth();
  }

  /**
   * This method increments the depth level of the serialized output.
   */
  private void incrementDepth()
  {
    ++m_currentDepth;
  }

  /**
   * This method decrements the depth level of the serialized output.
   */
  private void decrementDepth()
  {
    --m_currentDepth;
  }

  /**
   * Converts an user Id in an user name.
   * @param userId a <code>String</code> holding the user Id.
   * @return <code>String</code> following a user name.
   * @exception TLException
   */
  private String convertUserIdIntoUserName(String userId) throws TLException
  {
    // Each call runs a stored procedure against the database. Listing locks calls this once per
    // entry kept.
    RetrieveUserNameFromInternalUserIdProcedure procedure = new RetrieveUserNameFromInternalUserIdProcedure(userId);
    UserLogNameResultSet resultSet = new UserLogNameResultSet();
    procedure.execute(ServerRuntime.getInstance(), resultSet);
    List<?> result = resultSet.getResults();
    // Exactly one row is accepted. Zero rows or more than one both fail the lookup, and
    // m_userLoginName is left unchanged.
    if (result.size() == 1)
    {
      m_userLoginName = result.get(0).toString();
      return m_userLoginName;
    }
    else
    {
      UserIdLookupFailedException exc = new UserIdLookupFailedException();
      exc.setArguments("Cannot match an user from given internal user id: " + userId);
      throw exc;
    }
  }
}
