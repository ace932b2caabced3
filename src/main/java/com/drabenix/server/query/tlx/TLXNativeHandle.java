/*
 * Wraps a native file acquired from the TLX resource manager for the collection of an entry, and
 * exposes its numeric handle to query code until release returns the file and clears the field.
 * Two static helpers call JXQuery directly: one reads a document's last-modified time from an open
 * handle, and the other opens a temporary handle to test for an index.
 */
package com.drabenix.server.query.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.tlx.DocumentIdDoesNotExistException;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.xquery.tlx.TLXFileHandle;
import com.drabenix.xquery.tlx.jni.JXQuery;

/**
 * A wrapper for the handle on a native XDS file.
 */
public class TLXNativeHandle implements TLXFileHandle {

    protected TLXFile m_jFile;
    
    /**
     * Constructor
     * @param iddEntryId internal document directory entry id
     * @throws TLException
     */
    public TLXNativeHandle(InternalEntryId iddEntryId) throws TLException {
        m_jFile = TLXResourceManager.getInstance().acquireTLXFile(iddEntryId.getEntryIdOfCollection());
    }
    
    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXFileHandle#getHandle()
     */
    public final long getHandle() throws TLException {
        assert m_jFile != null : "TLXNativeHandle::getHandle(): m_jFile is null.";
        return m_jFile.getAPickFileHandle(0);
    }

    /* (non-Javadoc)
     * @see com.drabenix.xquery.tlx.TLXFileHandle#release()
     */
    public final void release() throws TLException {
        assert m_jFile != null : "TLXNativeHandle::getHandle(): m_jFile is null.";
        TLXResourceManager.getInstance().releaseTLXFile(m_jFile);
        m_jFile = null;
    }

	/**
	 * A zero from lastModified is read as "no such document", so the caller gets a
	 * DocumentIdDoesNotExistException naming the id instead of a zero timestamp.
	 */
	public static long getDocumentLastUpdateTimestamp(long fileHandle, CharSequence documentId) throws TLException {
		long result = JXQuery.lastModified(fileHandle, documentId.toString());
		
		if (result == 0) {
			DocumentIdDoesNotExistException idDoesNotExistException = new DocumentIdDoesNotExistException();
			idDoesNotExistException.setArguments(documentId.toString());
			
			throw idDoesNotExistException;
		}
		
		return result;
	}

	/**
	 * The constructor sits outside the try, so a failed acquire propagates; once the file is
	 * acquired, any TLException from the lookup yields false, and the finally block always returns
	 * the file.
	 */
	public static boolean hasIndex(InternalEntryId iddEntryId, String entryId) throws TLException {
		TLXNativeHandle fileHandle = new TLXNativeHandle(iddEntryId);
		
		try {
			return JXQuery.hasIndex(fileHandle.getHandle(), entryId);
		} catch (TLException tlxe) {
			return false;
		} finally {
			fileHandle.release();
		}
	}
}
