package com.drabenix.server.transaction.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.EmptyUniqueIndexConstraintNotAllowedException;
import com.drabenix.error.tlx.NativeQueryException;
import com.drabenix.error.tlx.QueryUniqueIndexConstraintFailException;
import com.drabenix.error.transaction.BeginTransactionException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.TLXClientIdHandle;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.transaction.config.UpdateTimeoutConfiguration;
import com.drabenix.server.transaction.exceptions.IllegalTransitionException;
import com.drabenix.server.transaction.exceptions.OnPrepareTransactionException;
import com.drabenix.server.transaction.exceptions.TLXAException;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.server.transaction.status.CurrentStatus;
import com.drabenix.server.transaction.tlx.exception.TLXTransactionException;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.tlx.jni.JXJoinQuery;
import com.drabenix.xquery.tlx.jni.JXQuery;

import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.Xid;

/**
 * Wraps one native TLX transaction handle for one Xid. Status changes go through CurrentStatus,
 * and three handlers pool the native, extended and join query objects enlisted in it.
 */
public class TLXTransactionImpl implements TLXTransaction {

    private static final int TLX_RESOURCE_MANAGER_ID = 2528324;
    /**
     * A handle of 0 means no native object. release() calls releaseInstance only for a non-zero
     * handle and then resets it to 0.
     */
    private static final long NONINITIALIZED_HANDLE = 0;
    private static final int TRANS_NO_TIMEOUT = 0;
    /**
     * Compared with the result of prepareTLX, where 1 marks a read-only transaction.
     */
    private static final long READONLY_TRANSACTION = 1;

    private long m_handle;

    private Xid m_xid;
    private CurrentStatus m_currentTransactionStatus;
    private NativeQueryInTransactionHandler m_nativeQueryHandler;
    private ExtendedQueryInTransactionHandler m_extendedQueryHandler;
    private ExtendedJoinQueryInTransactionHandler m_extendedJoinQueryHandler;
    private boolean m_alreadyRelease;
    private boolean m_isReadOnlyTx;
    /**
     * Holds only the first prepare-time error. rollback() rethrows it after releasing.
     */
    private ErrorMessage m_lastErrorMessage;

    /**
     * The default constructor.
     */
    protected TLXTransactionImpl() {
    }

    /**
     * Constructor - Create a TLX transaction implementation.
     * @param xid - The transaction identifier.
     * @throws TLException - When the transaction cannot be begun.
     */
    public TLXTransactionImpl(Xid xid) throws TLException {
        assert xid != null;

        { // Initialization
            m_xid = xid;
            m_nativeQueryHandler = new NativeQueryInTransactionHandler();
            m_extendedQueryHandler = new ExtendedQueryInTransactionHandler();
            m_extendedJoinQueryHandler = new ExtendedJoinQueryInTransactionHandler();
            // begin() also creates m_currentTransactionStatus. Every status-using method relies on
            // it being set here. If begin() throws, the constructor throws and no instance is
            // returned.
            begin();

            m_alreadyRelease = false;
            m_isReadOnlyTx = false;
            m_lastErrorMessage = null;
        }
    }

    /**
     * Get the transaction handle.
     * @return - The transaction handle.
     */
    public long getHandle() {
        return m_handle;
    }

    /**
     * Get the native query object currently enlisted in the transaction
     * @return - The native query object that is currently enlisted.
     * @throws TLXAException - When get a invalid native query object. 
     */
    public TLXNativeQuery getEnlistedQuery() throws TLXAException {
        return (TLXNativeQuery) m_nativeQueryHandler.getCurrentQueryObject();
    }

    /**
     * Get the extended query object currently enlisted in the transaction.
     * @return - The extended query object that is currently enlisted.
     * @throws javax.transaction.xa.XAException - When get a invalid extended query object. 
     */
    public JXQuery getEnlistedExtendedQuery()
            throws TLXAException {
        return (JXQuery) m_extendedQueryHandler.getCurrentQueryObject();
    }

    /**
     * Get the extended join query object currently enlisted in the transaction.
     * @return - The extended join query object that is currently enlisted.
     * @throws TLXAException - When get a invalid extended join query object. 
     */
    public JXJoinQuery getEnlistedExtendedJoinQuery()
            throws TLXAException {
        return (JXJoinQuery) m_extendedJoinQueryHandler.getCurrentQueryObject();
    }

    /**
     * Prepare the transaction.
     * @throws TLXAException - When the native error was occurred during the
     * native function call.
     */
    public void prepare() throws TLXAException, SystemException {
        try {
            m_currentTransactionStatus.transition(BaseStatus.STATUS_PREPARING);
            // A read-only transaction skips PREPARED and goes straight to COMMITTED. commit() then
            // does nothing, and TLXXAResource.prepare reads COMMITTED to answer XA_RDONLY.
            if (READONLY_TRANSACTION == prepareTLX(m_handle)) {
                m_isReadOnlyTx = true;
                m_currentTransactionStatus.transition(BaseStatus.STATUS_COMMITTED);

            } else {
                m_currentTransactionStatus.transition(BaseStatus.STATUS_PREPARED);
            }
        } catch (TLXTransactionException e) {
            // Native transaction errors keep their error code. Query-layer errors become
            // SystemException with the cause attached.
            throw new TLXAException(e.getErrorCode(), m_xid);
        } catch (JXQueryException e) {
            SystemException e1 = new SystemException(e.getMessage());
            e1.initCause(e);
            throw e1;
        }
    }

    /**
     * Commit the transaction.
     * @throws TLXAException - When the native error was occurred during the
     * native function call.
     */
    public void commit() throws TLXAException, SystemException {
        // A read-only transaction was already finished by prepare(), so no native commit is
        // issued.
        if (!m_isReadOnlyTx) {
            try {
                m_currentTransactionStatus.transition(BaseStatus.STATUS_COMMITTING);
                commitTLX(m_handle);
                m_currentTransactionStatus.transition(BaseStatus.STATUS_COMMITTED);

            } catch (TLXTransactionException e) {
                // A native commit failure is reported as XA_RBCOMMFAIL, with the native exception
                // as cause.
                XAException e1 = new XAException(XAException.XA_RBCOMMFAIL);
                e1.initCause(e);
                throw new TLXAException(e1, m_xid);
            } catch (JXQueryException e) {
                SystemException e1 = new SystemException(e.getMessage());
                e1.initCause(e);
                throw e1;
            }
        }
    }

    /**
     * Roll back the transaction.
     * @throws TLXAException - When the native error was occurred during the
     * native function call.
     */
    public void rollback() throws TLXAException, SystemException {
        try {
            m_currentTransactionStatus.transition(BaseStatus.STATUS_ROLLING_BACK);
            rollbackTLX(m_handle);
            m_currentTransactionStatus.transition(BaseStatus.STATUS_ROLLEDBACK);

        } catch (TLXTransactionException e) {
            // A native rollback failure is reported as XA_RBROLLBACK.
            XAException e1 = new XAException(XAException.XA_RBROLLBACK);
            e1.initCause(e);
            throw new TLXAException(e1, m_xid);

        } catch (JXQueryException e) {
            SystemException e1 = new SystemException(e.getMessage());
            e1.initCause(e);
            throw e1;

        } finally {
            /** 
             * release() method is invoked when the rollback() method is
             * invoked to prevent leakage of a handle.
             */
            release();

            // This runs whether or not the rollback succeeded. Because it is thrown from finally,
            // it replaces any exception already leaving the try block.
            if (m_lastErrorMessage != null) {
                throw new OnPrepareTransactionException(m_lastErrorMessage.getException());
            }
        }
    }

    /**
     * Clean up after an query object currently enlisted.
     * @param queryObj - The query object that will to deenlist.
     * @throws TLXAException - When the native error was occurred during the
     * native function call.
     */
    public void deenlist(JXQuery queryObj) throws TLXAException, SystemException {
        // Only objects found in the used list are unbound from their file and pooled again.
        // Invalid ones are released instead of pooled. Passing 0 as the file handle unbinds the
        // file.
        if (m_extendedQueryHandler.removeFromUsedList(queryObj)) {
            setFileHandleToCurrentExtendedQueryContext(queryObj, NONINITIALIZED_HANDLE);
            if (queryObj.isValid()) {
                m_extendedQueryHandler.addToFreeList(queryObj);
            } else {
                ServerRuntime.getInstance().getSystemLog().warn(
                        "Remove an invalid xml-query: " + queryObj.toString());

                queryObj.release();
            }

        } else { // A resource manager can use xml-query without enlist.
            // Objects never enlisted here are released outright rather than pooled.
            ServerRuntime.getInstance().getSystemLog().warn(
                    "Attempting to deelist a xml-query outside transaction: " + queryObj.toString());

            queryObj.release();
        }
    }

    /**
     * Clean up after an query object currently enlisted.
     * @param queryObj - The query object that will to deenlist.
     * @throws TLXAException - When the native error was occurred during the
     * native function call.
     */
    public void deenlist(JXJoinQuery queryObj) throws TLXAException, SystemException {
        // Join queries get no validity check and always go back to the free list.
        if (m_extendedJoinQueryHandler.removeFromUsedList(queryObj)) {
            setFileHandleToCurrentExtendedQueryContext(queryObj, NONINITIALIZED_HANDLE);
            m_extendedJoinQueryHandler.addToFreeList(queryObj);
        } else { // A resource manager can use joined-query without enlist.
            ServerRuntime.getInstance().getSystemLog().warn(
                    "Attempting to deelist a joined-query outside transaction: " + queryObj.toString());

            queryObj.release();
        }
    }

    /**
     * Clean up after an query object currently enlisted.
     * @param queryObj - The query object that will to deenlist.
     * @throws TLXAException - When the native error was occurred during the
     * native function call.
     */
    public void deenlist(TLXNativeQuery queryObj) throws TLXAException, SystemException {
        if (m_nativeQueryHandler.removeFromUsedList(queryObj)) {
            // The file is cleared before the object is pooled or detached, so a pooled object
            // never carries a file into the next enlistment.
            clearFileHandleToCurrentQueryContext(queryObj);

            // Objects flagged as not poolable are detached even when they were enlisted normally.
            if (queryObj.shouldNotPool()) {
                queryObj.detach();

            } else {
                m_nativeQueryHandler.addToFreeList(queryObj);
            }

        } else { // A resource manager can use native-query without enlist.
            ServerRuntime.getInstance().getSystemLog().warn(
                    "Attempting to deelist a native-query outside transaction: " + queryObj.toString());

            queryObj.detach();
        }
    }

    /**
     * Enlist an reusable query object in the transaction.
     * @param queryType - The type of the query that is indicate to enlist in the transaction
     * @param fileHandle - The handle of the file that is playing in the transaction.
     * @param releaseFileHandle - true if file handle should be released by the NQ.
     * @throws TLXAException - When enlist method fail.
     */
    public void enlist(int queryType, long fileHandle, boolean releaseFileHandle)
            throws TLXAException, SystemException {
        try {
            TLXNativeQuery queryObject =
                    (TLXNativeQuery) m_nativeQueryHandler.isAbleToObtainReusableQueryObject(queryType);

            // Only a newly obtained object is enlisted natively, with extended=false. A reused
            // object was already enlisted in this transaction when it was first obtained.
            if (queryObject == null) {
                m_nativeQueryHandler.obtainedNewQueryObjectAndSetAsCurrent(queryType);
                queryObject = (TLXNativeQuery) m_nativeQueryHandler.getCurrentQueryObject();
                enlistTLX(m_handle, queryObject.getHandle(), false, TLXClientIdHandle.getInstance().getHandle());
            }

            m_nativeQueryHandler.setFlagToReleaseFileHandle(releaseFileHandle);
            // The file is set on the handler's current object after it has been obtained or
            // created above.
            setFileHandleToCurrentQueryContext((TLXNativeQuery) m_nativeQueryHandler.getCurrentQueryObject(), fileHandle);
            // Added to the used list last. If setting the file throws, the object stays off the
            // used list, and a later deenlist takes the warning branch and detaches it.
            m_nativeQueryHandler.addToUsedList(queryObject); // query object is enlisted.

        } catch (TLException e) {
            // Handler failures get a generic XA message with the cause attached. Native failures
            // below keep their error code.
            XAException e1 = new XAException("Error. Failed to obtain the reusable transaction query object.");
            e1.initCause(e);
            throw new TLXAException(e1, m_xid);

        } catch (JXQueryException e) {
            throw new TLXAException(e.getErrorCode(), m_xid);

        } catch (TLXTransactionException e) {
            throw new TLXAException(e.getErrorCode(), m_xid);
        }
    }

    /**
     * Gets the transaction timeout value set for this TLXTransaction instance.
     *
     * TLX doesn't support setting the timeout.
     * @return the transaction timeout value in seconds.
     */
    public int getTransactionTimeOut() {
        // TLX has no transaction timeout. 0 is always reported, and
        // TLXXAResource.setTransactionTimeout refuses changes.
        return TRANS_NO_TIMEOUT;
    }

    /**
     * Return the status of the current transaction.
     * @return - The status of the current transaction.
     */
    public BaseStatus getCurrentStatus() {
        return m_currentTransactionStatus.getCurrentStatus();
    }

    /**
     * Enlist a query in an TLX transaction.
     * @param transactionHandle - The native TLX transaction handle.
     * @param queryHandle - The native TLX query handle.
     * @param extended - A flag whether the native query(false) or extended query(true).
     * @param clientId - The native client id handle.
     * @throws TLXTransactionException - When the enlistTLX method fail.
     */
    private native void enlistTLX(long transactionHandle, long queryHandle,
            boolean extended, long clientId) throws JXQueryException, TLXTransactionException;

    /**
     * Prepare an TLX transaction.
     * @return 0: normal completion, 1: readonly transaction
     * @throws TLXTransactionException - When the prepareTLX method fail.
     */
    private native long prepareTLX(long transactionHandle)
            throws JXQueryException, TLXTransactionException;

    /**
     * Commit an TLX transaction.
     * @throws TLXTransactionException - When the commitTLX method fail.
     */
    private native void commitTLX(long transactionHandle)
            throws JXQueryException, TLXTransactionException;

    /**
     * Roll back an TLX transaction.
     * @throws TLXTransactionException - When the rollbackTLX method fail.
     */
    private native void rollbackTLX(long transactionHandle)
            throws JXQueryException, TLXTransactionException;

    /**
     * Generate a transaction object in the native level.
     * @return - The native TLX transaction handle.
     * @throws TLXTransactionException - When the newInstance method fail.
     */
    private native long newInstance() throws TLXTransactionException;

    /**
     * Generate a transaction object in the native level.
     * @return - The native TLX transaction handle.
     * @throws TLXTransactionException - When the newInstance method fail.
     */
    private native long newInstance1(int id, int timeout) throws TLXTransactionException;

    /**
     * Release an transaction object in the native level.
     * @param transactionHandle - The native TLX transaction handle.
     */
    private native void releaseInstance(long transactionHandle);

    /**
     * Set the current object status to the input status.
     * 
     * @param status the status to set.
     */
    public void setCurrentStatus(BaseStatus status) {
        // Uses setStatus rather than transition, so no transition check is made. TLXXAResource.end
        // relies on this to mark rollback on TMFAIL.
        m_currentTransactionStatus.setStatus(status);
    }

    /**
     * Begin the TLX transaction.
     * @throws TLException - When the newInstance method fail.
     */
    private void begin() throws TLException {
        try {
            // A fresh status object is created first. It moves to ACTIVE only after the native
            // handle exists.
            m_currentTransactionStatus = new CurrentStatus();

            m_handle = newInstance1(TLX_RESOURCE_MANAGER_ID, -1);
            m_currentTransactionStatus.transition(BaseStatus.STATUS_ACTIVE);

        } catch (TLXTransactionException e) {
            // A failure to create the handle and an illegal status transition are both surfaced as
            // BeginTransactionException.
            throw new BeginTransactionException(e);

        } catch (IllegalTransitionException e) {
            throw new BeginTransactionException(e);
        } 
    }

    /**
     * Enlist an reusable query object in the transaction.
     * @param fileHandle - The handle of the file that is playing in the transaction.
     * @param queryType - The type of the extended query that is indicate to enlist in the transaction
     * @throws javax.transaction.xa.XAException When enlistExtensionQuery method fail.
     * @throws javax.transaction.SystemException
     */
    public void enlistExtensionQuery(int queryType, long fileHandle)
            throws TLXAException, SystemException {
        try {
            JXQuery queryObject = (JXQuery) m_extendedQueryHandler.isAbleToObtainReusableQueryObject(queryType);
            if (queryObject == null) {
                m_extendedQueryHandler.obtainedNewQueryObjectAndSetAsCurrent(queryType);
                queryObject = (JXQuery) m_extendedQueryHandler.getCurrentQueryObject();

                // Extended queries are enlisted with extended=true.
                enlistTLX(m_handle, queryObject.getHandle(), true, TLXClientIdHandle.getInstance().getHandle());
            }

            setFileHandleToCurrentExtendedQueryContext((JXQuery) m_extendedQueryHandler.getCurrentQueryObject(), fileHandle);
            m_extendedQueryHandler.addToUsedList(queryObject); // query object is enlisted.

        } catch (TLException e) {
            XAException e1 = new XAException("Error. Failed to obtain the reusable transaction query object.");
            e1.initCause(e);
            throw new TLXAException(e1, m_xid);

        } catch (JXQueryException e) {
            throw new TLXAException(e.getErrorCode(), m_xid);
        } catch (TLXTransactionException e) {
            throw new TLXAException(e.getErrorCode(), m_xid);
        }
    }

    /**
     * Enlist an reusable query object in the transaction.
     * @param fileHandle - The handle of the file that is playing in the transaction.
     * @param queryType - The type of the extended query that is indicate to enlist in the transaction
     * @throws javax.transaction.xa.XAException When enlistExtensionJoinQuery method fail.
     * @throws javax.transaction.SystemException
     */
    public void enlistExtensionJoinQuery(int queryType, long fileHandle)
            throws TLXAException, SystemException {
        try {
            JXJoinQuery queryObject =
                    (JXJoinQuery) m_extendedJoinQueryHandler.isAbleToObtainReusableQueryObject(queryType);
            if (queryObject == null) {
                m_extendedJoinQueryHandler.obtainedNewQueryObjectAndSetAsCurrent(queryType);
                queryObject = (JXJoinQuery) m_extendedJoinQueryHandler.getCurrentQueryObject();

                // Join queries are enlisted as extended queries too.
                enlistTLX(m_handle, queryObject.getHandle(), true, TLXClientIdHandle.getInstance().getHandle());
            }

            setFileHandleToCurrentExtendedQueryContext((JXJoinQuery) m_extendedJoinQueryHandler.getCurrentQueryObject(), fileHandle);
            m_extendedJoinQueryHandler.addToUsedList(queryObject); // query object is enlisted.

        } catch (TLException e) {
            XAException e1 = new XAException("Error. Failed to obtain the reusable transaction query object.");
            e1.initCause(e);
            throw new TLXAException(e1, m_xid);

        } catch (JXQueryException e) {
            throw new TLXAException(e.getErrorCode(), m_xid);
        } catch (TLXTransactionException e) {
            throw new TLXAException(e.getErrorCode(), m_xid);
        }
    }

    /**
     * Set file handle to the query context and initializes the file functions.
     * @param queryObj - The query object to enlist.
     * @param fileHandle - The handle of the file that is playing in the transaction.
     */
    private void setFileHandleToCurrentExtendedQueryContext(JXQuery queryObj, long fileHandle)
            throws TLXAException {
        try {
            RequestStateManager.getInstance();
            // The file is bound with the session's read lock level, the configured update timeout
            // and the client id handle.
            queryObj.setFile(fileHandle, RequestStateManager.getUserSession().getReadLockLevel(),
                    UpdateTimeoutConfiguration.getInstance().getUpdateTimeout(),
                    TLXClientIdHandle.getInstance().getHandle());

        } catch (TLException e) {
            XAException e1 = new XAException("Error. Failed to set file playing in transaction to the query.");
            e1.initCause(e);
            throw new TLXAException(e1, m_xid);
        }
    }

    /**
     * Set file handle to the query context and initializes the file functions.
     * @param queryObj - The query object to enlist.
     * @param fileHandle - The handle of the file that is playing in the transaction.
     */
    private void setFileHandleToCurrentQueryContext(TLXNativeQuery queryObj, long fileHandle)
            throws TLXAException {
        try {
            RequestStateManager.getInstance();
            // Native queries get only the file and the read lock level. They get no update timeout
            // or client id.
            queryObj.setFile(fileHandle, RequestStateManager.getUserSession().getReadLockLevel());

        } catch (JXQueryException e) {
            throw new TLXAException(e.getErrorCode(), m_xid);
        }
    }

    /**
     * Clear file handle in the query context to reset.
     * @param queryObj - The query object to deenlist.
     * @throws TLXAException - When the clearFile method throw the native exception.
     */
    private void clearFileHandleToCurrentQueryContext(TLXNativeQuery queryObj)
            throws TLXAException {
        try {
            queryObj.clearFile();
        } catch (JXQueryException e) {
            throw new TLXAException(e.getErrorCode(), m_xid);
        }
    }

    /**
     * Release resources after this transaction ends.
     */
    public void release() {
        // The flag is set before any native call. A second release(), including the one from
        // rollback(), is then a no-op even if the first one threw.
        if (!m_alreadyRelease) {
            m_alreadyRelease = true;

            // Nested finally blocks make every handler release run even if an earlier step throws.
            // If several throw, only the last exception propagates.
            try {
                // Release the native TLXTransaction object
                if (m_handle != NONINITIALIZED_HANDLE) {
                    releaseInstance(m_handle);
                    m_handle = NONINITIALIZED_HANDLE;
                }
            } finally {
                try {
                    m_extendedQueryHandler.release();
                } finally {
                    try {
                        m_nativeQueryHandler.release();
                    } finally {
                        m_extendedJoinQueryHandler.release();
                    }
                }
            }
        }
    }
    
    /**
     * Notify the error that occurred on the prepare-transaction failure.
     * 
     * @param errorCode The internal error code.
     * @param documentId The identifier of the document.
     * @param key The key which violates the unique constraint.
     * @param errorMessage The occurred error message.
     */
    private void notifyErrorOnPreparingTransactionFailure(int errorCode,
            String documentId, String key, String errorMessage) {
        // The first error wins, and later errors are dropped. rollback() reports this first error.
        if (m_lastErrorMessage == null) {
            m_lastErrorMessage = new ErrorMessage(
                                        errorCode, documentId, key, errorMessage);
        }
    }
    
    /**
     * This represents the attribute of an error on prepared-transaction.
     */
    static class ErrorMessage {
        
        private final int m_errorCode;
        private final String m_documentId;
        private final String m_key;
        private final String m_errorMessage;
        
        /**
         * Initialize an object with the attributes that are specified as 
         * arguments.
         * 
         * @param errorCode The code of the occurred error.
         * @param documentId The identifier of the document.
         * @param key The key which violates the unique constraint.
         * @param errorMessage The occurred error message.
         */
        ErrorMessage(int errorCode, String documentId, String key,
                String errorMessage) {
            m_errorCode = errorCode;
            m_documentId = documentId;
            m_key = key;
            m_errorMessage = errorMessage;
        }
        
        /**
         * Get the exception object.
         * 
         * @return {@link QueryUniqueIndexConstraintFailException} if the error 
         * on prepared-transaction is a unique-constraint violation error.
         */
        TLException getException() {
            // Maps the stored error code to its query exception. The two unique-index types get
            // the key (and message) filled in. Any other type is returned as mapped.
            final NativeQueryException originalException = 
                TLXNativeErrorMap.getInstance().getQueryException(m_errorCode);
             
            if (originalException instanceof QueryUniqueIndexConstraintFailException) {
                final QueryUniqueIndexConstraintFailException additionalInfoError = 
                    (QueryUniqueIndexConstraintFailException) originalException;
                
                additionalInfoError.setArguments(m_key, m_errorMessage);
            
            } else if (originalException instanceof EmptyUniqueIndexConstraintNotAllowedException) {
                final EmptyUniqueIndexConstraintNotAllowedException additionalInfoError = 
                    (EmptyUniqueIndexConstraintNotAllowedException) originalException;
            
                additionalInfoError.setArguments(m_key);
            }
            
            return originalException;            
        }    

        @Override
        public String toString() {
            // For code 5, id "d1", key "k" and message "m", this gives "(c): 5(,id): d1(,key):
            // k(,msg): m". The document id is used only here.
            return "(c): " + m_errorCode + "(,id): " + m_documentId +
                   "(,key): " + m_key + "(,msg): " + m_errorMessage;
        }        
    }    
}
