package com.drabenix.server.transaction;

import com.drabenix.util.concurrent.Lock;
import com.drabenix.util.xml.QName;

import javax.transaction.Synchronization;

/**
 * Base class for {@link javax.transaction.Synchronization} objects that can be ordered by priority.
 */
public abstract class TLSynchronization
    implements Synchronization, Comparable
{
    //----
    // Constants
    //----
    /**
     * MAX Priority
     */
	public static final int MAX_PRIORITY    = 10;

    /**
     * Normal Priority
     */
    public static final int NORMAL_PRIORITY = 5;

    /**
     * Min Priority
     */
	public static final int MIN_PRIORITY    = 1;

    //----
    // Instance Data Members
    //----
    /**
     * Priority of this Object
     */
	protected	int				m_priority		= 5;

    /**
     * Lock object
     */
	protected	Lock			m_lock;

    /**
     * set to true if executing synchronously
     */
    protected   boolean         m_isSynchronous = false;

    //----
    // Instance Methods
    //----

	/**
	 * compare priorities
     * <p>
	 * Compares a {@link java.lang.Object} to this object based on the priority of both objects.
     * </p>
     *
     * @param other
     * {@link java.lang.Object} to be compared
     * @return <code>int</code> -1 -> if this object is less priority
     * 0 -> if this object and the {@link java.lang.Object} compared have the same priority
     * 1 -> if this {@link java.lang.Object} has more priority
	 */
	public int compareTo(Object other)
	{
        int result;
        // A non-TLSynchronization argument fails with ClassCastException, and a null argument
        // fails with NullPointerException.
        TLSynchronization otherSynchronization	= (TLSynchronization)other;

		// Equal priorities compare as 0. A sorted set would therefore keep only one of two
		// synchronizations that share a priority.
		if(m_priority == otherSynchronization.m_priority)
		{
            result = 0;
		}
        else
        {
            // In ascending order lower numbers come first, e.g. MIN_PRIORITY (1) sorts before
            // NORMAL_PRIORITY (5), which sorts before MAX_PRIORITY (10).
            if(m_priority < otherSynchronization.m_priority)
            {
                result = -1;
            }
            else
            {
                result = 1;
            }
        }
		return result;
	}

    /**
     * Set Lock
     *
     * @param lock
     * <code>Lock</code>
     */
    public void setLock(Lock lock)
	{
		// Only stored here; no code in this class reads it.
		m_lock	= lock;
	}

    /**
     * Base class always returns false.
     *
     * @return <code>boolean</code> true if the object is of <code>qName</code>
     */
    public boolean is(QName qName)
    {
        // Subclasses override this to report the QName they match.
        return false;
    }

    /**
     * Returns whether the object is synchronous
     *
     * @return <code>boolean</code> true if this object is synchronous
     */
    public boolean isSynchronous()
    {
        return m_isSynchronous;
    }

    /**
     * Sets whether this object should be treated as synchronous
     *
     * @param isSynchronous
     * <code>boolean</code> true if this object is to be treated synchronous
     */
    public void setSynchronous(boolean isSynchronous)
    {
        m_isSynchronous = isSynchronous;
    }

    /**
     * {@inheritDoc}
     */
    public abstract void afterCompletion(int status);

    /**
     * {@inheritDoc}
     */
    public abstract void beforeCompletion();

}
