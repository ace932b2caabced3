package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.InvalidNativeDatabaseHandleException;
import com.drabenix.error.tlx.NativeCollectionHandleCreateException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.tlx.TLXLocalSession;
import com.drabenix.server.tlx.TLXInitializer;
import com.drabenix.util.SystemConstants;
import com.drabenix.util.exception.ChainableException;

/** This class implements a set of procedures which are responsible for accessing
 *  file level files.
 */
public class JFile implements TLXFile, IErrorCode, SystemConstants
{
    static{
        // Load native library
        try {
            // A failed initialize is only printed. The class still loads, and failures show up at
            // the first native call.
            TLXInitializer.initialize();
        } catch (TLException e) {
            // Bad thing if we cannot initialize TLXInitializer.
            e.printStackTrace();
        }
    }

    ///////   Members  ////////////
    static private final Object lock      = new Object();
    // native file handle
    private long handle = 0L;

    /**
     * The account name corresponding to the file.
     */
    private String  m_account;
    /**
     * The file name of the file.
     */
    private String  m_file;
    /**
     * This is copied from the parent account at construction and is never refreshed.
     */
    private long    accountHandle;
    /**
     * The internal entry id of the file.
     */
    private InternalEntryId m_entryId;
    /**
     * Indicates the native file resource is released by calling <code>release()</code> or not.
     */
    private boolean m_releaseCalled;
    /**
     * The anonymous user id.
     */
    private int     m_anonymousUserI;
    /**
     * The non-anonymous user id.
     */
    private int     m_nonAnonymousUserI;
    /**
     * The last error code.
     */
    private long     m_errorCode;
    /**
     * The parent account of this JFile.
     */
    private TLXAccount m_parentAccount;

    /**
     * The number of records inserted into this JFile.
     */
    private long   m_insertBatchCounter;


    ///////  Constructors /////////////
    /**
     * The constructor. It constructs a JFile object from a JAccount,
     * a native file handle and the file name.
     * @param p_jAccount A JAccount object.
     * @param p_nativeHandle The native file handle.
     * @param p_filename The file name.
     * @throws TLException Thrown on error.
     */
    public JFile(final TLXAccount p_jAccount, final long p_nativeHandle, final String p_filename) throws TLException
    {
        // The null account is rejected before any field is read. Only this path sets m_errorCode
        // to 2.
        if (null == p_jAccount) {
            m_errorCode = 2;
            TraceLogMessage.error("JFile(JAccount, long, String) -- The jaccount object input cannot be null.");
            InvalidNativeDatabaseHandleException e = new InvalidNativeDatabaseHandleException();
            e.setArguments("<null>");
            throw e;
        }
        m_parentAccount = p_jAccount;
        accountHandle = p_jAccount.getHandle();
        m_account = p_jAccount.getAccountName();
        m_file    = p_filename;
        // setCollectionId is applied to the clone, not to the entry id held by the account.
        m_entryId = (InternalEntryId )m_parentAccount.getInternalEntryId().clone();
        m_entryId.setCollectionId( new CollectionId(m_entryId.getDatabaseId(), p_filename) );
        handle = p_nativeHandle;

        m_releaseCalled       = false;
        m_insertBatchCounter  = 0L;
        // must clear the previous error status
        m_parentAccount.initErrorState();
        // Any nonzero handle is accepted here, including negative ones. However, release() only
        // frees handles greater than zero.
        if (handle != 0) {
            m_errorCode = 0L;
        } else {
            TraceLogMessage.error(
                "error:JFile(JAccount, String) -- The handle of native object is invalid: " + handle);
            NativeCollectionHandleCreateException e = new NativeCollectionHandleCreateException();
            e.setArguments(attemptToGetExternalForm(m_entryId), m_errorCode);
            throw e;
        }
    }

    /**
     * With no level argument, a name ending in a comma that also has an earlier comma, such as
     * "F,L,", is still opened as a hashed level.
     */
    public JFile(final TLXAccount p_jAccount, final String p_filename) throws TLException
    {
        initializeNativeFile(p_jAccount, p_filename, null);
    }

    /**
     * A non-null p_filenameLevel is used as the level name, and p_filename is then passed whole.
     */
    public JFile(final TLXAccount p_jAccount, final String p_filename, final String p_filenameLevel) throws TLException
    {
        initializeNativeFile(p_jAccount, p_filename , p_filenameLevel );
    }

    /**
     * Rebinds using the current transaction handle and client id handle.
     */
    public int reenlist() throws TLException
    {
        return reenlist(
            TLXTransactionHandle.getInstance().getHandle(),
            TLXClientIdHandle.getInstance().getHandle()
        );
    }

    public int getDataModelVersion() throws TLException
    {
    	// Two cases return 2 without a collection lookup: the admin database during system
    	// initialization, and the DM database at any time. Every other database asks
    	// CollectionInstanceFactory.
    	if( (JDomain.IsSystemInitializing() && m_entryId.getDatabaseId().equals(DatabaseId.ADMIN_DATABASE)) || 
    		m_entryId.getDatabaseId().equals(DatabaseId.DM_DATABASE)){
    		return 2;
    	}
        return CollectionInstanceFactory.getCollection(m_entryId.getCollectionId()).getDataModelVersion();
    }

    /**
     * The counter is not synchronized. Construction and release() reset it to 0.
     */
    public void insertIncreasement()
    {
        ++m_insertBatchCounter;
    }

    public long insertBatchCounter()
    {
        return m_insertBatchCounter;
    }

    private void initializeNativeFile(final TLXAccount p_jAccount, final String p_filename, final String substituteFileName) throws TLException
    {
        this.m_insertBatchCounter = 0L;
        // isHashedLevel is computed before the null-account check. A null p_filename with no
        // substitute name therefore throws NullPointerException inside hasDataLevelNameAttached.
        int   slashLoc    = 0;

        // Whether p_filename indicates a virtual file or an hashed file level.
        boolean isHashedLevel = (substituteFileName != null) || hasDataLevelNameAttached(p_filename);

        if (null == p_jAccount) {
            TraceLogMessage.error(
                "JFile(JAccount, String, String) -- The jaccount object input cannot be null.");
            InvalidNativeDatabaseHandleException e = new InvalidNativeDatabaseHandleException();
            e.setArguments("<null>");
            throw e;
        }
        this.m_parentAccount = p_jAccount;
        this.accountHandle = m_parentAccount.getHandle();
        m_account = p_jAccount.getAccountName();
        this.m_file       = p_filename;
        this.m_entryId    = (InternalEntryId) p_jAccount.getInternalEntryId().clone();
        this.m_entryId.setCollectionId( new CollectionId(this.m_entryId.getDatabaseId(), p_filename) );
        try {
            if ( isHashedLevel ) {
                // hashed file
                slashLoc = p_filename.indexOf(',');
                // Example: "ACCT,LVL," gives indexOf(',') = 4, so the file is "ACCT" and the level
                // is substring(5, 8) = "LVL", dropping the trailing comma. Likewise "A,B,C," gives
                // file "A" and level "B,C".
                handle = newInstance1(
                    (substituteFileName != null) ? p_filename : p_filename.substring(0,slashLoc),
                    (substituteFileName != null) ? substituteFileName : p_filename.substring(slashLoc+1, p_filename.length()-1),
                    TLXTransactionHandle.getInstance().getHandle(),
                    TLXClientIdHandle.getInstance().getHandle()
                );
            } else {
                // nonhashed file
                handle = newInstance(
                    p_filename,
                    TLXTransactionHandle.getInstance().getHandle(),
                    TLXClientIdHandle.getInstance().getHandle()
                );
            }
        } catch (TLException e) {
            // The native failure is wrapped as the cause. The logged handle is the value held
            // before the call.
            TraceLogMessage.error("error:JFile(JAccount, String, String) -- The handle of native object is invalid: " + handle);
            NativeCollectionHandleCreateException ne = new NativeCollectionHandleCreateException(e);
            ne.setArguments(attemptToGetExternalForm(this.m_entryId), m_errorCode);
            throw ne;
        }

        m_releaseCalled   = false;
        // A zero handle returned without an exception is also treated as a failed create.
        if ( handle == 0 ) {
            TraceLogMessage.error("error:JFile(JAccount, String, String) -- The handle of native object is invalid: " + handle);
            NativeCollectionHandleCreateException e = new NativeCollectionHandleCreateException();
            e.setArguments(attemptToGetExternalForm(this.m_entryId), this.m_errorCode);
            throw e;
        }
    }

    /**
     * Any exception from building the external form falls back to the internal form, so building
     * an error message cannot throw from here.
     */
    private static String attemptToGetExternalForm(final InternalEntryId p_internalEntryId)
    {
        String result = null;
        try {
            result = new ExternalEntryId(p_internalEntryId).toString();
        } catch (Exception e) {
            result = p_internalEntryId.toString();
        }
        return result;
    }

    //--- JNI ---
    private    native long newInstance(String p_filename, long p_transactionHandle, long p_clientId);

    //--- JNI ---
    private    native long newInstance1(String p_filename, String  p_filenameLevel, long p_transactionHandle, long p_clientId);

    //--- JNI ---
    private    native int   reenlist(long p_transactionHandle, long p_clientId);


    //--- JNI ---
    public native long countItems(final int p_level, boolean isNonZero);

    //----------------- overridable for file level --------------------
    //--- JNI ---
    public        void   callBackToSetErrorCode(final long p_errCode)
    {
        // The native side calls this to report an error code. isItemPresent(String) and
        // setClientId read m_errorCode right after their native calls.
        this.m_errorCode = p_errCode;
    }

    /** Creates a new index in this file.
     *
     * @param p_level the level no.
     * @param p_tablename the table name.
     * @param p_isChaining the chaining flag.
     */
    //--- JNI ---
    public native void   createIndex(final int p_level, final String p_tablename, final boolean p_isChaining);

    /** Deletes the index from this file.
     *
     * @param p_level the level no.
     * @param p_tablename the table name.
     * @param p_isChaining the chaining flag.
     */
    //--- JNI ---
    public        native long deleteIndex(final int p_level, final String p_tablename, final boolean p_isChaining);

    //--- JNI ---
    protected    native long deleteItem(final int p_level, final String p_commonKey, final boolean isInsert);

    /**
     * This function deletes an item with the specified key in the file.
     * @param p_level A non-zero positive integer indicates the hash file level, 0 indicates the default file level.
     * @param p_commonKey The common key of the item.
     * @return a non-zero value for success, or 0 for failure.
     */
    final public long  deleteItem(final int p_level, final String p_commonKey)
    {
        // Only this deleteItem and updateItem take the static lock, which is shared by every
        // JFile. Other reads and writes do not take it.
        synchronized( lock ) {
            return deleteItem(p_level, p_commonKey, false);
        }
    }

    //--- JNI ---
    protected native void deleteItems(final int p_level);

    /**
     * No longer supported; always throws <CODE>UnsupportedOperationException</CODE>.
     */
    final public void deleteAllItems()
    {
        throw new UnsupportedOperationException("JFile:deleteAllItems() is no longer supported.");
    }

    final public String    getAccountName(){return m_account;};

    //--- JNI ---
    public native String getAllItemIds(final int p_level);

    /**
     * This function returns a delimited list of all item keys that exist in the default file level.
     * @return a delimited list of all item keys
     */
    final public String getAllItemIds()
    {
        return getAllItemIds(JConstants.FIRST_LEVEL);
    }

    final public long  getErrorCode(){return m_errorCode;}
    final public String    getFileName()   {return m_file;}
    final public long  getHandle(){return handle;}
    final public InternalEntryId getInternalEntryId() {return m_entryId;}
    final public void initErrorState() {this.m_errorCode = 0;}

    public         String insertItem(final int p_level, final String p_commonKey, final int p_flag/* for high bit UTF-16*/, final String p_data, final long p_timeout)
    {
        // A timeout of UNLIMITED (0) uses the plain write, and any other value uses writeItemEx.
        // Unlike updateItem, insert takes no lock, does not check the key, and passes isUpdate
        // false.
        return (p_timeout == JConstants.UNLIMITED) ?
            writeItem(p_level, p_commonKey, p_flag, p_data, false) :
            writeItemEx(p_level, p_commonKey, p_flag, p_data, false, p_timeout);
    }

    //--- JNI ---
    protected  native String readField(final int p_flag, final String p_commonKey, final long p_amsFileLogicHandle, final int p_fdTagNo, final int p_swiMaxBlockSize /* <= 32767 */);

    final public String readField(final int p_flag, final String p_commonKey, final long p_amsFileLogicHandle, final int p_fdTagNo, final int p_swiMaxBlockSize   /* <= 32767 */, final int p_timeout)
    {
        return readField(p_flag, p_commonKey, p_amsFileLogicHandle, p_fdTagNo,   p_timeout);
    }

    //----- JNI ---
    protected  native String readItem(final int p_level, final String p_commonKey, final int p_lockMode, final int p_timeout);

    //--- JNI---
    protected  native String readItemEx(final int p_level, final String p_commonKey, final int p_lockMode, final int p_flag , final long p_timeout);

    // The lock mode argument is ignored; 1 is always passed to the native read.
    final public String readItem(final int p_level, final String p_commonKey, final int p_isUpdLock   /*1*/, final int p_lockMode /*none*/, final long p_timeout) {
        // x stays null when the native read throws. The exception is only logged with m_errorCode,
        // so callers must treat null as a failure.
        String x= null;
        // A zero timeout uses readItem, and any other value uses readItemEx.
        if (p_timeout == 0) {
            try {
                x = readItem(p_level, p_commonKey, p_isUpdLock, 1);
            }
            catch (Exception e) {
                TraceLogMessage.error("error:JFile.readItem()-- read error. Error code = " + m_errorCode);
            }
        } else {
            try {
                x = readItemEx(p_level, p_commonKey, p_isUpdLock, 1, p_timeout);
            }
            catch (Exception e) {
                TraceLogMessage.error("error:JFile.readItemEx()-- readEx error. Error code = " + m_errorCode);
            }
        }

        return x;
    }

    /**
     * Releases the native file resource.
     */
    final public void release()
    {
        this.m_insertBatchCounter = 0L;
        // The handle is freed at most once. A second call only logs. The handle is zeroed either
        // way, and handles of zero or less never reach the native release.
        if (handle > 0 && !m_releaseCalled) {
            m_releaseCalled = true;
            release(handle);
        } else if (m_releaseCalled) {
           TraceLogMessage.warn("warn:JFile.readItem()-- release called again");
        }
        handle = 0;
    }


    //--- JNI ---
    private native void release(long p_amsFileLogicHandle);

    final public String      updateItem(final int p_level, final String p_commonKey, final int p_flag /* for high bit data*/, final String p_data, final long p_timeout)
    {
        String result=null;
        synchronized( lock ) {
            // A null or empty key never reaches the native write. The result stays null and
            // m_errorCode is set to 29.
            if(null !=p_commonKey && p_commonKey.length() >=1 ){

                //Update and Insert item
                result = p_timeout == JConstants.UNLIMITED?
                    writeItem(p_level, p_commonKey, p_flag, p_data, true):
                    writeItemEx(p_level, p_commonKey, p_flag, p_data, true, p_timeout);
            }else{
                TraceLogMessage.error("error:JFile.updateItem()-- in java side, item does not exist.");
                m_errorCode = 29L;
            }
        }

        return result;
    }

    /**
     * This function writes a piece of data to a file.
     * @param p_level partition level<br>  non zero: item within hashed File level<br>0: item within database file level<br>
     * @param p_commonKey item's common key
     * @param p_lockMode flag passed to the native write
     * @param p_data item body
     * @param isUpdate true for an update, false for an insert
     */
    //--- JNI ---
    protected   native String  writeItem(final int p_level, final String p_commonKey, final int p_lockMode, final String p_data, final boolean isUpdate);
    //--- JNI ---
    protected   native String  writeItemEx(final int p_level, final String p_commonKey, final int p_lockMode, final String p_data, final boolean isUpdate, final long p_timeout);

    /**
     * This function releases an item from the lock held by this thread.
     * @param p_level The file level.
     * @param p_commonKey The item's common key.
     * @param p_seekPos Seek position.
     * @param p_userLockType A user-defined parameter.
     */
    //--- JNI ---
    protected        native void unlockItemEx(final int p_level, final String p_commonKey, final long p_seekPos, final int p_userLockType);

    /**
     * This function releases an item in the default file level from the lock held by this thread.
     * Nothing is done if the seek position is 0.
     * @param p_commonKey The item's common key.
     * @param p_seekPos Seek position.
     * @param p_userLockType A user-defined parameter.
     */
    public void unlockItem(final String p_commonKey, final long p_seekPos, final int p_userLockType)
    {
        // A zero seek position makes this a no-op, with no presence check and no native call.
        if (p_seekPos != 0) {
            if (isItemPresent( 0, p_commonKey)) { // 0 represent the default file level
                unlockItemEx(0, p_commonKey, p_seekPos, p_userLockType);
            } else {
                TraceLogMessage.error("error:JFile.unlockItem()-- in java side, item does not exist.");
                m_errorCode = 29L;
            }
        }
    }

    //--- JNI ---
    protected   native int    getTlxUser0();
    /**
     * The value is cached lazily, with 0 meaning not yet fetched. A native result of 0 is
     * therefore fetched again on every call. getTlxAnonymous() behaves the same way.
     */
    final public int    getTlxUser()         {if (0 == m_nonAnonymousUserI ) {m_nonAnonymousUserI = getTlxUser0();} return m_nonAnonymousUserI;}
    //--- JNI ---
    protected   native int    getTlxAnonymous0();
    final public int    getTlxAnonymous()    {if (0 == m_anonymousUserI ) {m_anonymousUserI = getTlxAnonymous0();} return m_anonymousUserI;}

    //--- JNI ---
    protected   native int getTlxUniqueId0();
    /**
     * Not cached. Every call goes to native.
     */
    final public int getTlxUniqueId() { return getTlxUniqueId0(); }

    //--- JNI ---
    protected native long lockItem0(final int p_level, final String p_commonKey, final long                   p_seekPos, final int p_lockFrom, final int     p_lockType, final int  p_lockMode, final String p_userLockType);
  /**
   This method locks an item in the default file level by the specified user lock type.

   @param p_commonKey The Key of the item, which is to be locked against another unit of work.
   @param p_seekPos  Seek position.
   @param p_lockFrom Lock sequence.
   @param p_lockType Lock type.
   @param p_timeout The lock timeout.
   @param p_userLockType The user lock type.
   @return the resulting error code; <code>0</code> on success.
    */
    public        long    lockItem(final String p_commonKey, final long p_seekPos, final int p_lockFrom, final int p_lockType ,final int  p_timeout, final String p_userLockType)
    {
        // The same value is returned and kept in m_errorCode: the native result when the item
        // exists at level 0, otherwise 29.
        if (isItemPresent( 0, p_commonKey)) { // 0 represent for the default level.
            m_errorCode = lockItem0( 0, p_commonKey, p_seekPos, p_lockFrom, p_lockType, p_timeout, p_userLockType );
        } else {
            TraceLogMessage.error("error:JFile.lockItem()-- in java side, item does not exist.");
            m_errorCode = 29L;
        }

        return  m_errorCode;
    }

    /**
     * This function checks if a file item is present in the file.
     * @param p_level A non-zero positive integer indicates the hash file level, 0 indicates the default file level.
     * @param p_commonKey The Key of the item, which needs to be checked for its presence.
     * @return true if the item exists.
     */
    //--- JNI ---
    protected native boolean isItemPresent0(final int p_level, final String p_commonKey);
    final public boolean isItemPresent(final int p_level, final String p_commonKey)
    {
        return isItemPresent0(p_level, p_commonKey);
    }

    /**
     * This function checks if a file item is present in the file in default file level only.
     * @param p_commonKey The Key of the item, which needs to be checked for its presence.
     * @return true if the item exists.
     * @throws TLException if the check sets an error code.
     */
    final public boolean isItemPresent(final String p_commonKey) throws TLException
    {
        // m_errorCode is reset first, so only a code set by this check makes this throw.
        m_errorCode = 0;
        boolean result = isItemPresent(0, p_commonKey);
        if( m_errorCode != 0 ){
            throw new TLXJException("Fail on checking on existence of the document whose id = " + p_commonKey);
        }
        return result;
    }

    /**
     * Copies a collection to a new collection
     *
     * @param p_collectionNameHandle handle for the new collection's name
     * @param p_overwriteFlag Overwrite flag
     *
     * @return the native result
     * @throws TLException
     */
    //--- JNI ---
    public    long copyCollection(final long p_collectionNameHandle, final boolean p_overwriteFlag ) throws TLException {
        // Always copies from level 0, the default file level.
        return copyFile (0, p_collectionNameHandle, p_overwriteFlag);
    }
    private   native long copyFile(final int p_level, final long p_collectionNameHandle, final boolean p_overwriteFlag) throws TLException;


    //--- JNI ---
    private native byte[] readByteArray0(final int p_level, final String p_commonKey, final int p_flag, final int p_lockMode, final long p_timeout);

    // The delimiter argument is ignored; 1 is always passed to the native read.
    public byte[] readByteArrayItem(final int p_level, final String p_commonKey, final int p_flag, final int p_rDelimiter, final long p_timeout)
    {
        return   readByteArray0(p_level, p_commonKey, p_flag, 1,p_timeout);
    }

    final public JByteBufferWrapper getJByteBufferWrapper()
    {
       throw new UnsupportedOperationException("This op: JByteBufferWrapper getJByteBufferWrapper() is no longer supported.");
    }


    public  void createItemHandle(int p_level, int p_flag, boolean p_isUpdate) throws ChainableException
    {
        throw new UnsupportedOperationException( "This ops: void createItemHandle(...) is no longer support.");
    }
    //--- JNI---
    protected   native int   read(int p_level, String p_commonKey, int p_lockMode, int p_isUpdate, long p_timeout);
    //--- JNI ---
    protected   native int   readNext(int p_dataBufferHandle);
    public      int   readNextDirect(int p_dataBufferHandle) throws ChainableException
    {
        throw new UnsupportedOperationException( "this ops: int readDirect(int) is no longer supported.");
    }

    //--- JNI ---
    protected   native void  readEnd(int p_dataBufferHandle);
    public      void  readEndDirect(int p_rHandle) throws ChainableException
    {
        throw new UnsupportedOperationException( "This ops: void readEndDirect( int ): is no longer supported.");
    }


    protected   native String write(int p_level, String p_commonKey, int p_flag, boolean isUpdateFlag, long p_timeout);
    //--- JNI ---
    public      native int   writeNext(int p_bufferHandle, int p_isUpdate);

    public      int   writeNextDirect(int p_bufferHandle, int p_isUpdate) throws ChainableException
    {
        throw new UnsupportedOperationException( "This ops: writeNextDirect(..) is no longer supported.");
    }

    //--- JNI ---
    protected   native void  writeEnd(int p_bufferHandle,  boolean p_isUpdate);
    public      void  writeEndDirect(int p_wHandle, boolean p_isUpdate) throws ChainableException
    {
        throw new UnsupportedOperationException("This ops: void writeEndDirect(...) is no longer supported.");
    }

    /**
     * Returns a native Pick file handle; throws if the native handle is invalid.
     */
    private native long getAPickFileHandle0(int p_level);
    /**
     * A zero handle from native becomes a TLXJException with error code 11.
     */
    public  final long getAPickFileHandle(int p_buffer_size) throws ChainableException
    {
        long pickFileHandle = getAPickFileHandle0(p_buffer_size);
        if (pickFileHandle == 0) {
            // Should not happened.!!!
            TLXJException e = new TLXJException("Invalid Pick file handle.");
            e.setErrorCode(11L);
            throw e;
        }
        return pickFileHandle;
    }

    private native void setAPickFileClientId(int p_handle, long p_clientId);
    public  final void setClientId(int p_handle)
    {
        Session session = RequestStateManager.getUserSession();
        // With no session, the client id is left unset and nothing is thrown.
        if (session == null) {
            TraceLogMessage.warn("JFile.setClientId() - session is null. Ignore to set client id.");
        } else {
            // Must do this before the call.
            m_errorCode = 0;
            // The current local session must be a TLXLocalSession, otherwise this throws
            // ClassCastException.
            setAPickFileClientId(p_handle, ((TLXLocalSession)session.getCurrentLocalSession()).getClientId());
            // The native setter reports failure only through callBackToSetErrorCode, which is why
            // the code is reset first. A failure is logged and cleared, not thrown.
            if (m_errorCode != 0) {
                TraceLogMessage.warn("WARN:JFile.setClientId() - Client id cannot be set.");
                initErrorState();
            }
        }
    }

    public     native long             getParentHandle();

    public TLXAccount getParentAccount() { return m_parentAccount; }

    public long repair() throws TLException {
        return repair(0);
    }
    private native long repair(int p_amsFileHandle);

    /**
     * The method checks whether p_filename indicates a hashed file level, given
     * in the form <code>&lt;filename&gt;,&lt;levelname&gt;,</code>: the name ends with
     * a comma and contains another comma before it.
     * @param p_filename A string denoting the amsfile.
     * @return true if p_filename indicates a hashed file level.
     */
    private static boolean hasDataLevelNameAttached(final String p_filename)
    {
        // Examples: "F,L," and "A,B,C," return true. "F," returns false because it has only one
        // comma. "F,L" returns false because it has no trailing comma. A null name throws
        // NullPointerException.
        boolean result = false;
        int lastCommaPost = p_filename.lastIndexOf(',');
        if( lastCommaPost != -1 ){
            if( (lastCommaPost + 1) == p_filename.length() ){ // The last char is comma.
                if( p_filename.indexOf(',') != lastCommaPost ){
                    result = true;
                }
            }
        }
        return result;
    }

    public long upgrade() throws TLException {
        return upgrade(0);
    }

    private native long upgrade(int p_amsFileHandle);
}
