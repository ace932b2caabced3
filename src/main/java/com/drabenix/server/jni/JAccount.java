/*
 * JAccount wraps one native account handle. The constructor obtains the handle from newInstance,
 * using the account id together with the current transaction and client-id handles. If the handle
 * comes back invalid, construction fails. Error codes are stored through callBackToSetErrorCode
 * and cleared by initErrorState. release() frees the handle once. Several file operations are
 * native, while createFile and deleteTLXFile always throw.
 */
package com.drabenix.server.jni;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.NativeDatabaseHandleCreateException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.tlx.TLXInitializer;

public class JAccount implements TLXAccount, IErrorCode
        //---------------------------------------------
{
    /// --- ATTRIBUTES

    private long m_errorCode;
    /**
     * Equals INVALID_HANDLE before a successful construction and after release.
     */
    private long handle;
    private InternalEntryId m_entryId;
    private String m_account;

    /// --- CONSTRUCTORS

    static
    {
        // Runs once, when the class is loaded. A failure is only printed, so the class still loads
        // and later native calls proceed regardless.
        try
        {
            TLXInitializer.initialize();
        }
        catch (TLException e)
        {
            // --- Todo: Log

            e.printStackTrace();
        }
    }

    public JAccount(InternalEntryId entryId) throws TLException
    {
        // Checked only when assertions are enabled; otherwise a non-database id passes through to
        // getDatabaseId.
        assert entryId.representsDatabaseEntryId();

        m_entryId = entryId;

        m_account = entryId.getDatabaseId().getId();

        // Takes both auxiliary handles from their singletons at construction, so this account
        // stays tied to the handles current at that moment.
        handle = newInstance(m_account,
                TLXTransactionHandle.getInstance().getHandle(),
                TLXClientIdHandle.getInstance().getHandle());
        if (handle == INVALID_HANDLE)
        {
            NativeDatabaseHandleCreateException nre =
                    new NativeDatabaseHandleCreateException();
            // Reports the external form of the id and whatever m_errorCode holds at this point,
            // which is zero unless callBackToSetErrorCode has already run.
            nre.setArguments(this.attemptToGetExternalForm(m_entryId).toString(), m_errorCode);

            throw nre;
        }
    }

    private String attemptToGetExternalForm(InternalEntryId entryId)
    {
        String entryIdString;

        // Falls back to the internal id's toString if building the external form throws, so error
        // reporting itself cannot fail on a bad id.
        try
        {
            ExternalEntryId externalEntryId = new ExternalEntryId(entryId);

            entryIdString = externalEntryId.toString();
        }
        catch (Exception ignored)
        {
            // --- Todo: Log

            entryIdString = entryId.toString();
        }

        return entryIdString;
    }

    /// --- EXTERNAL/NATIVE METHODS

    private native long newInstance(String account, long tHandle, long cHandle);

    public final com.drabenix.server.entryid.InternalEntryId getInternalEntryId()
    {
        return m_entryId;
    }

    public native void release(long aAccount);

    /**
     * Resetting the handle makes repeated calls free the native handle only once.
     */
    public final void release()
    {
        if (handle != INVALID_HANDLE)
        {
            release(handle);

            handle = INVALID_HANDLE;
        }
    }

    protected native int createFile0(String theFileName);

    /**
     * Always throws, although createFile0 exists.
     */
    public long createFile(String name) throws TLException
    {
        throw new UnsupportedOperationException("JAccount::createFile() is not supported.");
    }

    public native long deleteFile(String name);

    public long deleteTLXFile(String name) throws TLException
    {
        throw new UnsupportedOperationException("JAccount::deleteFile() is not supported.");
    }

    public native String getAllFileNames();

    /// --- JAVA METHODS

    public final String getAccountName()
    {
        return m_account;
    }

    public final long getErrorCode()
    {
        return m_errorCode;
    }

    /**
     * Overwrites any earlier code; only initErrorState resets it.
     */
    public void callBackToSetErrorCode(long errorCode)
    {
        this.m_errorCode = errorCode;
    }

    public final void initErrorState()
    {
        m_errorCode = STATUS_OK;
    }

    public final long getHandle()
    {
        return handle;
    }

    private native long getMdHandle();

    /**
     * Calls into native code on every call; nothing is cached.
     */
    public final long getMdFileHandle()
    {
        return getMdHandle();
    }
}
