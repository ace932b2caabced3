package com.drabenix.server.replication.redo.io;

import com.drabenix.error.PoolException;
import com.drabenix.error.TLException;
import com.drabenix.error.pool.DuplicateContentException;
import com.drabenix.error.server.JmsMessageCommitException;
import com.drabenix.error.server.JmsMessageHandlerCreateException;
import com.drabenix.error.server.JmsMessageRollbackException;
import com.drabenix.error.server.JmsReplicationNotAvailableException;
import com.drabenix.error.server.JmsmessageException;
import com.drabenix.error.server.RedoLogEntryCommitException;
import com.drabenix.error.server.RedoLogException;
import com.drabenix.error.server.RedoLogWriteException;
import com.drabenix.error.server.TransactionalRedoLogCleanupException;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.messaging.common.JMSConstants;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.messaging.transport.JMSHandler;
import com.drabenix.server.messaging.transport.ReplicationEngineManager;
import com.drabenix.server.replication.redo.AbstractLogEntry;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.RedoLogManager;
import com.drabenix.server.replication.redo.header.AbstractRedoLogEntryHeader;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.tree.PersistentRecord;
import com.drabenix.util.ArrayPool;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.jni.NativeInteger;
import com.drabenix.util.jni.NativeLong;
import com.drabenix.util.npool.PoolFactory;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents an entry in the redo log. It contains the functionality
 * to create, write to and commit the actual file that represents the entry.
 * 
 * A transaction may span more than 1 file row. Each row represents an atomic
 * piece of work that makes up the transaction. For example, a single row may be
 * requesting an insert operation on a file. On this note a transaction may span
 * multiple inserts, each atomic insert operation is a file row.The result of
 * all inserts in the transaction must be committed as a single unit. That is
 * all file rows will be written to the redo log and forwarded to the JMS topic
 * via one single transaction.
 */

public class TransactionalRedoLogEntry
    extends AbstractLogEntry
{

    /** the pool name for this class */
    private static final String BYTE_ARRAY_POOL_NAME = TransactionalRedoLogEntry.class.getName() + "_BYTE";

    private static final int ARRAY_POOL_TIMEOUT = 30000;

    /* the pools that are used in this class to enhance performance */
    private static final ArrayPool m_byteArrayPool;

    /** this file is a temporary file used to store the incomming contextIn records */
    private FileChannel m_fileChannel;

    private PersistentRecord m_currentRecord;

    private AbstractRedoLogEntryHeader m_currentEntryHeader;

    private List<PersistentRecord> m_recordList;

    private byte[] m_buffer;

    private int m_currentBufferLength;

    private final String m_fileName;

    private boolean m_isCleanup;

    private long m_longKey;

    private static boolean JMS_COMMUNICATION_ERROR;

    private static final int MAX_RETRY = 3;

    private int m_retryCount = 0;

    private byte[] tempOneByte = new byte[1];

    static
    {
        try
        {
            m_byteArrayPool = (ArrayPool) PoolFactory.getInstance().createPool(TransactionalRedoLogEntry.BYTE_ARRAY_POOL_NAME, ArrayPool.class.getName());
            // The array size here must match the size tested in isBufferFull.
            m_byteArrayPool.initialize(byte.class, 262144);
            m_byteArrayPool.setMaximumThreadWaitTime(ARRAY_POOL_TIMEOUT);
        }
        catch (PoolException exc)
        {
            // A static initializer that throws leaves the class unusable for the rest of the run.
            throw new RuntimeException("Could not create pools for " + " [TransactionalRedoLogEntry.class] " + "byte arrays!", exc);
        }
        finally
        {
            // Runs whether or not the pool was created.
            JMS_COMMUNICATION_ERROR = false;
        }
    }

    private static final int ONE_OPERATION = 1;

    private static final int MULTIPLE_OPERATIONS = 0;

    private static final String READ_WRITE = "rw";

    /**
     * the constructor
     * 
     * @param header the transactional redo log entry header
     */
    public TransactionalRedoLogEntry(
                                     TransactionLogEntryHeader header )
    {
        super( header );

        m_fileChannel = null;

        // Build fully qualified filename
        UnsyncStringBuffer buffer = new UnsyncStringBuffer( RedoConstants.REDO_DIR );
        // There is one temp file per transaction id, placed in a temp folder under the redo
        // directory and ending in ".prd".
        buffer.append( File.separator ).append( "temp" ).append( File.separator ).append( header.getTransactionId() ).append( ".prd" );
        m_buffer = null;
        m_recordList = new ArrayList<PersistentRecord>();
        m_currentRecord = null;
        m_fileName = buffer.toString();

        m_isCleanup = false;

        m_longKey = 0;
    }

    /**
     * This method adds a new file row, this will ultimately be a contextIn record,
     * to the temporary file for the transaction.
     * 
     * @param header a {@link AbstractRedoLogEntryHeader}
     * @throws RedoLogException a {@link RedoLogException}
     */

    public void addEntryHeader(
                               AbstractRedoLogEntryHeader header )
        throws RedoLogException
    {
        try
        {
            initBuffer();
            initFileChannel();
            m_currentEntryHeader = header;
            writeTransactionHeader();
            // Bytes still buffered from the previous record are not flushed here. setComplete must
            // be called before the next addEntryHeader, or those bytes land in the new record.
            writeCurrentEntryHeader();
        }
        catch (IOException exc)
        {
            RedoLogWriteException e = new RedoLogWriteException( exc );
            e.setArguments( "I/0 failed on write while adding new entry header." + " TransactionId: " + getTransactionLogEntryHeader().getTransactionId() );
            throw e;
        }
    }

    public void write(
                      byte b )
        throws IOException
    {
        // This one-byte array is shared with overwriteTransactionHeader, so its content holds only
        // until the next call of either.
        tempOneByte[0] = b;
        write( tempOneByte, 0, 1 );
    }

    /**
     * Writes the provided data to the file. It first loads the data into a buffer. When the buffer gets
     * full it is written and for as many times as necessary until the current file row is complete.
     * 
     * @param data a <code>byte[]</code>
     * @param dataOffset an <code>int</code>
     * @param dataLength an <code>int</code>
     * @throws IOException an {@link IOException}
     */
    public void write(
                      byte[] data,
                      int dataOffset,
                      int dataLength )
        throws IOException
    {

        // addEntryHeader must have run first so that the buffer and the current record exist.
        int copiedDataLength = copy( data, dataOffset, dataLength );

        // The loop runs while a copy fills the buffer exactly. The whole 262144 bytes go to the
        // record, and copying resumes where it stopped. Writing 600000 bytes into an empty buffer
        // flushes 262144 twice and leaves 75712 buffered until the next write or setComplete. Data
        // ending exactly on a buffer boundary is flushed at once and leaves the buffer empty.
        while (isBufferFull())
        {
            m_currentRecord.write( m_buffer, 0, m_buffer.length );
            m_currentBufferLength = 0;
            copiedDataLength = copiedDataLength + copy( data, dataOffset + copiedDataLength, dataLength - copiedDataLength );
        }
    }

    /**
     * Mark complete the current file row. It will write to the file the remaining buffer information
     * if needed and will also set the length of the current file row.
     */
    public void setComplete()
        throws RedoLogException
    {
        try
        {
            if (m_currentBufferLength > 0)
            {
                m_currentRecord.write( m_buffer, 0, m_currentBufferLength );
                m_currentBufferLength = 0;
            }

            // The partial buffer is written first, so the record is complete before its data
            // length is patched into the entry header.
            m_currentRecord.setComplete();
            overwriteDataLengthOnCurrentEntryHeader();
        }
        catch (IOException exc)
        {
            RedoLogWriteException e = new RedoLogWriteException( exc );
            e.setArguments( "I/0 failed on write while setComplete on the curent entry." + " TransactionId: "
                + getTransactionLogEntryHeader().getTransactionId() );
            throw e;
        }
    }

    public void prepare(
                        boolean assignKeys )
        throws IOException,
            TLException
    {
        // The temp file is only opened by addEntryHeader, so with no entry header there is nothing
        // to prepare.
        if (m_fileChannel != null)
        {

            // Only the status byte at +24 of each record is patched here. commit later writes the
            // full overwrite content at the same place.
            overwriteTransactionHeader( true );

            if (assignKeys)
            {
                // assign permanent keys for all of the temp keys within
                // the redo file before it gets inserted
                // into the redo log
                RedoLog redoLog = RedoLogManager.getInstance().getRedoLog();
                synchronized (redoLog)
                {
                    redoLog.setProcessing();
                    long offset = redoLog.getChannel().size();
                    int numOfRecord = m_recordList.size();
                    for (int i = 0; i < numOfRecord; i++)
                    {
                        // Offsets start at the redo log's current size because commitOnRedoFile
                        // appends the entry file at the end of the redo log. Holding the redo log
                        // lock keeps its size and key sequence from moving during this loop.
                        m_currentRecord = m_recordList.get( i );

                        // Determine the beginning of the offset within the
                        // redo log for each PersistentRecord
                        m_currentRecord.setStartOffsetOnFile( offset );

                        // m_longKey keeps the last key handed out. commitOnRedoFile writes it as
                        // the next-key information, and it stays 0 when keys were not assigned.
                        m_longKey = redoLog.getNextKey();
                        m_currentRecord.keyOverWrite( m_longKey );

                        offset = offset + m_currentRecord.getCurrentOffset();
                        m_currentRecord.setCurrentOffsetOnFile( offset );
                        m_currentRecord.writeActualRecordDataLength();
                    }
                }
            }
        }
    }

    /**
     * This method commits the entry's temporary file to the redo log.Data in the redo will always represents a
     * single transaction.
     * 
     * @throws TLException
     */
    public void commit()
        throws TLException
    {

        // With no entry header added, commit does nothing, cleanup included.
        if (m_fileChannel != null)
        {

            try
            {
                overwriteTransactionHeader( false );
                overwriteStateOnAllRecords( RedoConstants.START_REPLICATION_PROCESS );
                // Now lets work with the Redo.
                commitOnRedoFile();
                commitOnJMSTopic();
            }
            catch (IOException exc)
            {
                RedoLogEntryCommitException e = new RedoLogEntryCommitException( exc );
                e.setArguments( getTransactionLogEntryHeader().getTransactionId() );
                throw e;
            }
            finally
            {
                // Cleanup runs on success and failure alike, so the temp file is deleted and the
                // buffer returned even when the redo log or JMS step throws.
                cleanup();
            }
        }

    }

    /**
     * rollback
     */
    public void rollback()
        throws TLException
    {
        cleanup();
    }

    /**
     * This method reset all the attributes of the object and put back all checked out resources to the pools.
     */
    private void cleanup()
        throws RedoLogException
    {
        // The flag makes cleanup run once, so a rollback after commit does nothing more.
        if (!m_isCleanup)
        {
            m_isCleanup = true;
            m_recordList.clear();
            m_longKey = 0;

            try
            {
                if (m_fileChannel != null)
                {
                    m_fileChannel.close();
                }
            }
            catch (IOException exc)
            {
                TransactionalRedoLogCleanupException e = new TransactionalRedoLogCleanupException( exc );
                e.setArguments( m_fileName );
                // Even when close fails and this is thrown, the finally block still returns the
                // buffer and deletes the file.
                throw e;
            }
            finally
            {
                try
                {
                    if (m_buffer != null)
                    {
                        // A duplicate check-in is ignored and other pool errors are only logged,
                        // so the file is still deleted afterwards.
                        m_byteArrayPool.checkin( m_buffer );
                    }
                }
                catch (DuplicateContentException exc)
                {

                }
                catch (PoolException exc)
                {
                    TraceLogMessage.error( "Failed to check back in byte array.", exc );
                }
                // File.delete reports failure only by its return value, which is ignored.
                new File( m_fileName ).delete();
            }
        }
    }

    private boolean isBufferFull()
    {
        // Must equal the size of the arrays the pool hands out, or write stops flushing correctly.
        return (m_currentBufferLength == 262144);
    }

    /**
     * This method loads in the buffer with as much data
     * from the new data as fits. If more data is requested than
     * the amount of space left in the buffer, it will only copy as
     * much as possible and return the number of data copied. It might
     * need to be called again to load the buffer with the new data.
     * 
     * @param data a <code>byte[]</code>
     * @param dataOffset an <code>int</code>
     * @param dataLength an <code>int</code>
     * @return the number of bytes copied
     */
    private int copy(
                     byte[] data,
                     int dataOffset,
                     int dataLength )
    {
        int remainingBufferSize = m_buffer.length - m_currentBufferLength;

        int copySize = Math.min( dataLength, remainingBufferSize );

        System.arraycopy( data, dataOffset, m_buffer, m_currentBufferLength, copySize );
        m_currentBufferLength = m_currentBufferLength + copySize;

        return copySize;
    }

    /**
     * This method will write out the transaction header content to the end of the file. It will add a new file
     * record. It always moves to the end of the file regardless of where the current pointer is at.
     * 
     * @throws RedoLogException
     */
    private void writeTransactionHeader()
        throws RedoLogException
    {
        try
        {
            long position = m_fileChannel.size();
            m_fileChannel.position( position );
            // Each entry header starts a new record at the current end of the temp file with key
            // 0. prepare can later replace that key with a permanent one.
            m_currentRecord = new PersistentRecord( 0L, m_fileChannel, position );
            m_recordList.add( m_currentRecord );
            byte[] header = getTransactionLogEntryHeader().getContextToWrite();
            // The transaction header takes the first 41 bytes of every record, and the entry
            // header follows directly. The fixed offsets used below depend on this layout: status
            // at +24, flags at +22, and the data length after byte 41.
            m_currentRecord.write( header, 0, 41 );
        }
        catch (IOException exc)
        {
            RedoLogWriteException e = new RedoLogWriteException( exc );
            e.setArguments( "I/0 failed while writting the transaction header." + " TransactionId: "
                + getTransactionLogEntryHeader().getTransactionId() );
            throw e;
        }
    }

    /**
     * This method will write out the curret entry header content to the current file record.
     * 
     * @throws IOException
     */
    private void writeCurrentEntryHeader()
        throws IOException
    {

        byte[] entryHeader = m_currentEntryHeader.getContextToWrite();
        m_currentRecord.write( entryHeader, 0, entryHeader.length );
    }

    /**
     * This method will go to all file rows and overwrite the contextIn header with new information:
     * either the transaction status alone or the full overwrite content of the transaction header.
     * 
     * @param isStatusOverwriteRequest
     * @throws IOException
     */
    private void overwriteTransactionHeader(
                                            boolean isStatusOverwriteRequest )
        throws IOException
    {
        int numOfRecord = m_recordList.size();
        if (numOfRecord > 0)
        {
            for (int i = 0; i < numOfRecord; i++)
            {
                byte[] header;
                if (isStatusOverwriteRequest)
                {
                    tempOneByte[0] = (byte) getTransactionLogEntryHeader().getTransactionStatus();
                    header = tempOneByte;
                }
                else
                {
                    header = getTransactionLogEntryHeader().getContentToOverwrite();
                }

                m_currentRecord = m_recordList.get( i );
                m_currentRecord.overwrite( header, 0, header.length, m_currentRecord.getStartingDataOffsetOnTempFile()
                    + 24L );
            }
        }
    }

    /**
     * Overrite the transaction status rightafter a write is finished for a Persistent Record
     * 
     * @param record
     * @param decisionState
     * @throws IOException
     */
    private void overWriteTransactionStatusOnGivenRecord(
                                                          PersistentRecord record,
                                                          int decisionState )
        throws IOException
    {
        // The status is also kept in the transaction header object, so after the loop it holds the
        // state of the last record sent.
        getTransactionLogEntryHeader().setTransactionStatus( decisionState );
        // A single record (state 0) keeps its committed status byte, which the RedoRecoverer
        // needs to resend it after a failure; the other states overwrite the status byte alone.
        tempOneByte[0] = (byte) decisionState;
        record.overwrite( tempOneByte, 0, (decisionState == 0) ? 0 : 1,
                          record.getStartingDataOffsetOnTempFile() + 24L );
    }

    /**
     * The method overwrite the state of a key to a new State.
     * 
     * @param persistentRecord is a PersistentRecord that represents every single original contextIn
     * @param newState is representing the new state to set the status to
     * @throws IOException
     */
    private void overwriteStateOnGivenRecord(
                                             PersistentRecord persistentRecord,
                                             byte[] newState )
        throws IOException
    {
        // Flags sit 2 bytes before the status, at +22 of each record. The header object keeps the
        // last state written.
        getTransactionLogEntryHeader().setFlags( newState );
        persistentRecord.overwrite( newState, 0, newState.length,
                                    persistentRecord.getStartingDataOffsetOnTempFile() + 24L
                                        - 2L );
    }

    /**
     * All persistent records within the transaction will be set to a new state
     * 
     * @param newState is representing the new state to set the status to
     * @throws IOException
     */
    private void overwriteStateOnAllRecords(
                                             byte[] newState )
        throws IOException
    {
        if (!m_recordList.isEmpty())
        {
            for (int index = m_recordList.size() - 1; index >= 0; index--)
            {
                overwriteStateOnGivenRecord( m_recordList.get( index ), newState );

            }
        }
    }

    /**
     * This method will overwrite a specific content within the entry header of the current entry header
     */
    private void overwriteDataLengthOnCurrentEntryHeader()
        throws IOException
    {
        int entryDataContentLength = m_currentEntryHeader.length();

        if (entryDataContentLength > 0)
        {
            // The 4-byte length sits inside the entry header, which begins right after the 41-byte
            // transaction header. A zero length is left as written.
            long offset = m_currentRecord.getStartingDataOffsetOnTempFile() + 41L + m_currentEntryHeader.getOverwriteOffset();
            byte[] rowContentLength = NativeInteger.intToByte( entryDataContentLength );
            m_currentRecord.overwrite( rowContentLength, 0, 4, offset );

        }
    }

    /**
     * This method creates the file used at the begining of the transaction.
     * 
     * @throws IOException
     */
    private void initFileChannel()
        throws IOException
    {
        if (m_fileChannel == null)
        {

            RandomAccessFile raf = null;

            // Mode "rw" creates the file, or opens an existing one without truncating it. Records
            // are appended at its size, so a leftover file for the same transaction id keeps its
            // old content in front.
            raf = new RandomAccessFile( m_fileName, READ_WRITE );

            m_fileChannel = raf.getChannel();
        }
    }

    /**
     * This method initializes the buffer to be used during the transaction.
     * It will also initialize the current buffer length to zero.
     */
    private void initBuffer()
        throws RedoLogException
    {
        try
        {
            if (m_buffer == null)
            {
                m_buffer = (byte[]) m_byteArrayPool.checkout();
                m_currentBufferLength = 0;
            }
        }
        catch (PoolException exc)
        {
            throw new RedoLogException( exc.getCode(), exc.getExternalCode(), exc );
        }
    }

    /**
     * The method commit on the redoLog File all the records associated to this transaction
     * 
     * @throws IOException
     * @throws TLException
     */
    private void commitOnRedoFile()
        throws IOException,
            TLException
    {

        RedoLog redoLog = RedoLogManager.getInstance().getRedoLog();
        synchronized (redoLog)
        {
            // When the redo log is disabled nothing is copied, but lifecycle and reset still run
            // under the same lock.
            if (redoLog.isEnabled())
            {
                overwriteStateOnAllRecords( RedoConstants.REDO_START_WRITE );
                long numOfBytesTransfered;
                FileChannel target = redoLog.getChannel();
                // Transaction ids and next-key information are written into the redo log before
                // the entry is appended to its end.
                redoLog.overwriteTransactionIds( getTransactionLogEntryHeader().getTransactionId(),
                                                 getTransactionLogEntryHeader().getLastCommittedTransactionId() );
                redoLog.overwriteNextKeyInfo( NativeLong.longToByte( m_longKey ) );
                target.position( target.size() );
                long size = m_fileChannel.size();
                long position = 0;

                while (position < size)
                {
                    // At most 262144 bytes are requested per transferTo. A 600000-byte file is
                    // requested as 262144, 262144 and 75712.
                    numOfBytesTransfered = Math.min( 262144L, size - position );
                    m_fileChannel.transferTo( position, numOfBytesTransfered, target );
                    position = position + numOfBytesTransfered;
                }

                // The redo log has already received the bytes above, which carry the
                // REDO_START_WRITE state. This and every later state change touch only the
                // temporary file, whose offsets the records hold.
                overwriteStateOnAllRecords( RedoConstants.REDO_END_WRITE );
                redoLog.rollover();
            }
            redoLog.lifecycle();
            redoLog.reset();
        }
    }

    /**
     * The method commit on the JMS Topic all the records associated to this transaction
     * 
     * @throws IOException
     * @throws TLException
     */
    private void commitOnJMSTopic()
        throws TLException,
            IOException
    {

        // The flag is static and shared by all entries. The shown code only ever sets it to false;
        // when it is set, nothing is sent and the records keep their redo states.
        if (!JMS_COMMUNICATION_ERROR)
        {
            MessageHandler messageHandler = new MessageHandler( getTransactionLogEntryHeader().getTransactionId(), m_fileChannel, m_buffer );

            JMSHandler jmsMessageHandler = null;
            try
            {
                jmsMessageHandler = ReplicationEngineManager.getInstance().getJMSHandlerFactory().getHandler( JMSConstants.CLIENT_TYPE_PRODUCER );

                jmsMessageHandler.begin();
                overwriteStateOnAllRecords( RedoConstants.JMS_BEGIN );

                int numOfRecord = m_recordList.size();
                long startPosition = 0;
                for (int index = 0; index < numOfRecord; index++)
                {
                    m_currentRecord = m_recordList.get( index );
                    int decisionState = determineTransactionState( numOfRecord, index );
                    overwriteStateOnGivenRecord( m_currentRecord, RedoConstants.JMS_START_SEND );
                    overWriteTransactionStatusOnGivenRecord( m_currentRecord, decisionState );
                    // Each record's range runs from where the previous one ended to its current
                    // offset less its start offset.
                    long endPosition = m_currentRecord.getCurrentOffset() - m_currentRecord.getStartOffset();

                    messageHandler.sendMessages( startPosition, endPosition, jmsMessageHandler, decisionState );
                    overwriteStateOnGivenRecord( m_currentRecord, RedoConstants.JMS_END_SEND );
                    startPosition = endPosition;
                }

                try
                {
                    jmsMessageHandler.commit();
                }
                catch (JmsMessageCommitException e)
                {
                    m_retryCount = m_retryCount + 1;
                    if (m_retryCount < MAX_RETRY)
                    {
                        JMSLogger.getInstance().logInfo( " failed to commit. retry " + m_retryCount );
                        // A failed commit starts the whole send again through a recursive call,
                        // with a new handler, a new begin and every record resent. m_retryCount
                        // belongs to the entry and is not reset here, so MAX_RETRY of 3 allows
                        // three attempts. The first two failures leave the count at 1 and 2 and
                        // each retries; the third failure rolls back and throws. When a retry
                        // succeeds, the outer call still goes on to write JMS_COMMIT a second
                        // time.
                        commitOnJMSTopic();
                    }
                    else
                    {
                        logAndThrowErrorOnJmsSendingMessages( jmsMessageHandler, e );
                    }
                }

                overwriteStateOnAllRecords( RedoConstants.JMS_COMMIT );

            }
            catch (JmsReplicationNotAvailableException exc)
            {

                logAndThrowErrorOnJmsSendingMessages( jmsMessageHandler, exc );
            }
            catch (JmsMessageHandlerCreateException exc)
            {

                logAndThrowErrorOnJmsSendingMessages( jmsMessageHandler, exc );
            }

        }
    }

    /**
     * The method evaluates whether the record passed in was made to determine whether the record was meant as a
     * marker to represent the beginning or the end of a transaction
     * 
     * @param numOfRecord
     * @param currentIndex
     * @return the transaction state of the record
     */
    private static int determineTransactionState(
                                                  int numOfRecord,
                                                  int currentIndex )
    {
        // A single record gets 0. Otherwise the first gets 3, the last 2 and any others 1, so four
        // records yield 3, 1, 1, 2.
        int decisionState;
        if (numOfRecord == ONE_OPERATION)
        {
            decisionState = 0;
        }
        else if (currentIndex == 0)
        {
            decisionState = 3;
        }
        else if (currentIndex == (numOfRecord - 1))
        {
            decisionState = 2;
        }
        else
        {
            decisionState = 1;
        }
        return decisionState;
    }

    /**
     * The method logs the error to the JMSLogger, rolls back the handler and rethrows the exception
     * 
     * @param jmsMessageHandler to send the rollback
     * @param exc a JmsmessageException
     * @throws JmsmessageException
     */
    private static void logAndThrowErrorOnJmsSendingMessages(
                                                              JMSHandler jmsMessageHandler,
                                                              JmsmessageException exc )
        throws JmsmessageException
    {

        JMSLogger.getInstance().logError( exc.getMessage() );

        // The handler is null when getHandler itself failed, so there is nothing to roll back. A
        // failing rollback is only logged, and the original exception is always rethrown.
        if (jmsMessageHandler != null)
        {
            try
            {
                jmsMessageHandler.rollback();
            }
            catch (JmsMessageRollbackException e)
            {
                JMSLogger.getInstance().logError( "Rolling back on JMS sending messages encounter error: " + e.getMessage() );
            }
        }
        throw exc;
    }

}
