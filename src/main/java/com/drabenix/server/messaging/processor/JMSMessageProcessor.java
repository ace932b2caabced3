package com.drabenix.server.messaging.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.replication.InMemoryRecord;
import com.drabenix.server.replication.log.RedoLogger;
import com.drabenix.server.replication.processor.BaseProcessor;
import com.drabenix.server.replication.redo.BaseRecord;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.transaction.status.BaseStatus;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;

import javax.jms.BytesMessage;

/**
 * Process JMS Message objects that are available as raw bytes.
 */
public class JMSMessageProcessor extends BaseProcessor
{
    /**
     * Created on the first chunk of a transaction and dropped by reset().
     */
    private ChunkedMessagesProcessor m_chunkedMessagesProcessor = null;
    /**
     * True until the chunk file is opened for the current transaction; set back to true after a
     * failure so the next message reopens it.
     */
    private boolean m_firstMessage;
    /**
     * Set while a multi-chunk record is in progress in modes other than 0, so only its first chunk
     * passes firstChunk as true.
     */
    private boolean m_firstChunkedMessage;
    private InMemoryRecord m_recordCache;

    private TransactionLogEntryHeader m_txHdr = null;

    /**
     * Constructor
     * @throws TLException
     */
    public JMSMessageProcessor() throws TLException
    {      
        m_firstMessage = true;
        m_firstChunkedMessage = false;

        m_recordCache = new InMemoryRecord();
    }

    /**
     * Process messages.
     * @param message
     * @return
     * @throws TLException
     */
    public boolean receive(BytesMessage message) throws TLException
    {
        // "b" flags the last chunk, "d" carries the mode, and "a" below is passed as the
        // transaction id.
        boolean last = getBooleanProperty(message, "b");
        int mode = getIntProperty(message, "d");

        try
        {
            // In mode 0 a single-message record is processed from memory; chunked records go
            // through the temp file.
            if (mode == 0)
            {
                if (last)
                {              
                    if (m_chunkedMessagesProcessor != null)
                    {
                        m_chunkedMessagesProcessor.process(ServerRuntime.getInstance(), message, last, this, mode);
                    }
                    else
                    {
                        m_recordCache.setMessage(message);
                        proceed(ServerRuntime.getInstance(), m_recordCache, mode);

                        m_recordCache.reset();
                    }

                    // After every last message in mode 0 all chunk state is dropped, so the next
                    // message starts fresh.
                    reset();
                }
                else
                {
                    if (m_chunkedMessagesProcessor == null)
                    {
                        m_chunkedMessagesProcessor = new ChunkedMessagesProcessor(getLongProperty(message, "a"));
                    }

                    if (m_firstMessage)
                    {
                        m_firstMessage = false;
                        m_chunkedMessagesProcessor.initialize();
                    }

                    m_chunkedMessagesProcessor.process(ServerRuntime.getInstance(), message, last, this, mode);
                }
            }
            else
            {
                // Other modes always go through the disk file, even for single messages.
                if (m_chunkedMessagesProcessor == null)
                {
                    m_chunkedMessagesProcessor = new ChunkedMessagesProcessor(getLongProperty(message, "a"));
                }

                boolean firstChunk = false;
                if ((!last) && (!m_firstChunkedMessage))
                {
                    m_firstChunkedMessage = true;
                    firstChunk = true;
                }

                if (m_firstMessage)
                {
                    m_firstMessage = false;
                    m_chunkedMessagesProcessor.initialize();
                }

                m_chunkedMessagesProcessor.persistToDiskAndProcessMessage(ServerRuntime.getInstance(), message, last, this, mode, firstChunk);
                
                if (last)
                {
                    m_firstChunkedMessage = false;
                    
                    // Only mode 2 drops the transaction state here; other non-zero modes keep the
                    // processor and its file across records.
                    if (mode == 2)
                    {
                        reset();
                    }                    
                }
            }

            // Returns whether this message was the last chunk.
            return last;
        }
        catch (IOException ioe)
        {
            m_firstMessage = true;
            throw new TLException(ioe);
        }
        catch (TLException jbe)
        {
            m_firstMessage = true;
            throw jbe;
        }
    }

    /**
     * Proceed the modification statement for the DB.
     * @param runtime
     * @param baseRecord
     * @param mode
     * @throws TLException
     * @throws IOException
     */
    @Override
    public void proceed(QueryRuntime runtime, BaseRecord baseRecord, int mode) throws TLException, IOException
    {
        assert baseRecord != null : "Record is null.";

        // Keys already in the reception log are skipped, so a redelivered record is not applied
        // twice.
        if (!m_receptionLog.hasIdBeenProcessed(baseRecord.getKey()))
        {
            if (m_txHdr == null)
            {
                m_txHdr = new TransactionLogEntryHeader();
            }
            else
            {
                // The header object is reused across records; its state is reset instead of
                // allocating a new one.
                m_txHdr.resetState(BaseStatus.STATUS_NO_TRANSACTION.getStatusCode(), 0l, System.currentTimeMillis());
            }

            m_txHdr.setContextFromRead(baseRecord.getTransactionHeaderContent(),
                                    0, 41);

            byte[] content = baseRecord.getEntryHeaderContent();
            // The byte at index 4 of the entry header is passed as the level, so that header must
            // hold at least 5 bytes.
            performActionBasedOnLevel(runtime, content[4], content, m_txHdr, baseRecord, mode);
        }
        else
        {
            RedoLogger.getInstance().logInfo("log id " + baseRecord.getKey()+" has already been processed");
        }
    }

    public void reset()
    {
        m_chunkedMessagesProcessor = null;
        m_firstMessage = true;
        m_firstChunkedMessage = false;
    }
}
