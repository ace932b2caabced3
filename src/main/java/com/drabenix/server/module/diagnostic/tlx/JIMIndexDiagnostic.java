package com.drabenix.server.module.diagnostic.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;

import java.util.Arrays;
import java.util.Iterator;

/**
 * JIMIndexDiagnostic is an iterator for imindex raw data.
 */
public final class JIMIndexDiagnostic implements Iterator<char[]>
{
    /**
     * Size is in chars and is passed to the native side as bufSize.
     */
    public static final int BUF_SIZE = 4096;

    /**
     * 0 means no native object exists. hasNext() and end() both check for it.
     */
    public static final long INVALID_HANDLE = 0;

    /**
     * HandleObject.
     */
    private long m_nativeHandle;

    /**
     * buffer receive the result goes here.
     */
    private char[] m_streamBuffer;

    /**
     * TLX file handle, reserved to close it.
     */
    private TLXFile m_tlxFile;

    /**
     * TLXNativeQuery instance, reserved to release it.
     */
    private TLXNativeQuery m_tlxQuery;

    /**
     * indicate whether a next buffer exists.
     */
    private boolean m_hasNext;

    // ////////////////////////////////////////////
    // construction and destruction.
    /**
     * constructor.
     * 
     * @param entryId the internal entry id
     * @param hideDetails hide details(key loc info) or not(false)
     * 
     * @throws TLException if some exception occurs
     */
    public JIMIndexDiagnostic(InternalEntryId entryId, boolean hideDetails)
            throws TLException
    {
        m_streamBuffer = new char[BUF_SIZE];
        m_nativeHandle = INVALID_HANDLE;
        m_hasNext = false;
        createNative(entryId, hideDetails);
    }

    // ////////////////////////////////////////////
    // public method.
    /**
     * Iterator's hasNext, fetches the next buffer from native.
     * 
     * @return true if a next buffer exists
     */
    public boolean hasNext()
    {
        // Each call fetches a new buffer, so calling it twice without next() skips one. Without a
        // handle it reports the last flag, which is false at the start and after next().
        if (m_nativeHandle != INVALID_HANDLE)
        {
            // Zero-filling means a partly written buffer ends in a 0 char, which the reader treats
            // as the end.
            Arrays.fill(m_streamBuffer, '\0');
            m_hasNext = next(m_nativeHandle, m_streamBuffer, m_streamBuffer.length);
        }
        // else return false directly.
        return m_hasNext;
    }

    /**
     * Iterator's next.
     * @return char[] buffer which receives the result, or null if none
     */
    public char[] next()
    {
        // Returns null unless hasNext() reported true since the last call.
        if (m_hasNext)
        {
            m_hasNext = false;
            return m_streamBuffer;
        }
        else
        {
            return null;
        }
    }

    /**
     * Iterator's remove, which will do nothing.
     */
    public void remove()
    {
        // does nothing.
    }

    /**
     * do housekeeping, release resource. it MUST be called after hasNext return
     * false.
     * 
     * @throws TLException
     */
    public void end() throws TLException
    {
        // Release runs in reverse order of acquisition: native object, query, then file. The
        // nested finally blocks reach each step even if an earlier one throws.
        try
        {
            if (m_nativeHandle != INVALID_HANDLE)
            {
                destroy(m_nativeHandle);
                // Cleared so that a second end() skips destroy and later hasNext() calls return
                // false.
                m_nativeHandle = INVALID_HANDLE;
            }
        }
        finally
        {
            try
            {
                JniQueryPool.getInstance().release(m_tlxQuery);
            }
            finally
            {
                TLXResourceManager.getInstance().releaseTLXFile(m_tlxFile);
            }
        }
    }

    // /////////////////////////////////////////////
    // private method, to clean up code.
    /**
     * create the native structure.
     * 
     * @param entryId the internal entry id
     * @param hideDetails true if hide imindex details
     * 
     * @throws TLException if some exception occurs
     */
    private void createNative(InternalEntryId entryId, boolean hideDetails)
            throws TLException
    {
        m_tlxFile = TLXResourceManager.getInstance().acquireTLXFile(entryId);
        boolean created = false;
        try
        {
            m_tlxQuery = JniQueryPool.getInstance().acquire(m_tlxFile);
            // If create returns INVALID_HANDLE, hasNext() always reports false.
            m_nativeHandle = create(m_tlxQuery.getHandle(), "A:TM2STR:*", hideDetails);
            created = true;
        }
        finally
        {
            // On failure the handle is still INVALID_HANDLE, so end() releases only the query (a
            // null query is ignored) and the file.
            if (!created)
            {
                end();
            }
        }
    }

    // /////////////////////////////////////////////
    // database controller JNI interface.
    /**
     * open native resource.
     * 
     * @param tlxHandle the tlx handle
     * @param path the path for database operation
     * @param hideDetails true if hide imindex details
     * 
     * @return the native interface
     */
    private native long create(long tlxHandle, String path, boolean hideDetails);

    /**
     * release resource.
     * 
     * @param nativeInterface the native interface which has been created
     */
    private native void destroy(long nativeInterface);

    /**
     * triger the iterator.
     * 
     * @param nativeInterface the native interface which has been created
     * @param buffer buffer which will receive result
     * @param bufSize buffer's size for the buffer
     * @return a boolean value
     */
    private native boolean next(long nativeInterface, char[] buffer, int bufSize);
}
