/*
 * Replays a temporary transaction file through a message processor and then removes the file.
 * initRedoProcessor builds the processor while the user session is switched into replication mode.
 * process walks the channel record by record from offset zero and hands each parsed record to that
 * processor. Once the walk ends, normally or by exception, the channel is closed and the file
 * deleted.
 */
package com.drabenix.server.replication;

import com.drabenix.error.TLException;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.messaging.processor.JMSMessageProcessor;
import com.drabenix.server.replication.log.RecoveryLogger;
import com.drabenix.server.replication.processor.BaseProcessor;
import com.drabenix.server.replication.redo.io.RedoLog;
import com.drabenix.server.tree.ParsedStreamableRecord;
import com.drabenix.server.tree.PersistentRecord;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class TempTransactionLog extends RedoLog {

    /**
     * Assigned only by initRedoProcessor, so that method must run before process.
     */
    private BaseProcessor m_processor;
    private String m_temporaryTransactionFileName;

    public TempTransactionLog(FileChannel fileChannel, String temporaryTransactionFileName) throws TLException {
        m_fileChannel = fileChannel;
        m_temporaryTransactionFileName = temporaryTransactionFileName;
        m_position = 0;
    }

    /**
     * The finally block returns the session to normal mode even when the processor's constructor
     * throws.
     */
    protected void initRedoProcessor() throws TLException {
        try {
            RequestStateManager.getUserSession().enterReplicationMode();
            m_processor = new JMSMessageProcessor();
        } finally {
            RequestStateManager.getUserSession().exitReplicationMode();
        }

    }

    public void process(QueryRuntime runtime) throws TLException {
        try {
            m_fileChannel.position(0);
            long redoLogLength = m_fileChannel.size();
            // The loop stops only when m_position reaches the size read once at the start, so
            // records appended to the channel later are not replayed.
            while (m_position < redoLogLength) {
                // Re-seeks on every pass so each read starts at m_position, wherever the shared
                // channel was left.
                m_fileChannel = m_fileChannel.position(m_position);
                PersistentRecord pr = readRecord();
                ParsedStreamableRecord contentBundle = new ParsedStreamableRecord(m_fileChannel, pr.getStartOffset(), pr.getRecordDataLength(), pr.getKey());

                assert m_processor != null : "Invalid redo log processor.";

                m_processor.proceed(runtime, contentBundle, contentBundle.getTransactionHeaderContent()[24]);
            }
        } catch (IOException e) {
            throw new TLException(e);
        } finally {
            try {
                if (m_fileChannel.isOpen()) {
                    m_fileChannel.close();
                }
            } catch (IOException e) {
                RecoveryLogger.getInstance().logError("Unable to delete the temporary transaction file. " + e.getMessage());
            }
            // the temporary file is removed only once its channel is closed
            if (m_fileChannel != null && !m_fileChannel.isOpen()) {
                new File(m_temporaryTransactionFileName).delete();
            }
        }
    }
}
