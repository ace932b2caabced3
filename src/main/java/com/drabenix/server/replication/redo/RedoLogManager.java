package com.drabenix.server.replication.redo;

import com.drabenix.error.TLException;
import com.drabenix.error.jmsadapter.ReplicationRequiresTransactionException;
import com.drabenix.error.server.ServerPublisherModeRequiredException;
import com.drabenix.server.Server;
import com.drabenix.server.replication.AbstractReplicationResourceProvider;
import com.drabenix.server.replication.redo.header.TransactionLogEntryHeader;
import com.drabenix.server.replication.redo.io.RedoLog;
import com.drabenix.server.replication.redo.io.TransactionalRedoLogEntry;
import com.drabenix.server.replication.redo.recovery.RedoRecoverer;
import com.drabenix.server.transaction.TLTransaction;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.tree.ParsedStreamableRecord;
import com.drabenix.server.tree.PersistentRecord;
import com.drabenix.xquery.QueryRuntime;

import java.net.URI;

import javax.transaction.SystemException;
import javax.transaction.Transaction;

/**
 * Manager object maintaining access to a RedoLog object.
 */
public final class RedoLogManager
{
	/**
	 * The single instance is created eagerly when the class loads. Its redo log stays null until
	 * start() runs on a publisher or process() is called.
	 */
	private static final RedoLogManager INSTANCE = new RedoLogManager();

	/**
	 * Null until start() runs on a publisher or process() is called. getRedoLog, setMessageId and
	 * processResourceProvider all use it without a null check.
	 */
	private RedoLog m_redoLog;

	/**
	 * Creates, recovers and loads the redo log when the server is a publisher.
	 *
	 * @exception TLException
	 */
	public synchronized void start() throws TLException
	{
		// On a non-publisher start() does nothing, so m_redoLog stays null.
		if (Server.isPublisher())
		{
			this.m_redoLog = new RedoLog();
			// Recovery runs on the newly created log before load(false) is called on it.
			this.recovery();
			this.m_redoLog.load(false);
		}
	}

	/**
	 * Processes the redo log found at the given address.
	 *
	 * @param runtime QueryRuntime
	 * @param uri address of the redo log to process.
	 *
	 * @exception TLException
	 */
	public synchronized void process(QueryRuntime runtime,
                                     URI uri
                                     ) throws TLException
	{
		// Replaces any current log with the one at uri, whatever the publisher mode. The previous
		// reference is dropped.
		this.m_redoLog = new RedoLog(uri);
		m_redoLog.process(runtime);
	}

	/**
	 * Singleton accessor.
	 *
	 * @return RedoLogManager the Singleton.
	 */
	public static RedoLogManager getInstance()
	{
		return RedoLogManager.INSTANCE;
	}

	/**
	 * Retrieves the owned RedoLog.
	 *
	 * @return RedoLog the owned RedoLog.
	 */
	public RedoLog getRedoLog()
	{
		return this.m_redoLog;
	}

	/**
	 * Retrieves the transactional entry object.
	 *
	 * @return TransactionalRedoLogEntry the current transaction object.
	 * @throws TLException when not in publisher mode, without an active transaction
	 *                     or when the transaction can't be retrieved.
	 */
	public static TransactionalRedoLogEntry getTransactionalRedoLogEntry() throws TLException
	{
		if (Server.isPublisher())
		{
			try
			{
				Transaction transaction = Server.getInstance().getTransactionManager().getTransaction();
				// equals() and the identity assert below both treat NO_TRANSACTION as the marker
				// for "no active transaction".
				if (TLTransactionManager.NO_TRANSACTION.equals(transaction))
				{
					throw new ReplicationRequiresTransactionException();
				}

				assert TLTransactionManager.NO_TRANSACTION != transaction : "Invalid transaction.";

				// The cast assumes the manager only hands out TLTransaction instances once
				// NO_TRANSACTION is excluded.
				return ((TLTransaction)transaction).getTransactionRedoLogEntry();
			}
			catch (SystemException e)
			{
				throw new TLException(e);
			}
		}

		// Reached only on non-publishers, so this method never returns null.
		throw new ServerPublisherModeRequiredException();
	}

	/**
	 * During recovery and resource start, we want to re-assign our transaction ids to the
	 *    ones loaded.
	 *
	 * @param message record read from the redo log.
	 *
	 * @exception TLException
	 */
	public void onLoadSynchronizeTransactionIds(PersistentRecord message) throws TLException
	{
		if (Server.isPublisher())
		{
			// Uses getRedoLog(), so start() or process() must already have set the log.
			ParsedStreamableRecord psr = new ParsedStreamableRecord(getRedoLog().getChannel(),
				message.getStartOffset(), message.getRecordDataLength(), message.getKey());
			TransactionLogEntryHeader transactionHeader = new TransactionLogEntryHeader();
			// Only the first 41 bytes of the transaction header content are parsed.
			// setContextFromRead asserts that the buffer is at least that long.
			transactionHeader.setContextFromRead(psr.getTransactionHeaderContent(), 0,
				41);

			RedoLogManager.onLoadSynchronizeTransactionIds
				(transactionHeader.getTransactionId(), transactionHeader.getLastCommittedTransactionId());
		}
	}

	/**
	 * During recovery and resource start, we want to re-assign our transaction ids to the ones loaded.
	 *
	 * @param nextTransactionId long the largest transactionId found in the log.
	 * @param lastCommitedTransactionId long the largest committedTransactionId found in the log.
	 */
	public static void onLoadSynchronizeTransactionIds(long nextTransactionId,
													   long lastCommitedTransactionId)
	{
		if (Server.isPublisher())
		{
			final TLTransactionManager tm = RedoLogManager.getTransactionManager();
			// Locking the manager keeps the two ids updated as a pair with respect to other code
			// that synchronizes on it.
			synchronized (tm)
			{
				tm.setNextTransactionId(nextTransactionId);
				tm.setLastCommittedTransactionId(lastCommitedTransactionId);
			}
		}
	}

	/**
	 * Setter for the next messageId.
	 *
	 * @param messageId long to initialze with.
	 */
	public void setMessageId(long messageId)
	{
		// Requires start() or process() first, otherwise m_redoLog is null.
		this.m_redoLog.setNextKey(messageId);
	}

	/**
	 * Recovery routine streams playback messages to a given resource.
	 *
	 * @param runtime QueryRuntime
	 * @param provider AbstractReplicationResourceProvider
	 *
	 * @exception TLException
	 */
	public synchronized void processResourceProvider(QueryRuntime runtime,
                                                     AbstractReplicationResourceProvider provider
                                                     ) throws TLException
	{
		this.m_redoLog.stream(runtime, provider);
	}

	/**
	 * Retrieves the server direct transaction manager.
	 *
	 * @return TLTransactionManager the transaction manager.
	 */
	static TLTransactionManager getTransactionManager()
	{
		// The cast assumes the server's transaction manager is a TLTransactionManager.
		return (TLTransactionManager)Server.getInstance().getTransactionManager();
	}

	/**
	 * Whenever the server is opened, perform base recovery work.
	 *
	 * @exception TLException
	 */
	private void recovery() throws TLException
	{
		// start() already holds this manager's lock. This additionally locks the log itself for
		// the whole recovery.
		synchronized (this.m_redoLog)
		{
			final RedoRecoverer recoverer = new RedoRecoverer(m_redoLog);
			recoverer.recover();
		}
	}
}
