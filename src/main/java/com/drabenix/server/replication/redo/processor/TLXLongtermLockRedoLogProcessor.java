/*
 * Replays longterm document lock redo entries. The operation type selects lock, unlock or
 * lock-for-owner. Each step builds a lock custom function with the document URI from a
 * TLXLongtermLockRedoHeader and runs it against the caller's query runtime, sending output to the
 * shared NullOutputSequence. The constructor accepts only that header class, and the steps cast it
 * back from the inherited field.
 */
package com.drabenix.server.replication.redo.processor;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.UnableToProcessRedoException;
import com.drabenix.error.server.LongtermLockRedoLogProcessorException;
import com.drabenix.server.customfunction.lock.LongtermLock;
import com.drabenix.server.customfunction.lock.LongtermLockForOwner;
import com.drabenix.server.customfunction.lock.LongtermUnlock;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.TLXLongtermLockRedoHeader;
import com.drabenix.xml.parser.semtex.NullOutputSequence;
import com.drabenix.xquery.QueryRuntime;

/**
 * The class for the longterm lock operation redo log processor.
 */
public class TLXLongtermLockRedoLogProcessor extends AbstractRedoLogProcessor
{
    /**
     * Constructor for TLXLongtermLockRedoLogProcessor.
     * @param aStatement the statement
     * @param header The redo log entry header
     */
    public TLXLongtermLockRedoLogProcessor(String aStatement, TLXLongtermLockRedoHeader header)
    {
        super(aStatement, header);
    }

    /**
     * @see com.drabenix.server.replication.redo.processor.AbstractRedoLogProcessor#execute(QueryRuntime)
     */
    public void execute(QueryRuntime queryRuntime)
        throws TLException
    {
        try
        {
            switch (m_operationType)
            {
                case RedoConstants.LONGTERM_LOCK : // lock
                {
                    lock(queryRuntime);
                    break;
                }
                case RedoConstants.LONGTERM_UNLOCK : // unlock
                {
                    unlock(queryRuntime);
                    break;
                }
                case RedoConstants.LONGTERM_LOCK_FOR_OWNER : // lock for owner
                {
                    lockForOwner(queryRuntime);
                    break;
                }
                default:
                    {
                        // With assertions enabled an AssertionError escapes here, since the catch
                        // handles only TLException. Otherwise the type is attached as a decimal
                        // string.
                        assert false : "warning: unrecognized the longterm operation type: " + m_operationType;
                        UnableToProcessRedoException ue = new UnableToProcessRedoException();
                        ue.setArguments(Integer.toString(m_operationType));
                        throw ue;
                    }
            }
        }
        catch (TLException te)
        {   
            // Unlike the index processor, every TLException from the try is rewrapped without any
            // header check, naming the document URI and the numeric operation type.
            LongtermLockRedoLogProcessorException ex = 
                new LongtermLockRedoLogProcessorException(te);
            ex.setArguments(getDocumentUri(),m_operationType);
            throw ex;
        }
    }

    /**
     * Locks the document for the user named in the redo header.
     */
    private boolean lock(QueryRuntime queryRuntime) 
        throws TLException 
    {
        TLXLongtermLockRedoHeader header = ((TLXLongtermLockRedoHeader)m_logEntryHeader);
        LongtermLock lock = new LongtermLock();
        lock.addStringParameter(queryRuntime,0,header.getDocumentUri());
        // The user is given through setUserId rather than as a positional parameter, so the
        // document URI is the only parameter.
        lock.setUserId(header.getUserName());
        lock.execute(queryRuntime,NullOutputSequence.getInstance());
        return true;
    }

    /**
     * Does the same as lock, but the owner's user name goes in as positional string parameter 1
     * instead of through setUserId.
     */
    private boolean lockForOwner(QueryRuntime queryRuntime) 
        throws TLException 
    {
        TLXLongtermLockRedoHeader header = ((TLXLongtermLockRedoHeader)m_logEntryHeader);
        LongtermLockForOwner lock = new LongtermLockForOwner();
        lock.addStringParameter(queryRuntime,0,header.getDocumentUri());
        lock.addStringParameter(queryRuntime,1,header.getUserName());
        lock.execute(queryRuntime,NullOutputSequence.getInstance());
        return true;
    }


    /**
     * Unlocks the document.
     */
    private boolean unlock(QueryRuntime queryRuntime) 
        throws TLException 
    {
        // Unlocking needs only the document URI, and no user is supplied.
        TLXLongtermLockRedoHeader header = ((TLXLongtermLockRedoHeader)m_logEntryHeader); 
        LongtermUnlock unlock = new LongtermUnlock();
        unlock.addStringParameter(queryRuntime,0,header.getDocumentUri());
        unlock.execute(queryRuntime,NullOutputSequence.getInstance());
        return true;
    }

    /**
     * Read only by execute's catch to name the document in the rewrapped error.
     */
    private String getDocumentUri()
    {
        return ((TLXLongtermLockRedoHeader)m_logEntryHeader).getDocumentUri();        
    }

}
