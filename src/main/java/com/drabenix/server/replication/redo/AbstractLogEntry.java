/*
 * Base for log entries: it holds the transaction log entry header passed at construction and
 * returns that same reference, which can never be reassigned.
 */
package com.drabenix.server.replication.redo;

import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;

public abstract class AbstractLogEntry
{
    private final TransactionLogEntryHeader m_transactionLogEntryHeader;
    
    public AbstractLogEntry(TransactionLogEntryHeader header)
    {
       m_transactionLogEntryHeader = header;
        
    }
    
    public TransactionLogEntryHeader getTransactionLogEntryHeader()
    {
        return m_transactionLogEntryHeader;
    }
    
}
