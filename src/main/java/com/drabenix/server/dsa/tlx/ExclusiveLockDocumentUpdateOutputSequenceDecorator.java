package com.drabenix.server.dsa.tlx;

import com.drabenix.error.TLException;
import com.drabenix.server.lock.Lock;
import com.drabenix.xml.io.DelegatingNodeOutputSequence;
import com.drabenix.xml.io.NodeOutputSequence;

/**
 * This class wraps an output sequence, allowing an exclusive document lock to be released
 * when the output sequence is completed.
 * 
 */
public class ExclusiveLockDocumentUpdateOutputSequenceDecorator extends DelegatingNodeOutputSequence {
    /** Exclusive document lock to be released when output complete */
    private Lock m_documentExclusiveLock;


    /**
     * The lock may be null, in which case setComplete only completes the delegate.
     */
    public ExclusiveLockDocumentUpdateOutputSequenceDecorator(NodeOutputSequence outputSequence,
                                                              Lock documentExclusiveLock) {
        super(outputSequence);
        m_documentExclusiveLock = documentExclusiveLock;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setComplete() throws TLException {
        // The release sits in finally, so the document lock is freed even when the delegate's
        // completion throws.
        try {
            super.setComplete();
        } finally {
            // A lock that is no longer held is skipped rather than released a second time.
            if (m_documentExclusiveLock != null && m_documentExclusiveLock.isLocked()) {
                m_documentExclusiveLock.release();
            }
            // Dropping the reference makes a repeated setComplete a no-op for the lock.
            m_documentExclusiveLock = null;
        }
    }
}
