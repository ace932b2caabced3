/*
 * Reassembles a record that arrives split across several JMS BytesMessage chunks. It appends each
 * chunk's bytes to a per-transaction temporary file under the redo directory. When the last chunk
 * arrives, it reads a PersistentRecord header from that file and passes a ParsedStreamableRecord
 * view of the same channel to a JMSMessageProcessor. initialize() must be called first: it opens
 * the file channel and checks out a copy buffer from a byte-array pool shared by all instances.
 * Each public method calls initialize() again if the channel has been closed. In modes 0 and 2 the
 * buffer goes back to the pool and the file is closed once the work is done.
 */
package com.drabenix.server.messaging.processor;

import com.drabenix.error.PoolException;
import com.drabenix.error.TLException;
import com.drabenix.error.pool.DuplicateContentException;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.tree.ParsedStreamableRecord;
import com.drabenix.server.tree.PersistentRecord;
import com.drabenix.util.ArrayPool;
import com.drabenix.util.npool.PoolFactory;
import com.drabenix.xquery.QueryRuntime;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import javax.jms.BytesMessage;

/**
 * Process chuncked messages.
 */
public class ChunkedMessagesProcessor
{
    /**
     * The name comes from the class, so every instance draws buffers from the same pool.
     */
    private static final String BYTE_ARRAY_POOL_NAME = ChunkedMessagesProcessor.class.getName() + "_BYTE";

    /**
     * Passed as the pool's maximum thread wait time, bounding how long a checkout waits for a free
     * buffer.
     */
    private static final int ARRAY_POOL_TIMEOUT = 30000;
    
    private static final ArrayPool m_byteArrayPool;

    static
    {
        //byte array pool config:
        try
        {
            m_byteArrayPool = (ArrayPool)PoolFactory.getInstance().createPool(BYTE_ARRAY_POOL_NAME, ArrayPool.class.getName());
            m_byteArrayPool.initialize(byte.class, 262144);
            m_byteArrayPool.setMaximumThreadWaitTime(ARRAY_POOL_TIMEOUT);
        }
        catch (PoolException e)
        {
            // Throwing from the static initializer makes class initialization fail, so no instance
            // can exist without the pool.
            throw new RuntimeException("Could not create pools for [ChunkedMessageProcessor.class] byte arrays!", e);
        }
    }

    private final long m_transactionId;
    private String m_fileName;
    private FileChannel m_fileChannel;

    /**
     * Holds the buffer checked out of the shared pool; it is null whenever no buffer is held.
     */
    private byte[] m_sharedBuffer;
    
    private boolean m_useSavePosition = false;

    /**
     * File offset where the current chunk series began; meaningful only while m_useSavePosition is
     * true.
     */
    private long m_incompleteChunkedOperationStartingPosition;

    /**
     * Constructor
     * @param transactionId
     */
    public ChunkedMessagesProcessor(long transactionId)
    {
        m_transactionId = transactionId;

        m_sharedBuffer = null;
        m_incompleteChunkedOperationStartingPosition = 0l;
    }

    public void initialize() throws TLException
    {
        try
        {
            // Builds the path REDO_DIR/temp/<transactionId>.con; opening it with "rw" creates a
            // missing file and keeps existing content, so a reopened file is appended to.
            m_fileName = new StringBuffer(RedoConstants.REDO_DIR).append(File.separator).append("temp").append(File.separator).
                    append(m_transactionId).append(".con").toString();
            m_fileChannel = new RandomAccessFile(m_fileName, "rw").getChannel();

            // Holds only if every earlier buffer was released first, since a second checkout would
            // otherwise overwrite the held reference.
            assert m_sharedBuffer == null : "buffer should be null";
            m_sharedBuffer = (byte[])m_byteArrayPool.checkout();
        }
        catch (IOException e)
        {
            throw new TLException(e);
        }
    }

    /**
     * Process each chunked message.
     * @param runtime
     * @param message
     * @param last
     * @param processor
     * @param mode
     * @throws TLException
     */
    public void process(QueryRuntime runtime, BytesMessage message, boolean last, JMSMessageProcessor processor, int mode) throws TLException
    {
        boolean exception = false;

        try
        {
            // reopen the temporary file if its channel has been closed
            if (!m_fileChannel.isOpen())
            {
                initialize();
            }

            // Moves to the end of the file so this chunk is appended after the earlier ones.
            m_fileChannel.position(m_fileChannel.size());

            int offset = 0;
            // readBytes returns -1 once the message body is exhausted; otherwise only the count it
            // returns is written, e.g. a return of 100 writes just the first 100 buffer bytes.
            while ((offset = message.readBytes(m_sharedBuffer)) != -1)
            {
                ByteBuffer buffer = ByteBuffer.wrap(m_sharedBuffer, 0, offset);
                m_fileChannel.write(buffer);
            }

            if (last)
            {
                // In this path the file holds a single record, so its header is read from offset
                // 0.
                m_fileChannel.position(0l);
                PersistentRecord record = new PersistentRecord();
                record.readRecord(m_fileChannel, 0l);

                // The record view reads from the same channel, so the channel must stay open until
                // proceed returns.
                processor.proceed(runtime, new ParsedStreamableRecord(m_fileChannel, record.getStartOffset(),
                            record.getRecordDataLength(), record.getKey()), mode);

                // In this method the buffer is returned after processing in every mode; a
                // DuplicateContentException, raised if it was already checked in, is ignored.
                if (m_sharedBuffer != null)
                {
                    try
                    {
                        if (m_sharedBuffer != null)
                        {
                            m_byteArrayPool.checkin(m_sharedBuffer);
                        }
                    }
                    catch (DuplicateContentException dce)
                    {
                        //ignore
                    }
                    m_sharedBuffer = null;
                }

                // Only modes 0 and 2 close and delete the file here; in other modes the file and
                // channel are left as they are.
                if ((mode == 0) || (mode == 2))
                {
                     cleanup();
                }
            }
        }
        catch (Exception e)
        {
            // Marks the failure so the finally block closes and deletes the file and releases the
            // buffer after the TLException has been raised.
            exception = true;
            JMSLogger.getInstance().logError("JMS Transport layer error: " + e.getMessage());
            throw new TLException(e);
        }
        finally
        {
            if (exception)
            {
                doCleanupOnError();
            }
        }
    }

    /**
     * Unlike process(), the file may already hold earlier data, so the record's header is located
     * by a remembered offset instead of offset 0.
     */
    public void persistToDiskAndProcessMessage(QueryRuntime runtime, BytesMessage message, boolean last, JMSMessageProcessor processor, int mode, boolean firstChunk) throws TLException
    {
        try
        {
            // reopen the temporary file if its channel has been closed
            if (!m_fileChannel.isOpen())
            {
                initialize();
            }
            
            if(firstChunk){
                m_useSavePosition = true;
                // Example: if the file already holds 500 bytes, a series that starts now records
                // 500, and the last chunk reads the header at 500.
                m_incompleteChunkedOperationStartingPosition = m_fileChannel.size();
            }

            // Without a first-chunk mark, the record is assumed to start where this chunk's bytes
            // begin.
            long currentPosition = m_fileChannel.size();
            m_fileChannel.position(currentPosition);

            int offset = 0;
            while ((offset = message.readBytes(m_sharedBuffer)) != -1)
            {
                ByteBuffer buffer = ByteBuffer.wrap(m_sharedBuffer, 0, offset);
                m_fileChannel.write(buffer);
            }

            if (last)
            {
                if(m_useSavePosition){
                    currentPosition = m_incompleteChunkedOperationStartingPosition;
                    m_useSavePosition = false;
                }
                    
                m_fileChannel.position(currentPosition);
                PersistentRecord record = new PersistentRecord();
                record.readRecord(m_fileChannel, currentPosition);

                processor.proceed(runtime, new ParsedStreamableRecord(m_fileChannel, record.getStartOffset(),
                            record.getRecordDataLength(), record.getKey()), mode);

                // In other modes the buffer is kept, so later chunks can still be copied through
                // it.
                if ((mode == 0) || (mode == 2))
                {
                    if (m_sharedBuffer != null)
                    {
                        try
                        {
                            if (m_sharedBuffer != null)
                            {
                                m_byteArrayPool.checkin(m_sharedBuffer);
                            }
                        }
                        catch (DuplicateContentException dce)
                        {
                            // ignore
                        }
                        m_sharedBuffer = null;
                    }

                    cleanup();
                }
            }
        }
        catch (Exception e)
        {
            // On failure the channel is closed but the file is kept on disk; the buffer is
            // released, and the next call reopens the file through initialize().
            try
            {
                m_fileChannel.close();
            }
            catch (IOException ioe)
            {
                //do nothing             
            }
            releaseSharedBuffer();

            JMSLogger.getInstance().logError("JMS Transport layer error: " + e.getMessage());
            throw new TLException(e);
        }
    }

    /**
     * Persist message to disk.
     * @param message
     * @param mode
     * @throws TLException
     */
    public void persistToDisk(BytesMessage message, int mode) throws TLException
    {
        try
        {
            // reopen the temporary file if its channel has been closed
            if (!m_fileChannel.isOpen())
            {
                initialize();
            }

            long startPosition = m_fileChannel.size();
            m_fileChannel.position(startPosition);

            int offset = 0;
            while ((offset = message.readBytes(m_sharedBuffer)) != -1)
            {
                ByteBuffer buffer = ByteBuffer.wrap(m_sharedBuffer, 0, offset);
                m_fileChannel.write(buffer);
            }

            m_fileChannel.position(startPosition);
            // In modes 0 and 2 the buffer is returned and the channel closed while the file stays
            // on disk; the close happens only if a buffer was held.
            if ((mode == 0) || (mode == 2))
            {
                if (m_sharedBuffer != null)
                {
                    try
                    {
                        m_byteArrayPool.checkin(m_sharedBuffer);
                    }
                    catch (DuplicateContentException dce)
                    {
                        //ignore
                    }
                    m_sharedBuffer = null;
                    m_fileChannel.close();
                }
            }
        }
        catch (Exception e)
        {
            JMSLogger.getInstance().logError("JMS Transport layer error: " + e.getMessage());
            throw new TLException(e);
        }
    }

    /**
     * Closes before deleting; the boolean result of delete() is not checked.
     */
    private void cleanup() throws IOException
    {
        m_fileChannel.close();
        new File(m_fileName).delete();
    }

    /**
     * A failure to close is only logged, so the buffer is released in every case.
     */
    private void doCleanupOnError()
    {
        try
        {
            cleanup();
        }
        catch (IOException ioe)
        {
            JMSLogger.getInstance().logError("Error on delete the chunked file: " + m_fileName + " ," + ioe.getMessage());
        }
        releaseSharedBuffer();
    }

    /**
     * Returns the shared buffer to the pool so the next initialize() can check out a new one.
     */
    private void releaseSharedBuffer()
    {
        // Any checkin exception is swallowed, and nulling the field makes repeated calls do
        // nothing.
        if (m_sharedBuffer != null)
        {
            try
            {
                m_byteArrayPool.checkin(m_sharedBuffer);
            }
            catch (Exception ex)
            {
                // ignore
            }
            m_sharedBuffer = null;
        }
    }
}
