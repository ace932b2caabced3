/*
 * Declares lock controls for a sequence: keeping the lock, setting a long value on a lock option
 * field, toggling throwing, and releasing the current context lock.
 */
package com.drabenix.xquery.tlx;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.XQueryOptions;

public interface Lockable
{
    // simple methods for lock-related attributes
    
    QName LOCKABLE_SEQUENCE = XQueryOptions.addOption(null,
        "lockable-sequence");

    void keepLock(boolean keep)
        throws TLException;

    void setLockOption(int field, long value, boolean set)
        throws TLException;

    void shouldThrow(boolean value);

    void releaseCurrentContextLock()
        throws TLException;

}
