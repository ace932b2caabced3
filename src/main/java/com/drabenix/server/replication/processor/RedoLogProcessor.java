/*
 * Applies one redo record per proceed call unless the reception log already lists its key. It
 * re-reads the record's bytes from the redo log channel, parses the transaction header, and hands
 * the entry header bytes to the dispatch in BaseProcessor.
 */
package com.drabenix.server.replication.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.redo.BaseRecord;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.tree.ParsedStreamableRecord;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;

public class RedoLogProcessor extends BaseProcessor {
    /**
     * Constructor for a RedoLogProcessor.
     */
    public RedoLogProcessor() throws TLException {
        super();
    }

    public void proceed( QueryRuntime runTime, 
                         BaseRecord  record, int phase) throws TLException, IOException {
    	assert record != null : "Record is null.";
        
        // Keys already in the reception log are skipped without reading or closing the record.
        if (!m_receptionLog.hasIdBeenProcessed(record.getKey())) {
	        ParsedStreamableRecord redoRecord = new ParsedStreamableRecord(
	        		RedoLogManager.getInstance().getRedoLog().getChannel(),
	        		record.getStartOffset(), record.getRecordDataLength(), record.getKey());
	        	
	        TransactionLogEntryHeader transactionHeader = new TransactionLogEntryHeader();
	        transactionHeader.setContextFromRead(redoRecord.getTransactionHeaderContent(), 0, 41);
	        
	        RedoLogger.getInstance().logInfo("\nKey value = " + record.getKey() + "\n" + transactionHeader.toString());
	        
	        byte[] actualMessageKey = redoRecord.getEntryHeaderContent();
	        
	        // Byte index 4 of the entry header is passed as the operation level. The phase
	        // argument is not forwarded, so the five-argument overload runs with phase 0, and each
	        // record begins and commits its own transaction while the boundary flag is true.
	        performActionBasedOnLevel(runTime, actualMessageKey[4], actualMessageKey, transactionHeader, redoRecord);
	        // Reached only when processing returns normally.
	        record.close();
        }
    }
    
}
