package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceWrapper;
import com.drabenix.xquery.io.pushdown.Restrictable;
import com.drabenix.xquery.tlx.containment.Context;

/**
 * TLXSequenceWrapper - wrapper which wraps the specified delegate and
 *                      forward all calls to the specified delegate.
 *                      This is useful when additional functionality
 *                      must be added to an input sequence with minimal
 *                      coding.
 */

public class TLXSequenceWrapper
    extends InputSequenceWrapper
    implements TLXSequence
    {
    /**
     * Default constructor.
     */
    public TLXSequenceWrapper()
        {
        // Leaves the wrapper without a delegate. The Context and Lockable forwarders fail until
        // setWrapped supplies one.
        super();
        }



    /**
     * Initializing constructor.
     */
    public TLXSequenceWrapper(
        InputSequence sequence)
        {
        super(sequence);

        // The Restrictable check runs only with assertions enabled, and only after the delegate
        // has already been set.
        assert sequence instanceof Restrictable : "TLXSequenceWrapper(): " +
                                                  "delegate is not Restrictable";
        }



    /**
     * setWrapped       - replaces the current delegate input sequence with
     *                    the specified delegate.
     *
     * @param sequence - new delegate to be wrapped (the delegate type
     *                   should be an instance of or extend the class
     *                   of the current delegate of this wrapper).
     */
    @Override
    public void setWrapped(
        InputSequence sequence)
        {
        assert sequence != null : "TLXSequenceWrapper::setWrapped(): " +
                                  "delegate is null";
        assert sequence instanceof Restrictable : "TLXSequenceWrapper::setWrapped(): " +
                                                  "delegate is not Restrictable";
        super.setWrapped(sequence);
        }



    /**
     * getNodeIndex - returns the index of the node within the sequence.
     *
     * @return - node index within the sequence.
     */
    public NodeIndex getNodeIndex()
        {
        // Every Context and Lockable forwarder casts the delegate. It must implement both, or the
        // call throws ClassCastException; the constructor and setWrapped check only Restrictable.
        return(((Context)getInputSequence()).getNodeIndex());
        }



    /**
     * getDepth - returns the depth of the contents.
     *
     * @return - depth of the contents returned by the current iterator
     *           starting from zero. A value of zero indicates that the
     *           contents are contained within one child.
     */
    public int getDepth()
        {
        // No cast is needed here because getDepth belongs to InputSequence itself.
        return(getInputSequence().getDepth());
        }



    /**
     * getNextNodeIndex - returns the next node index that should follow
     *                    after the current content (right sibling). Value
     *                    equal to nodeIndex indicates end-of-sequence.
     *
     * @return - next node index within the sequence.
     */
    public NodeIndex getNextNodeIndex()
        {
        return(((Context)getInputSequence()).getNextNodeIndex());
        }



    /**
     * contains    - tests if current sequence contains a subnode.
     *
     * @param index - subnode index.
     * @return      - true indicates that index is in subsequence of this node,
     *                false otherwise.
     */
    public boolean contains(
        NodeIndex index)
        {
        return(((Context)getInputSequence()).contains(index));
        }



    /**
     * shouldThrow - sets policy which determines whether the container should
     *               throw an exception immediately upon lock failure, or it
     *               should throw an exception only after all the data and
     *               metadata locks have been acquired.
     *
     * @param reference - true indicates that the container code should throw
     *                    an exception as soon as a lock is not granted.
     *                    Otherwise, an exception is thrown at a later point.
     */
    public void shouldThrow(
        boolean reference)
        {
        // This is only asserted. With assertions off, a missing delegate shows up as a
        // NullPointerException on the call below.
        assert getInputSequence() != null : "TLXSequenceWrapper::shouldThrow(): m_delegate is null";

        ((Lockable)getInputSequence()).shouldThrow(reference);
        }



    /**
     * setLockOption - sets lock wait/no wait options.
     *
     * @param database  - database to be locked.
     * @param document  - document to be locked.
     * @param waitTime  - wait/no wait option.
     */
    public void setLockOption(
        int     database,
        long    document,
        boolean waitTime)
        throws TLException
        {
        assert getInputSequence() != null : "TLXSequenceWrapper::setLockOption(): " +
                                            "m_delegate is null";

        ((Lockable)(getInputSequence())).setLockOption(database, document, waitTime);
        }



    /**
     * keepLock - sets lock retention policy.
     *
     * @param reference - if true, then all locks are kept
     *                    until the end of the lock session.
     */
    public void keepLock(
        boolean reference)
        throws TLException
        {
        assert getInputSequence() != null : "TLXSequenceWrapper::keepLock(): " +
                                            "m_delegate is null";

        ((Lockable)getInputSequence()).keepLock(reference);
        }



    /**
     * releaseCurrentContextLock - releases the locks associated with the
     *               current context.  This method may be called once the
     *               context has been successfully processed and the data
     *               has been written out.
     *
     * @exception TLException - thrown if the release fails.
     */
    public void releaseCurrentContextLock()
        throws TLException
        {
        ((Lockable)getInputSequence()).releaseCurrentContextLock();
        }
    }
