package com.drabenix.xquery.tlx.update;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionDescriptorLockedException;
import com.drabenix.error.tlx.QueryDocumentLockException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.UniqueId;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.Writeable;
import com.drabenix.xquery.common.QueryTargetOptions;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.Iterable;
import com.drabenix.xquery.tlx.Lockable;
import com.drabenix.xquery.tlx.Redoable;
import com.drabenix.xquery.update.DefaultUpdateProcessor;
import com.drabenix.xquery.update.NodeFilter;

/**
 * An update processor used to apply update changes into an index.
 *
 */
public class NativeUpdateProcessor extends DefaultUpdateProcessor
{
    /**
     * The root input sequence.
     */
    private InputSequence m_root;

    /**
     * A reference to the iterate query expression to be run over the root
     * input sequence.
     */
    private InputSequence m_queryInputSequence;

    /**
     * Constructor.
     *
     * @param source The queriable to be used for reading.
     * @param target The writeable to which data should be
     *    written.
     */
    public NativeUpdateProcessor(Queriable source, Writeable target)
    {
        super(source, target);
    }

    /**
     * Bind the update processor's root to the given input sequence with
     * respect to the given iterator.
     *
     * @param root The root input sequence.
     * @param iterate The iterate expression to be applied to the root
     *    sequence.
     *
     * @throws TLException An exception raised while rebinding the iterate
     *    query.
     */
    public void bindTo(InputSequence root, InputSequence iterate)
        throws TLException
    {
        assert (root != null) : "NativeUpdateProcessor::bindTo(): root is null.";
        assert (iterate != null) : "NativeUpdateProcessor::bindTo(): iterate is null.";

        // Rebinding is allowed, so the old root is ended before it is replaced.
        if (m_root != null) {
            // end the previous root.
            m_root.end();
        }

        m_root = root;

        // Retries only work for a Redoable root. Otherwise setRetry queues nothing and no document
        // is ever seen as waiting.
        if (m_root instanceof Redoable) {
            ((Redoable) m_root).shouldRetry(true);
        }

        // The old iterate sequence is also ended before the new one replaces it.
        if (m_queryInputSequence != null) {
            m_queryInputSequence.end();
            m_queryInputSequence = null;
        }

        m_queryInputSequence = iterate;
    }

    /**
     * Handle a new update with the given unique id.
     *
     * @param uniqueId The unique id of the determining node for the new
     *    update.
     *
     * @return An indicator of whether or not the new update should be
     *    processed.
     *
     * @throws TLException An exception raised as the new update is
     *    readied.
     */
    protected boolean newUpdateReceived(UniqueId uniqueId)
        throws TLException
    {
        assert (uniqueId != null) : "DefaultUpdateProcessor::newUpdateReceived(): uniqueId is null.";

        boolean result = true;

        // A repeated id for the current update returns true without reopening the document.
        if (isNewUpdate(uniqueId)) {
            // The previous update's output is committed before another document is opened.
            if (m_outputSequence != null) {
                commitCurrent();
            }

            // When the document is already waiting for retry, this update is queued as well
            // instead of being applied now.
            if (isDocumentAlreadyWaitForRetry(uniqueId)) {
                result = false;
                setRetry(uniqueId);
            } else {
                CharArrayReference uri = uniqueId.getDocumentId();
                m_inputSequence = beginRead(m_queryRuntime, uri);

                try {
                    // beginWrite may throw a lock exception after the read side has been opened
                    // with its lock kept. setRetry then drops that lock.
                    OutputSequence unwrappedOutputSequence =
                        beginWrite(m_queryRuntime, uri);
                    m_nodeIterator =
                        ((Iterable) m_inputSequence).getIterator();
                    m_outputSequence = decorate(unwrappedOutputSequence);
                } catch (QueryDocumentLockException e) {
                    // Wait for another instance to finish updating this
                    // document.
                    result = false;
                    setRetry(uniqueId);
                }
            }

            // The capture sequence is pointed at the new iterator only when the document was
            // opened.
            if (result) {
                m_captureSequence.setNodeIterator(m_nodeIterator);
                m_captureSequence.setFilter(NodeFilter.ALL_FILTER);

                m_lastUpdate.release();
            }
        }

        return result;
    }

    /**
     * Finish processing of the current update.
     *
     * @throws TLException An exception was raised during execution of some
     *    query.
     */
    protected void commitCurrent() throws TLException
    {
        try {
            // Lock conflicts turn into a retry of the last update's target. Any other exception is
            // rethrown.
            super.commitCurrent();
        } catch (TLException e) {
            if ((Object) e instanceof CollectionDescriptorLockedException || e instanceof QueryDocumentLockException) {
                // Lock conflicts are retried later.
                setRetry(m_lastUpdate.getTargetId());
            } else {
                throw e;
            }
        }
    }

    /**
     * Set the count of failed updates and retry its UniqueId.
     *
     * @param uniqueId The unique id for the failed update.
     *
     * @throws TLException An exception raised while setting retry on the given
     *    id.
     */
    private void setRetry(UniqueId uniqueId) throws TLException
    {
        try {
            // The read lock is dropped so the document is not held locked while the update waits.
            if (m_inputSequence != null) {
                // We don't want to keep any locks on the document while
                // waiting.
                ((Lockable) m_inputSequence).keepLock(false);
            }
            // The failure count and retry id change only for a Redoable root. Otherwise the update
            // is just released.
            if (m_root instanceof Redoable) {
                m_failedUpdateCount++;
                ((Redoable) m_root).setUniqueId(uniqueId);
            }
        } finally {
            // Runs even if keepLock or setUniqueId throws.
            release(false);
        }
    }

    /**
     * Determine whether or not the document has already been setup for retry.
     *
     * @param uniqueId The unique id of the document being checked.
     *
     * @return An indicator of whether or the document has already been setup
     *    for retry.
     */
    private boolean isDocumentAlreadyWaitForRetry(UniqueId uniqueId)
        throws TLException
    {
        boolean result = false;

        if (m_root instanceof Redoable) {
            result = ((Redoable) m_root).documentExists(uniqueId);
        }

        return result;
    }


    /**
     * Initialize source input sequence and associated iterator
     * for reading.
     *
     * @param queryRuntime The querying environment in which execution is
     *    to occur.
     * @param uri The uri of the document being read.
     *
     * @return The input sequence positioned on the document.
     *
     * @throws TLException An error occurred opening the document.
     */
    protected InputSequence beginRead(QueryRuntime queryRuntime,
                                      CharArrayReference uri)
                    throws TLException
    {
        assert (queryRuntime != null) : "DefaultUpdateProcessor::beginRead(): queryRuntime is null.";
        assert (uri != null) : "DefaultUpdateProcessor::beginRead(): uri is null.";

        // targetDocument may hand back the same sequence. Only a different one needs setting up
        // and starting.
        InputSequence old = m_inputSequence;

        // where to start from
        m_inputSequence = m_queriable.targetDocument(queryRuntime,
                                                     m_inputSequence, uri,
                                                     QueryTargetOptions.THREAD_SAFE);

        assert (m_inputSequence instanceof Iterable) : "DefaultUpdateProcessor::newUpdateReceived(): m_inputSequence is not Iterable.";

        if (m_inputSequence != old) {
            m_inputSequence.create(null,
                                   3,
                                   0,
                                   false);
            m_inputSequence.includeMetaNode(0,
                                            0);
            // it probably is already set but make sure
            ((Iterable) m_inputSequence).useIteration(false);
            assert (m_inputSequence instanceof Lockable) : "NativeUpdateProcessor::beginRead(): we should only be passed sequences supporting Lockable.";
            // A reused sequence was already started, so start runs only for a newly returned one.
            m_inputSequence.start();
        }

        ((Lockable) m_inputSequence).keepLock(true);

        // Moves the sequence onto the target document. The assertion is checked only when
        // assertions are enabled.
        boolean next = m_inputSequence.next();
        assert (next) : "DefaultUpdateProcessor::newUpdateReceived(): no matching document!";

        return m_inputSequence;
    }
}
