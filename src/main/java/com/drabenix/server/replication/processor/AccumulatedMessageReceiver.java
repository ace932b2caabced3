/*
 * Takes the JMS byte messages of a chunked replication transaction one at a time and persists each
 * chunk through a ChunkedMessagesProcessor. That processor is created on the first message, using
 * its batch id. When a message carries the commit flag and chunk number 2, the temporary
 * transaction log passed to the constructor is processed against the server runtime. A flag then
 * records this for hasFileBeenProcessed.
 */
package com.drabenix.server.replication.processor;

import com.drabenix.error.TLException;
import com.drabenix.server.messaging.processor.ChunkedMessagesProcessor;
import com.drabenix.server.replication.TempTransactionLog;
import com.drabenix.server.xquery.ServerRuntime;

import java.nio.channels.FileChannel;

import javax.jms.BytesMessage;

public class AccumulatedMessageReceiver extends MessageProperties {

    private FileChannel m_tempFile;
    private String m_tempFileNameString;
	private ChunkedMessagesProcessor m_chunkedMessagesProcessor;
	
	private boolean hasTransactionBeenProcessed;

	public AccumulatedMessageReceiver(FileChannel tempFile, String fileName) {
		super();
		m_tempFile = tempFile;
		m_tempFileNameString = fileName;
		hasTransactionBeenProcessed = false;
	}

	public boolean receive(BytesMessage messageBytes) throws TLException {
		boolean goodToCommit = getBooleanProperty(messageBytes, "b");
		int chunkNum = getIntProperty(messageBytes, "d");
	    //Retrieve batchId from the header.
		if (m_chunkedMessagesProcessor == null) {
			long batchId = getLongProperty(messageBytes, "a");
			m_chunkedMessagesProcessor = new ChunkedMessagesProcessor(batchId);
			m_chunkedMessagesProcessor.initialize();
		}
		m_chunkedMessagesProcessor.persistToDisk(messageBytes, chunkNum);

		// Processing needs both the commit flag and a chunk number of exactly 2. A committing
		// message with another chunk number still returns true but leaves the log unprocessed.
		if(goodToCommit && chunkNum == 2){
			// process the file
			TempTransactionLog processLog = new TempTransactionLog(m_tempFile, m_tempFileNameString);
			processLog.process(ServerRuntime.getInstance());
			hasTransactionBeenProcessed = true;
		}
		return goodToCommit;
	}

	/**
	 * Returns boolean to indicate if the transaction has been processed.
	 * 
	 * @return hasTransactionBeenProcessed
	 */
	public boolean hasFileBeenProcessed() {
		return hasTransactionBeenProcessed;
	}
	
}
