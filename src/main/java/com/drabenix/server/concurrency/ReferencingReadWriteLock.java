/*
 * Pairs one reentrant writer-preference lock with a count of its users. Every method synchronizes
 * on this object, so count changes and lock lookups never interleave. The lock is created once and
 * the same instance is always returned.
 */
package com.drabenix.server.concurrency;

import com.drabenix.util.MutableInteger;

/**
 * Keeps a reference to a read/write lock
 * and a number of references using this lock
 *
 */
public final class ReferencingReadWriteLock
{
    protected MutableInteger m_ref;

    protected ReentrantIdentifiableWriterPreferenceReadWriteLock m_readWriteLock;

    public ReferencingReadWriteLock()
    {
        m_readWriteLock = new ReentrantIdentifiableWriterPreferenceReadWriteLock();
        m_ref = new MutableInteger(0);
    }

    public synchronized void increment()
    {
        m_ref.increment();
    }

    public synchronized void decrement()
    {
        m_ref.decrement();
    }

    public synchronized int getValue()
    {
        return m_ref.getValue();
    }

    /**
     * This adjusts the user count up or down and then returns the shared lock. Callers that pass
     * true are expected to pass false later.
     */
    public synchronized ReentrantIdentifiableWriterPreferenceReadWriteLock getReadWriteLock(boolean inc)
    {
        if (inc)
            m_ref.increment();
        else
            m_ref.decrement();
        return m_readWriteLock;
    }

    public synchronized ReentrantIdentifiableWriterPreferenceReadWriteLock getReadWriteLock()
    {
        return m_readWriteLock;
    }
}
