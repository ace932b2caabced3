package com.drabenix.server.replication;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.SubscriberTransactionRecoveryException;
import com.drabenix.error.server.JmsMessagePropertyGetException;
import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.messaging.common.JMSConstants;
import com.drabenix.server.messaging.log.JMSLogger;
import com.drabenix.server.messaging.transport.JMSHandler;
import com.drabenix.server.messaging.transport.ReplicationEngineManager;
import com.drabenix.server.replication.log.RecoveryLogger;
import com.drabenix.server.replication.processor.AccumulatedMessageReceiver;
import com.drabenix.server.replication.redo.RedoConstants;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.server.tree.ParsedStreamableRecord;
import com.drabenix.server.tree.PersistentRecord;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.common.ZipUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Recovers transactions left in temporary files after a subscriber failure.
 */
public class SubscriberRecoverer implements Recover {
	
	/**
	 * all of these fields are used when the subscriber is being recovered from a failure condition
	 */
	// indicates the existence of recover log files in recover directory
	private boolean m_logExists;
	/**
	 * Names of the .con files in the temp directory, sorted, so recovery runs in name order.
	 */
	private String[] m_recoverFiles;
	
	// The directory that holds the recover files
	private File m_redoLogDirectory;
	/**
	 * Fixed at construction from the current time in milliseconds, so every failed recover() on
	 * one instance writes to the same archive path.
	 */
	private String REVOVERY_FILE;
	private String RECOVERY_PATH;
	
	// default jms receive timeout, in millis
	private static final int DEFAULT_JMS_TIME_OUT = 100;
	
	// accepts only recover file names (ending in ".con")
	private final FilenameFilter FILE_FILTER = new FilenameFilter() {
		public boolean accept(File dir, String name) {
			return name.endsWith(".con");
		}
	};
	
	public SubscriberRecoverer() {
		// Recover files live in REDO_DIR/temp; recover() rebuilds the same path for each file
		// name.
		RECOVERY_PATH = new UnsyncStringBuffer(RedoConstants.REDO_DIR).append(File.separator).append("temp").toString();
		REVOVERY_FILE = new UnsyncStringBuffer(RECOVERY_PATH).append(File.separator).
						append("tempTransactionFile-").append(System.currentTimeMillis()).append(".zip").toString();
		// The directory is scanned once here; files added later are not seen by this instance.
		initializeRecoverContext();
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.server.replication.Recover#recover()
	 */
	public void recover() throws TLException, SubscriberTransactionRecoveryException{
		// Does nothing unless the server is a subscriber and the constructor found at least one
		// .con file.
		if (Server.isSubscriber()) {
			if (m_logExists) {
				Session session = null;
				FileChannel fileChannel = null;
				try {
					for (int i = 0; i < m_recoverFiles.length; i++) {
						// initialize streams
						String recoverFilePath = new UnsyncStringBuffer(RedoConstants.REDO_DIR).append(File.separator).
											append("temp").append(File.separator).append(m_recoverFiles[i]).toString();
						fileChannel = new RandomAccessFile(recoverFilePath, "rw").getChannel();
						
						// detailed information log
						RecoveryLogger.getInstance().logInfo("temp file name to recover [" + recoverFilePath + "]");
						
						// extract the content of the temp file
						PersistentRecord docRecord = new PersistentRecord();
						// The temp file starts with a record at offset 0, and its transaction
						// header gives the id that queued messages are matched against.
						docRecord.readRecord(fileChannel, 0);
						ParsedStreamableRecord parsedRecord = new ParsedStreamableRecord(fileChannel, docRecord.getStartOffset(), docRecord.getRecordDataLength(), docRecord.getKey());
						TransactionLogEntryHeader tlxHeader = new TransactionLogEntryHeader();
						// the transaction header occupies 41 bytes
						tlxHeader.setContextFromRead(parsedRecord.getTransactionHeaderContent(), 0, 41);
						long transactionId = tlxHeader.getTransactionId();

						if (session != null) {
							session.flagForTermination();
							session.release();
						}
						session = SessionFactory.createSystemSession();
						// The system session is registered for this request before any message is
						// received or processed.
						RequestStateManager.setSession(session);
						AccumulatedMessageReceiver accumulatedReceiver = new AccumulatedMessageReceiver(fileChannel, recoverFilePath);
						// receive and process message
						JMSHandler jmsHandler = ReplicationEngineManager.getInstance().getJMSHandlerFactory().
													getHandler(JMSConstants.CLIENT_TYPE_CONSUMER);
						jmsHandler.begin();
						
						// looping while check for current message header transaction id
						boolean continueRecovering = true;
						do {
							Message message = jmsHandler.receive(DEFAULT_JMS_TIME_OUT);
							// process all possible messages to be executed
							if (message != null) {
								long keyIdFromQueue = getTransactionIdFromMessage(message);
								// A message for another transaction is rolled back so it stays
								// queued, and the temp file alone is then replayed.
								if (keyIdFromQueue != transactionId) {
									// the queued message belongs to another transaction
									jmsHandler.rollback();
									RecoveryLogger.getInstance().logInfo("key id from queue: " + keyIdFromQueue + 
																		"does not match " + transactionId + 
																		". Rolling back and begin" +
																		"recovery of transaction id" + 
																		transactionId);
									// process the temp file and update the server
									TempTransactionLog tempTxLog = new TempTransactionLog(fileChannel, recoverFilePath);
									tempTxLog.process(ServerRuntime.getInstance());
									continueRecovering = false;
									
									RecoveryLogger.getInstance().logInfo("Successfully recovered from subscriber failure"); 
                                    
								} else {
									try {
										// Keeps receiving, with a blocking receive, until the
										// accumulated receiver reports the message complete; each
										// partial receipt is committed so the queue moves on.
										boolean isFinish = accumulatedReceiver.receive((BytesMessage)message);
										while (!isFinish) {
											jmsHandler.commit();
											message = jmsHandler.receive();
											isFinish = accumulatedReceiver.receive((BytesMessage)message);
										}
										// commit any work done
                                        jmsHandler.commit();
										// update looping condition
										continueRecovering = !accumulatedReceiver.hasFileBeenProcessed();
									} catch (Exception e) {
										// Rollback any work done so far and 
										// treat this as a failed message transaction
										jmsHandler.rollback();
										// The rollback above has already undone this receipt; the
										// error goes to the outer catch, which archives the files.
										RecoveryLogger.getInstance().logError("Subscriber recoverer error. " + e.getMessage());
										RecoveryLogger.getInstance().logError("Failed on receiving and processing message for replication recovery. " + e.getMessage());
										throw new SubscriberTransactionRecoveryException(e);
									}
								}
							} else {
								// No message within 100 ms means nothing for this transaction was
								// queued, so the temp file alone is replayed.
								RecoveryLogger.getInstance().logInfo("No current messages in queue. Begin processing contents of temporary recovery file."); 
								
								// process the temp file and update the server
								TempTransactionLog tempTxLog = new TempTransactionLog(fileChannel, recoverFilePath);
								tempTxLog.process(ServerRuntime.getInstance());
								continueRecovering = false;
								
								RecoveryLogger.getInstance().logInfo("Successfully recovered from subscriber failure"); 
							}
						} while (continueRecovering);
					}
				} catch (Exception e) {
					// need to create a zip file of recover log files since the recovering job failed
					archiveTempRedoFile();
					// Every .con file in the directory is zipped before rethrowing, not only the
					// file that failed.
					throw new SubscriberTransactionRecoveryException(e);
				} finally {
					if (fileChannel != null) {
						try {
							fileChannel.close();
						} catch (IOException ioe) {
							RecoveryLogger.getInstance().logError("Unable to close temporary transaction file " + ioe.getMessage());
						}
					}
					// need to release session previously created
					if (session != null) {
						// Runs on success and on failure, so the system session is always flagged
						// and released.
						session.flagForTermination();
						session.release();
					}
				}
			}
		}
	}
	
	/** 
	 * Helper method for zipping failed recovery files.
	 */
	private void archiveTempRedoFile() {
		try {
			// zip the recover files
			boolean result = ZipUtils.zip(new File(REVOVERY_FILE), m_redoLogDirectory.listFiles(FILE_FILTER));
			// The zip result is only checked when assertions are enabled. An IOException is logged
			// and not thrown, so the recovery error is the one that propagates.
			assert result: "failed on zipping files while disable redo log files";
		} catch (IOException e) {
			RecoveryLogger.getInstance().logError("Unable to archive temporary transaction files " + e.getMessage());
		}
	}
	
	/**
	 * Helper method for detecting if any transactions need to be recovered. 
	 */
	private void initializeRecoverContext() {
		RecoveryLogger.getInstance().logInfo("Subscriber Recovery Agent intializing ... ");
		m_logExists = false;
		m_redoLogDirectory = new File(RECOVERY_PATH);
		// Checked only with assertions enabled. If the path is not a directory, list returns null
		// and recover() does nothing.
		assert m_redoLogDirectory.isDirectory() : "This file should present the redo directory.";
		m_recoverFiles = m_redoLogDirectory.list(FILE_FILTER);
		if (m_recoverFiles != null && m_recoverFiles.length > 0) {
			// Sorting is lexicographic on the file names.
			Arrays.sort(m_recoverFiles);
			m_logExists = true;
		}
	}
	
	/**
	 * Helper method for retrieving the transaction Id of the underlying transaction.
	 * @param message the message to extract the transaction id from the message header.
	 * @return long transaction id of committed entries.
	 * @throws JmsMessagePropertyGetException
	 */
	private static long getTransactionIdFromMessage(Message message) throws JmsMessagePropertyGetException {
		try {
			// Reads the transaction id from the long property "a"; a JMSException is logged and
			// rethrown with the expected type and property name as arguments.
			return message.getLongProperty("a");
		} catch (JMSException jmse) {
			JMSLogger.getInstance().logError("Failed on message.getLongProperty. " + "Name = " + "a");
			JmsMessagePropertyGetException jmspge = new JmsMessagePropertyGetException(jmse);
			jmspge.setArguments(long.class.getName(), "a");
			throw jmspge;
		}
	}
}
