package com.drabenix.server.transaction;

import javax.transaction.Synchronization;

/**
 * Adapts a plain {@link javax.transaction.Synchronization} to a {@link TLSynchronization}
 * by forwarding all calls to the wrapped object.
 */
public class TLSynchronizationDelegate extends TLSynchronization
{
    //----
    // Instance Data Members
    //----
    /**
     * Synchronization to be delegated the "work" to.
     */
    private Synchronization m_delegate;

    //----
    // Instance Methods
    //----

    /**
     * Constructor
     *
     * @param delegate - delegation to be used
     */
    public TLSynchronizationDelegate(Synchronization delegate)
    {
        // Checked only when assertions are enabled; otherwise a null delegate surfaces as
        // NullPointerException on the first callback.
        assert(delegate != null):"TLSynchronizationDelegate::<init>: delegate is null.";

        // Priority is left at the base default of 5, the same as NORMAL_PRIORITY.
        m_delegate = delegate;
    }

    /**
     * Forwards the notification to the delegate.
     *
     * @param status
     * Status of the transaction
     */
    public void afterCompletion(int status)
    {
        // Any runtime exception thrown by the delegate propagates unchanged.
        m_delegate.afterCompletion(status);
    }

    /**
     * Forwards the notification to the delegate.
     */
    public void beforeCompletion()
    {
        m_delegate.beforeCompletion();
    }
}
