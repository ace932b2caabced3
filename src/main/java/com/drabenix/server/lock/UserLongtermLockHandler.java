/*
 * Runs a native query over the "longtermlocks" table of one fixed system collection, selecting the
 * entries that match one user's internal id. The caller passes a user to the constructor and then
 * calls removeLongtermLock. That call takes an exclusive collection lock, then an account, a file
 * and a pooled query, in that order. It gives them back in reverse order in nested finally blocks.
 * A query failure surfaces as LongTermLockRemoveException carrying the user id.
 */
package com.drabenix.server.lock;

import com.drabenix.error.TLException;
import com.drabenix.error.server.IdCreationException;
import com.drabenix.error.tlx.LongTermLockRemoveException;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXFile;
import com.drabenix.server.database.storage.xds.TLXQueryConstants;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.jni.TLXNativeErrorMap;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.jni.Field;
import com.drabenix.server.jni.JFile;
import com.drabenix.server.jni.JXQueryException;
import com.drabenix.server.jni.QueryOperationType;
import com.drabenix.server.jni.TLXNativeQuery;
import com.drabenix.server.jni.pool.JniQueryPool;
import com.drabenix.server.names.CollectionId;
import com.drabenix.server.user.User;
import com.drabenix.util.CharacterConstants;

/**
 * Removes the longterm locks held by a user.
 */
public final class UserLongtermLockHandler implements TLXLockConstants, QueryOperationType, TLXQueryConstants,
        com.drabenix.util.CharacterConstants
{

    /**
     * The user whose internal id, in string form, is both the value matched by the query condition
     * and the argument of any failure exception.
     */
    private User m_user;

    public UserLongtermLockHandler(User user)
    {
        m_user = user;
    }

    public void removeLongtermLock() throws com.drabenix.error.TLException
    {
        unlocks();
    }

    private String getUserIdString()
    {
        return String.valueOf(m_user.getInternalId());
    }

    private void unlocks() throws com.drabenix.error.TLException
    {
        // Resolved before the try, so an IdCreationException leaves nothing acquired and nothing
        // to release.
        InternalEntryId collectionEntryId = getCollectionEntryId();
        //removing the longterm lock from the table
        Lock lock = new ExclusiveCollectionLock((CollectionId) collectionEntryId.getCollectionId());
        // Kept outside the try and starting as null, so the finally blocks can release whatever
        // was acquired before a failure.
        TLXAccount tlxAccount = null;
        TLXFile file = null;
        TLXNativeQuery query = null;
        try
        {
            lock.acquire();
            tlxAccount = TLXResourceManager.getInstance().acquireTLXAccount(
                    collectionEntryId.getEntryIdOfDatabase());
            // The file needs the account just acquired, and the pooled query in turn needs this
            // file.
            file = new JFile(tlxAccount, collectionEntryId.getCollectionId().getId(), "longtermlocks");
            query = JniQueryPool.getInstance().acquire(file);
            query.addCondition(0, new Field(7), NO_CONVERSION, 12, 1, getUserIdString(), NO_SECOND_OPERAND);
            query.setOwner();
            query.prepare(4);
            query.execute();
            //walk through all matching entries
            while (query.next())
            {
            }
        }
        catch (JXQueryException ex)
        {
            //Could not remove the longterm lock from the table
            LongTermLockRemoveException lltlrEx = new LongTermLockRemoveException(TLXNativeErrorMap
                    .getInstance().getQueryException(ex.getErrorCode()));
            lltlrEx.setArguments(getUserIdString());
            // Other TLException types thrown in the try are not caught here; they pass through
            // unchanged after the cleanup below.
            throw lltlrEx;
        }
        finally
        {
            // Each release has its own try/finally, so one failing release does not stop the later
            // ones; the exclusive lock is always released last.
            try
            {
                JniQueryPool.getInstance().release(query);
                query = null;
            }
            finally
            {
                try
                {
                    // Still null when acquiring the account or creating the file failed.
                    if (file != null)
                    {
                        file.release();
                        file = null;
                    }
                }
                finally
                {
                    try
                    {
                        TLXResourceManager.getInstance().releaseTLXAccount(tlxAccount);
                        tlxAccount = null;
                    }
                    finally
                    {
                        lock.release();
                    }
                }
            }
        }
    }

    private static InternalEntryId getCollectionEntryId() throws IdCreationException
    {
        // Both arguments are fixed, so every call yields an id for the same collection, from which
        // both the lock and the account are derived.
        return new InternalEntryId("dm", "system");
    }

}
