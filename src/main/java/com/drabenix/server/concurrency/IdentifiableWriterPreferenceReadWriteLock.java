/*
 * Implements a read/write lock that favours writers, with callers passing an identity object on
 * every acquire, attempt and release. All counts and the current writer live in the outer object
 * and change only inside its synchronized methods, while the ReaderLock and WriterLock objects
 * serve as the monitors that blocked callers wait on. A caller first tries to enter; if refused,
 * it is counted as waiting and loops on wait until a retry succeeds, it is interrupted, or it
 * times out. Releasing returns the Signaller to wake, and that wake-up runs after the outer
 * monitor is freed, so monitors are always taken Signaller first, then outer.
 */
package com.drabenix.server.concurrency;

public class IdentifiableWriterPreferenceReadWriteLock implements IdentifiableReadWriteLock
{
    /**
     * Number of readers currently holding the lock; a writer may enter only when this is zero.
     */
    protected long activeReaders_ = 0;

    /**
     * Identity passed by the writer holding the lock, or null when no writer holds it; reader
     * identities are not recorded.
     */
    protected Object activeWriter_ = null;

    /**
     * Callers refused on their first try and still blocked. The count goes down when a retry
     * succeeds, the wait is interrupted, or a timed wait expires.
     */
    protected long waitingReaders_ = 0;

    protected long waitingWriters_ = 0;

    /**
     * Both lock objects double as the wait monitors for their kind of caller.
     */
    protected final ReaderLock readerLock_ = new ReaderLock();

    protected final WriterLock writerLock_ = new WriterLock();

    public IdentifiableWriterPreferenceReadWriteLock()
    {
    }

    public IdentifiableSync writeLock()
    {
        return writerLock_;
    }

    public IdentifiableSync readLock()
    {
        return readerLock_;
    }

    protected synchronized void cancelledWaitingReader()
    {

        --waitingReaders_;
    }

    protected synchronized void cancelledWaitingWriter()
    {
        --waitingWriters_;
    }

    /**
     * Writer preference: a reader is refused while any writer is merely waiting, even if only
     * readers hold the lock; activeLock is ignored. It is called only from synchronized methods.
     */
    protected boolean allowReader(Object activeLock)
    {
        return activeWriter_ == null && waitingWriters_ == 0;
    }

    protected synchronized boolean startRead(Object activeLock)
    {
        boolean allowRead = allowReader(activeLock);
        if (allowRead)
            ++activeReaders_;
        return allowRead;
    }

    /**
     * Entry needs no writer and no readers; waiting readers do not block a writer.
     */
    protected synchronized boolean startWrite(Object activeLock)
    {
        boolean allowWrite = activeWriter_ == null && activeReaders_ == 0;
        if (allowWrite)
            activeWriter_ = activeLock;
        return allowWrite;
    }

    /**
     * A refused new reader registers as waiting, so it must later either succeed through
     * startReadFromWaitingReader or call cancelledWaitingReader.
     */
    protected synchronized boolean startReadFromNewReader(Object activeLock)
    {
        boolean pass = startRead(activeLock);
        if (!pass)
            ++waitingReaders_;
        return pass;
    }

    protected synchronized boolean startWriteFromNewWriter(Object activeLock)
    {
        boolean pass = startWrite(activeLock);
        if (!pass)
            ++waitingWriters_;
        return pass;
    }

    protected synchronized boolean startReadFromWaitingReader(Object activeLock)
    {
        boolean pass = startRead(activeLock);
        if (pass)
            --waitingReaders_;
        return pass;
    }

    protected synchronized boolean startWriteFromWaitingWriter(Object activeLock)
    {
        boolean pass = startWrite(activeLock);
        if (pass)
            --waitingWriters_;
        return pass;
    }

    /**
     * With 1 active reader and 2 waiting writers, the count drops to 0 and the writer lock is
     * returned, waking one writer.
     */
    protected synchronized Signaller endRead(Object activeLock)
    {
        if (--activeReaders_ == 0 && waitingWriters_ > 0)
            return writerLock_;
        else
            return null;
    }

    /**
     * With 3 waiting readers and 1 waiting writer, allowReader fails because a writer waits, so
     * the writer lock is returned. With no waiting writers, the readers are woken instead.
     */
    protected synchronized Signaller endWrite(Object activeLock)
    {
        activeWriter_ = null;

        if (waitingReaders_ > 0 && allowReader(activeLock))
            return readerLock_;
        else if (waitingWriters_ > 0)
            return writerLock_;
        else
            return null;
    }

    protected abstract static class Signaller
    {
        abstract void signalWaiters();
    }

    protected class ReaderLock extends Signaller implements IdentifiableSync
    {
        /**
         * Thread.interrupted clears the flag before throwing, so a pre-interrupted caller never
         * enters or counts as waiting.
         */
        public void acquire(Object activeLock) throws InterruptedException
        {
            if (Thread.interrupted())
                throw new InterruptedException();
            InterruptedException ie = null;
            // This holds the reader monitor while calling the outer synchronized methods, so a
            // release cannot send notifyAll between the failed try and wait.
            synchronized (this)
            {
                if (!startReadFromNewReader(activeLock))
                {
                    try
                    {
                        do
                        {
                            // The condition is rechecked after every wake-up, because all readers
                            // are woken together and the lock may already be taken again.
                            wait();
                        } while (!startReadFromWaitingReader(activeLock));
                    }
                    catch (InterruptedException ex)
                    {
                        // The caller leaves the waiting count so that writers and endWrite stop
                        // accounting for it.
                        cancelledWaitingReader();
                        ie = ex;
                    }
                }
            }
            if (ie != null)
            {
                // fall through outside synch on interrupt.
                writerLock_.signalWaiters();
                throw ie;
            }
        }

        public void release(Object activeLock)
        {
            Signaller s = endRead(activeLock);
            if (s != null)
                s.signalWaiters();
        }

        /**
         * notifyAll fits here because any number of readers may enter together.
         */
        synchronized void signalWaiters()
        {
            notifyAll();
        }

        public boolean attempt(long msecs, Object activeLock) throws InterruptedException
        {
            if (Thread.interrupted())
                throw new InterruptedException();
            InterruptedException ie = null;
            synchronized (this)
            {
                // A zero or negative timeout makes a single try without registering as waiting, so
                // no counter is touched.
                if (msecs <= 0)
                    return startRead(activeLock);
                else if (startReadFromNewReader(activeLock))
                    return true;
                else
                {
                    long waitTime = msecs;
                    long start = System.currentTimeMillis();
                    for (;;)
                    {
                        try
                        {
                            wait(waitTime);
                        }
                        catch (InterruptedException ex)
                        {
                            {
                                cancelledWaitingReader();
                                ie = ex;
                                break;
                            }
                        }
                        if (startReadFromWaitingReader(activeLock))
                            return true;
                        else
                        {
                            // The remaining time is the total budget minus the elapsed time. For
                            // example, with msecs 500 and a failed retry 200 ms after start, the
                            // next wait is 300.
                            waitTime = msecs - (System.currentTimeMillis() - start);
                            // The caller stops counting as waiting before it gives up and returns
                            // false.
                            if (waitTime <= 0)
                            {
                                {
                                    cancelledWaitingReader();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // signal waiting writers outside of synch
            writerLock_.signalWaiters();
            if (ie != null)
                throw ie;
            else
                return false;
        }
    }

    protected class WriterLock extends Signaller implements IdentifiableSync
    {
        public void acquire(Object activeLock) throws InterruptedException
        {
            if (Thread.interrupted())
                throw new InterruptedException();
            InterruptedException ie = null;
            synchronized (this)
            {
                if (!startWriteFromNewWriter(activeLock))
                {
                    try
                    {
                        do
                        {
                            // Each writer is woken by a single notify, and the loop retries entry
                            // until it succeeds.
                            wait();
                        } while (!startWriteFromWaitingWriter(activeLock));
                    }
                    catch (InterruptedException ex)
                    {
                        // The interrupted writer may have consumed the notify meant for another
                        // writer, so notify passes it on.
                        cancelledWaitingWriter();
                        notify();
                        ie = ex;
                    }
                }
            }
            if (ie != null)
            {
                // With one fewer waiting writer, allowReader may now pass, so blocked readers are
                // woken to recheck.
                readerLock_.signalWaiters();
                throw ie;
            }
        }

        public void release(Object activeLock)
        {
            Signaller s = endWrite(activeLock);
            if (s != null)
                s.signalWaiters();
        }

        synchronized void signalWaiters()
        {
            // Only one writer can hold the lock, so just one waiter is woken.
            notify();
        }

        public boolean attempt(long msecs, Object activeLock) throws InterruptedException
        {
            if (Thread.interrupted())
                throw new InterruptedException();
            InterruptedException ie = null;
            synchronized (this)
            {
                if (msecs <= 0)
                    return startWrite(activeLock);
                else if (startWriteFromNewWriter(activeLock))
                    return true;
                else
                {
                    long waitTime = msecs;
                    long start = System.currentTimeMillis();
                    for (;;)
                    {
                        try
                        {
                            wait(waitTime);
                        }
                        catch (InterruptedException ex)
                        {
                            {
                                cancelledWaitingWriter();
                                notify();
                                ie = ex;
                                break;
                            }
                        }
                        if (startWriteFromWaitingWriter(activeLock))
                            return true;
                        else
                        {
                            // The remaining wait time is computed as in the reader's timed
                            // attempt, from the elapsed time since start.
                            waitTime = msecs - (System.currentTimeMillis() - start);
                            if (waitTime <= 0)
                            {
                                {
                                    cancelledWaitingWriter();
                                    // The writer stops counting as waiting and forwards a notify
                                    // it may have absorbed before the readers are signalled below.
                                    notify();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            // signal waiting readers outside of synch
            readerLock_.signalWaiters();
            if (ie != null)
                throw ie;
            else
                return false;
        }
    }
}
