package com.drabenix.server.replication.redo.recovery;

import com.drabenix.error.TLException;
import com.drabenix.error.server.JmsReplicationNotAvailableException;
import com.drabenix.error.server.RedoLogRecoverException;
import com.drabenix.server.Server;
import com.drabenix.server.messaging.common.JMSConstants;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.messaging.transport.JMSHandler;
import com.drabenix.server.messaging.transport.ReplicationEngineManager;
import com.drabenix.server.replication.Recover;
import com.drabenix.server.replication.log.RecoveryLogger;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.replication.redo.io.MessageHandler;
import com.drabenix.server.replication.redo.io.RedoLog;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.server.tree.ParsedStreamableRecord;
import com.drabenix.server.tree.PersistentRecord;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.jni.NativeShort;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/**
 * Replays interrupted transactions from the ".prd" files in the redo "temp" directory. Each record
 * is either appended to the main redo log and resent, only resent over JMS, or skipped.
 */
public class RedoRecoverer implements Recover {

    /** m_redoFile is the main redo file. */
    private RedoLog m_redoFile;

    /** m_startPosition is start position that points to the beginning beginning of the stream's record for the tarnsaction id. */
    private long m_startPosition;
    
    private long m_currentOffset;
    

    /** FILE_FILTER is used to filter out all files that need recovery. */
    private final FilenameFilter FILE_FILTER = new FilenameFilter() {
        public boolean accept(File dir, String name) {
            return name.endsWith(".prd");
        }
    };
    
    private boolean m_logExists;
    
    protected String[] m_recoverFiles;


    /**
     * The file list is built before the redo log is stored, and it is fixed for the life of this
     * object.
     */
    public RedoRecoverer(RedoLog log) {
        initializeRecoverContext();
        m_redoFile = log;
        m_startPosition = 0;
    }

    /** Recover recovers for all interrupted transactions. */
    public void recover() throws TLException {
        Server.getInstance();
        // Does nothing unless this server is the publisher and at least one ".prd" file was found
        // at construction.
        if (Server.isPublisher() && m_logExists) {
            
            int total = 0;
            
            int recovered = 0;
            
            int resent = 0;
            
            String recoverFileName = null;
            
            long transactionId = -1;
            
            // The 256 KiB buffer is shared by every message send in this run.
            byte[] buffer = new byte[262144];
            
            try {
                // total counts files, not records, and is only logged if every file completes
                // without an I/O error.
                for (int i=0; i<m_recoverFiles.length; i++, total++) {
                    //Build recover file path.
                    recoverFileName = new UnsyncStringBuffer(RedoConstants.REDO_DIR)
                                            .append(File.separator).append("temp")
                                            .append(File.separator).append(m_recoverFiles[i])
                                            .toString();
                    RandomAccessFile recoverfile = new RandomAccessFile(recoverFileName, "rw");
                    FileChannel inChannel = recoverfile.getChannel();
                    try {
                    // Reset for each file. readRecord moves it to the end of the record just read,
                    // which becomes the start of the next record.
                    m_currentOffset = 0;
                    long fileLen = recoverfile.length();
                    //Loop for the whole recover file. There may be multiple streams recorded in the recover log.
                    while (m_currentOffset < fileLen) {
                        //Set the start position of the stream's record in the recover log.
                        m_startPosition = m_currentOffset;
                        //Pull to stream's record start.
                        inChannel.position(m_startPosition);
                        //Read a redo record.
                        PersistentRecord redoRecord = readRecord(inChannel, m_startPosition);
                        //Parse the header of the redo record.
                        ParsedStreamableRecord parsedRecord = new ParsedStreamableRecord(inChannel, redoRecord.getStartOffset(),
                                redoRecord.getRecordDataLength(), redoRecord.getKey());
                        TransactionLogEntryHeader entry = new TransactionLogEntryHeader();
                        // The transaction header is parsed from the first 41 bytes of the header
                        // content.
                        entry.setContextFromRead(parsedRecord.getTransactionHeaderContent(), 0, 41);
                        transactionId = entry.getTransactionId();
                        int currentState = entry.getTransactionStatus();
                        if (BaseStatus.STATUS_PREPARED.getStatusCode() != currentState && 
                                BaseStatus.STATUS_COMMITTED.getStatusCode() != currentState) {
                            //Unable to recover this file for any further transactions. 
                            //Might be the file is empty or it is the broken file.
                            RecoveryLogger.getInstance().logInfo("Unable to recover this file with transactionId: " + transactionId);
                            // Stops reading this file only. The file is still closed and deleted
                            // below, so any records after this point are not replayed.
                            break;
                        }
            
                        // Flags below 2 are copied to the main log and then resent. Flags from 2
                        // to 4 are only resent. Flags of 5 or more are skipped.
                        short pubStates = NativeShort.byteToShort(entry.getFlags());
                        if (pubStates < 2) {
                            // The record is appended and the header updated before the JMS send,
                            // so a send failure still leaves the record in the main redo log.
                            transfer(inChannel);
                            updateHeader(transactionId, entry.getLastCommittedTransactionId(), NativeLong.longToByte(redoRecord
                                    .getKey()));
                            recovered++;
                            sendRecoveryMessageToJMS(transactionId, inChannel, buffer);
                            // Counts attempts. The send returns normally even when replication is
                            // unavailable and its transaction was rolled back.
                            resent++;
                        } else if (pubStates < 5) {
                            sendRecoveryMessageToJMS(transactionId, inChannel, buffer);
                            resent++;
                        }
                    }
                    } finally {
                        inChannel.close();
                    }
                    File delfile = new File(recoverFileName);
                    // A file is deleted once its loop ends, whether it was fully read or stopped
                    // at an unrecoverable status.
                    delfile.delete();
                }
            } catch (IOException e1) {
                RedoLogRecoverException e2 = new RedoLogRecoverException(e1);
                e2.setArguments("I/O failed on transfer the recover log:" + recoverFileName + " into the main redo log."
                        + " Transaction Id: " + transactionId);
                throw e2;
            }

            RecoveryLogger.getInstance().logInfo("Recovery Status [" + total + " entries on which " + recovered + 
                    " records was recovered on redo log, and " + resent + " records was resent to JMS service.]"); 

        }
    }
    
    /**
     * Side effect: sets m_currentOffset to the offset returned by the record read, and the
     * caller's loop relies on it.
     */
    private PersistentRecord readRecord(FileChannel fc, long startPosition) throws IOException {
        PersistentRecord persistentRecord = new PersistentRecord();

        m_currentOffset = persistentRecord.readRecord(fc, startPosition);

        return persistentRecord;
    }
    
    /**
     * Appends the bytes from m_startPosition up to m_currentOffset to the end of the main log, in
     * chunks of at most 256 KiB. For example, a 600 KiB record is copied as 256 + 256 + 88 KiB.
     */
    private void transfer(FileChannel source) throws IOException {
        FileChannel main = m_redoFile.getChannel();
        //Pull to main log end.
        main.position(main.size());
        //Loop for moving a stream record from recover log to main redo log.
        long offset = m_startPosition;        
        while (offset < m_currentOffset) {
            long size = Math.min(262144L, m_currentOffset - offset);
            source.transferTo(offset, size, main);
            offset += size;
        }
        // Forces the appended content to disk before updateHeader rewrites the header.
        main.force(false);
    }

    /**
     * updateHeader updates the transaction id, last committed transaction id, and next key info
     * in the main redo log. 
     * 
     * @param transactionId the last transaction id.
     * @param lastCommittedTransactionId the last committed tranasction id.
     * @param nextTime the next key info of the redo log.
     * @throws IOException
     */
    private void updateHeader(long transactionId, long lastCommittedTransactionId, byte[] nextTime) throws IOException {
        m_redoFile.overwriteTransactionIds(transactionId, lastCommittedTransactionId);
        m_redoFile.overwriteNextKeyInfo(nextTime);
    }
    
    /**
     * sendRecoveryMessageToJMS sends receovery messgae to JMS service. Calling method will
     * detect message repliation availability and trigger replication JMS transaction mode.
     * 
     * @param transId the last transaction id.
     * @param inChannel the file channel.
     * @param buffer the buffer used by the message handler.
     * @throws TLException
     */
    private void sendRecoveryMessageToJMS(long transId, FileChannel inChannel, byte[] buffer) throws TLException {
        // Sends the same byte range that transfer copies. Only JmsReplicationNotAvailableException
        // is caught here; any other TLException propagates out of recover().
        MessageHandler msgHandler = new MessageHandler(transId, inChannel, buffer);
        JMSHandler handler = null;
        try {
            handler = ReplicationEngineManager.getInstance()
                                                                         .getJMSHandlerFactory().getHandler(JMSConstants.CLIENT_TYPE_PRODUCER);           
            handler.begin();
            msgHandler.sendMessages(m_startPosition, m_currentOffset, handler, 0);
            handler.commit();
            JMSLogger.getInstance().logInfo("JMS commited on sending recovery message.");
        } catch (JmsReplicationNotAvailableException e) {
            if (handler != null) {
                handler.rollback();
            }
            JMSLogger.getInstance().logError("JMS Repliation not available " + e.getMessage());            
        } catch (TLException e) {
            if (handler != null) {
                handler.rollback();
            }
            throw e;
        } 
    }

    /** Builds the sorted list of files to recover. */
    private void initializeRecoverContext() {
        RecoveryLogger.getInstance().logInfo("Recovery Agent intializing ... ");
        m_logExists = false;
        //Build recover file list.
        String path = new UnsyncStringBuffer(RedoConstants.REDO_DIR).append(File.separator).append("temp").toString();
        File dir = new File(path);
        // This check only runs when assertions are enabled.
        assert dir.isDirectory(): "This file should present the redo directory.";
        m_recoverFiles = dir.list(FILE_FILTER);
        if (m_recoverFiles != null && m_recoverFiles.length > 0) {
            Arrays.sort(m_recoverFiles);
            m_logExists = true;
        }
    }

}
