/*
 * Streams the document URIs that a native full-text query matches in one collection, as an XQuery
 * value sequence. newInstance builds the object and calls create, which acquires a TLX file and a
 * pooled JNI query, creates the native result handle and allocates a char buffer; if any of that
 * fails, the native objects are released and the empty sequence is returned instead. Each next
 * call refills the buffer from the native stream when it is used up, decodes one length-prefixed
 * document id, drops ids outside the optional folder prefix and turns the rest into a resolved URI
 * held in one reused value. end deletes the handle and returns the TLX file and query.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.MetaDataFieldHandler;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NativeReader;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.compile.types.BaseAtomicType;
import com.drabenix.xquery.compile.types.ItemType;
import com.drabenix.xquery.dynamic.AbstractValueSequence;
import com.drabenix.xquery.io.EmptySequence;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.tlx.datamodel.DataModelV3;

public class ListCandidateDocumentsSequence
        extends AbstractValueSequence
{
    /**
     * Size in chars of the buffer the native stream fills on each refill; doNext passes it as the
     * maximum number of chars to read.
     */
    private final static int BUFFER_WINDOW_SIZE = 4096;
    /**
     * Marks m_handle as having no native result set, both before create succeeds and after end
     * deletes it.
     */
    private final static long INVALID_HANDLE = -1;

    private final QueryRuntime m_queryRuntime;
    private final UnsyncStringBuffer m_collectionURI;
    private final UnsyncStringBuffer m_resolvedDocumentURI;
    private final UnsyncStringBuffer m_currentDocumentId;

    /**
     * m_stream holds the chars last returned by the native stream, m_end is how many of them are
     * valid and m_streamPosition is the next char to decode, so the buffer is used up once
     * m_streamPosition reaches m_end.
     */
    private char[] m_stream;
    private int m_end;
    private int m_streamPosition;
    private long m_handle;
    private TLXFile m_tlxFile;
    private TLXNativeQuery m_query;
    /**
     * One value object reused for every candidate; each successful next empties it and attaches
     * the newly resolved URI.
     */
    private TypedValue m_currentCandidate;
    /**
     * Lower-cased folder prefix a document id must start with; null accepts every id.
     */
    private String m_fromFolder;

    private ListCandidateDocumentsSequence(QueryRuntime queryRuntime, String collectionURI)
    {
        m_queryRuntime       = queryRuntime;
        m_stream             = null;
        m_end                = 0;
        m_streamPosition     = 0;
        m_tlxFile            = null;
        m_query              = null;
        m_handle             = INVALID_HANDLE;
        m_currentCandidate   = null;
        m_fromFolder         = null;

        // The collectionURI must be non-empty, since its last char is read; a missing trailing
        // slash is added, so "/db/docs" becomes "/db/docs/" and document ids can be appended
        // directly.
        m_collectionURI      = new UnsyncStringBuffer(collectionURI);

        // Make sure the collectionURI ends properly
        if (m_collectionURI.charAt(m_collectionURI.length() - 1) != '/')
        {
            m_collectionURI.append('/');
        }

        m_resolvedDocumentURI = new UnsyncStringBuffer();
        m_currentDocumentId   = new UnsyncStringBuffer();
    }

    @Override
    public void end() throws TLException
    {
        // The candidate value exists only after a successful create.
        if (m_currentCandidate != null)
        {
            m_currentCandidate.release();
        }

        try
        {
            if (m_handle != INVALID_HANDLE)
            {
                delete(m_handle);
                m_handle = INVALID_HANDLE;
            }
        }
        finally
        {
            // Always release native objects (even when the delete fails)
            releaseNativeObjects();
        }
    }

    @Override
    public boolean hasNext() throws TLException
    {
        // Reports only that a native result set is open; running out of candidates is signalled by
        // next returning false.
        return (m_handle != INVALID_HANDLE);
    }

    @Override
    public boolean next() throws TLException
    {
        // Each pass makes sure buffered data exists, then decodes one candidate; a candidate
        // outside the selected folder makes bindToCurrentCandidate return false, which loops to
        // the next record, so the loop ends when a candidate binds or the stream is exhausted.
        boolean result = false;
        do
        {
            result = doNext();
        }
        while (result && !(result = bindToCurrentCandidate()));
        return result;
    }

    @Override
    public ItemType getItemType() throws TLException
    {
        return BaseAtomicType.XS_ANY_URI;
    }

    @Override
    public TypedValue getTypedValue() throws TLException
    {
        return m_currentCandidate;
    }

    @Override
    public boolean isEmpty() throws TLException
    {
        // True only once the buffer exists and every char in it has been decoded; before create
        // allocates the buffer it is false.
        return ((m_stream != null) && (m_streamPosition >= m_end));
    }

    @Override
    protected void resetImpl() throws TLException
    {
        // Nothing to do
    }

    private boolean doNext() throws TLException
    {
        // With m_end and m_streamPosition both 0 after create, the first call always refills here.
        if (isEmpty())
        {
            // The native stream copies up to BUFFER_WINDOW_SIZE chars into the reused buffer; a
            // count of zero or less means no more candidates, otherwise decoding restarts at
            // position 0 of the new window.
            if ((m_end = stream(m_handle, m_stream, BUFFER_WINDOW_SIZE)) <= 0)
            {
                return false;
            }
            m_streamPosition = 0;
        }
        return true;
    }

    private boolean create(
                           Collection collection,
                           String query,
                           String translate,
                           boolean exact,
                           boolean similar,
                           String fromFolder,
                           boolean auto)
            throws TLException
    {
        // fromFolder setup
        m_fromFolder = auto ? URI.encodeFully(new CharString(fromFolder)).toString() : fromFolder;
        // The prefix is URI-encoded when auto is set and then lower-cased so
        // isCurrentCandidateInSelectedFolder can compare it with the lower-cased document id.
        if (m_fromFolder != null)
        {
            m_fromFolder = m_fromFolder.toLowerCase();
        }

        // Setup context surrounding handle
        InternalEntryId inEntryId = new InternalEntryId(collection.getCollectionId());
        // Acquired before the try, so if acquisition throws there is nothing to release yet; from
        // here on the finally block returns the file and the query whenever create does not
        // succeed.
        m_tlxFile = TLXResourceManager.getInstance().acquireTLXFile(inEntryId.getEntryIdOfCollection());
        boolean result = false;
        try
        {
            m_query = JniQueryPool.getInstance().acquire(m_tlxFile);

            // Call on JNI to create the container/value sequence
            FullTextIndex fullTextIndex = (FullTextIndex) collection.getCollectionDataSource().discover(FullTextIndex.class);
            // Without a full-text index on the collection, result stays false and newInstance
            // falls back to the empty sequence.
            if (fullTextIndex != null)
            {
                FullTextMetaNode metaNode = new FullTextMetaNode(fullTextIndex.isInMemory());
                // The native call receives the pooled query handle, the correlative of the index's
                // meta node (which depends on whether the index is in memory) and the search
                // options, and returns INVALID_HANDLE when no result set could be made.
                m_handle = create(m_query.getHandle(), DataModelV3.getInstance().getFullTextIndexCorrelative(metaNode), query, translate, exact, similar);
                if (m_handle != INVALID_HANDLE)
                {
                    // Starting with m_end and m_streamPosition at 0 makes the buffer count as
                    // consumed, so the first next reads from the stream.
                    m_stream = new char[BUFFER_WINDOW_SIZE];
                    m_streamPosition = 0;
                    m_end = 0;
                    m_currentCandidate = new XSString();
                    // create completed
                    result = true;
                }
            }
        }
        finally
        {
            // Make sure all native objects are released when the create fails
            if (!result)
            {
                releaseNativeObjects();
            }
        }
        return result;
    }

    private boolean isCurrentCandidateInSelectedFolder()
    {
        if (m_fromFolder != null)
        {
            // Case-insensitive prefix match, e.g. prefix "reports/" accepts "Reports/q1.xml" but
            // not "archive/reports/q1.xml".
            return m_currentDocumentId.toString().toLowerCase().startsWith(m_fromFolder);
        }
        else
        {
            return true;
        }
    }

    private boolean bindToCurrentCandidate() throws TLException
    {
        boolean hasFromFolder = false;
        // Both buffers are reused across candidates, so they are cleared first and the URI
        // restarts from the collection URI with its trailing slash.
        m_currentDocumentId.setLength(0);
        m_resolvedDocumentURI.setLength(0);
        m_resolvedDocumentURI.append(m_collectionURI);

        // Each record is a length char followed by that many id chars; the length takes one char
        // slot, so the position moves by one before the id is copied and by the id length after,
        // landing on the next record even when this candidate is then rejected.
        int documentIdLength = NativeReader.readUnsignedShort(m_stream, m_streamPosition);
        m_streamPosition += 1;
        m_currentDocumentId.append(m_stream, m_streamPosition, documentIdLength);
        m_streamPosition += documentIdLength;

        hasFromFolder = isCurrentCandidateInSelectedFolder();
        // A rejected candidate leaves the value object unchanged and next moves on to the
        // following record.
        if (hasFromFolder)
        {
            // Resolve the original URI
            m_resolvedDocumentURI.append(m_currentDocumentId);
            // resolveOriginalURI may replace the collection-relative URI with the stored original
            // one before it is attached.
            resolveOriginalURI(m_resolvedDocumentURI);
            m_currentCandidate.makeEmpty();
            m_currentCandidate.attach(m_resolvedDocumentURI);
        }
        return hasFromFolder;
    }

    private void resolveOriginalURI(CharArrayReference currentCandidateURI) throws TLException
    {
        // The entry id is built from the collection URI plus the document id, and the document's
        // metadata is read through it.
        ExternalEntryId externalEntryId = new ExternalEntryId(m_queryRuntime, currentCandidateURI);
        String originalURI = MetaDataFieldHandler.readDocumentMetaData(new InternalEntryId(externalEntryId)).getOriginalURI();
        // Without a stored original URI the buffer keeps the collection URI plus the document id.
        if (originalURI != null)
        {
            m_resolvedDocumentURI.clear();
            m_resolvedDocumentURI.append(originalURI);
        }
    }

    private void releaseNativeObjects() throws TLException
    {
        // The query goes back to the pool first and the finally still releases the TLX file if
        // that fails; nulling both fields makes a repeated call do nothing.
        try
        {
            if (m_query != null)
            {
                JniQueryPool.getInstance().release(m_query);
                m_query = null;
            }
        }
        finally
        {
            if (m_tlxFile != null)
            {
                TLXResourceManager.getInstance().releaseTLXFile(m_tlxFile);
                m_tlxFile = null;
            }
        }
    }

    /**
     * Returns the shared empty sequence when create fails, so callers never receive an instance
     * without an open native result set.
     */
    public static InputSequence newInstance(
                                            QueryRuntime queryRuntime,
                                            String collectionURI,
                                            Collection collection,
                                            String query,
                                            String translate,
                                            boolean exact,
                                            boolean similar,
                                            String fromFolder,
                                            boolean auto)
            throws TLException
    {
        ListCandidateDocumentsSequence result = new ListCandidateDocumentsSequence(
                queryRuntime,
                collectionURI);

        if (result.create(
                          collection,
                          query,
                          translate,
                          exact,
                          similar,
                          fromFolder,
                          auto))
        {
            return result;
        }
        else
        {
            return EmptySequence.getInstance();
        }
    }

    /**
     * Native entry points: delete frees the result set, create runs the query and returns its
     * handle, and stream copies up to length chars of encoded candidates into buffer and returns
     * the count.
     */
    protected native void delete(long handle)
            throws TLException;
    protected native long create(long queryHandle, String correlative, String query, String encoding, boolean exact, boolean similar)
            throws TLException;
    protected native int stream(long handle, char[] buffer, int length)
            throws TLException;
}
