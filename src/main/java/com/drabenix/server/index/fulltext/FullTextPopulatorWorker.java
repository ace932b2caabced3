package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.datasources.DataSourceFileParameters;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.InternalTransactionHandler;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.ntask.Worker;
import com.drabenix.util.scheduler.Semaphore;
import com.drabenix.xml.io.NodeOutputSequence;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.OutputSequenceBridge;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.URI;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputSequenceProperties;

/**
 * This class provides the worker methods for indexing a collection.
 * This worker creates an entry in the DB engine to hold the full text index information for each
 * document in the TLSCollection. Then it copies in the contents of the document in the TLSCollection.
 */
public class FullTextPopulatorWorker implements Worker
{
	/**
	 * Documents indexed per transaction when no batch size is given: one, as the shared input
	 * sequence cannot go back, so a failed document rolls back only itself (and the stem index
	 * takes one document a transaction).
	 */
	public static final int	DEFAULT_SIZE_OF_GROUPS	= 1;

	private final Session		m_currentSession;
	
	private Collection			m_fullTextCollection;
	private int					m_maxDocumentsToPopulate;
	private InternalEntryId		m_internalEntryId;
	private boolean				m_allDocumentsIndexed;
	
	private InputSequence		m_collectionInputSequence;
	private final QueryRuntime  m_queryRuntime;
	private final Semaphore		m_semaphore;
	private boolean				m_semaphoreAcquired;
	
	public FullTextPopulatorWorker(final QueryRuntime queryRuntime, InputSequence	collectionInputSequence, Collection fullTextCollection, InternalEntryId	entryId, Semaphore	semaphore)
	{
		this(queryRuntime, collectionInputSequence, fullTextCollection, entryId, DEFAULT_SIZE_OF_GROUPS, semaphore);
	}

	/** 
	 * Constructor.
	 * @param queryRuntime the runtime used for storage access and logging.
	 * @param collectionInputSequence the input sequence over the documents of the TLSCollection.
	 * @param fullTextCollection the TLSCollection used to hold the full text index information.  
	 * @param entryId the internal entry id of the indexed collection.
	 * @param maxDocumentsToPopulate the max number of documents to index at a single transaction.
	 * @param semaphore the semaphore acquired here and released once this worker has finished its batch.
	 */
	public FullTextPopulatorWorker(final QueryRuntime queryRuntime, InputSequence	collectionInputSequence, Collection fullTextCollection, InternalEntryId	entryId, int maxDocumentsToPopulate, Semaphore	semaphore)
	{
		m_queryRuntime = queryRuntime;
		m_collectionInputSequence = collectionInputSequence;
		m_fullTextCollection = fullTextCollection;
		m_internalEntryId = entryId;
		m_maxDocumentsToPopulate = maxDocumentsToPopulate;
		// Captures the session of the constructing thread; execute reinstalls it on the processor
		// thread.
		m_currentSession = RequestStateManager.getUserSession();
		m_allDocumentsIndexed = false;
		m_semaphore = semaphore;

		// Acquired here so a caller waiting on the semaphore blocks until execute releases it.
		if (m_semaphore != null)
		{
			try
			{
				m_semaphore.acquire();
				m_semaphoreAcquired = true;
			}
			catch (InterruptedException ignored)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public void setIsAddingIndexPattern(boolean isAdding)
	{
		return;
	}

	/**
	 * Indexes one batch of at most m_maxDocumentsToPopulate documents inside one internal
	 * transaction.
	 */
	public synchronized void execute()
	{
		try
		{
			RequestStateManager.setSession(m_currentSession);
			//Just uses the default tran properties.
			InternalTransactionHandler transactionHandler = InternalTransactionHandler.getInstance();
			transactionHandler.begin();
			int documentCount = 0;
			XSString tempString = new XSString();

			while (documentCount < m_maxDocumentsToPopulate)
			{
				// The input sequence is shared by successive workers, so each batch continues
				// where the previous one stopped.
				if (!m_collectionInputSequence.next())
				{
					break;
				}
				m_collectionInputSequence.getProperty(tempString, InputSequenceProperties.DOCUMENT_UNIQUE_ID);
				String documentId = URI.getDocumentId(tempString).toString();
				DocumentId currentDocument = new DocumentId(m_internalEntryId.getCollectionId(), documentId);
				DataSourceFile fullTextCorrelativeEntry = m_fullTextCollection.openFile(m_queryRuntime, currentDocument);
				DataSourceFileParameters parameters = new DataSourceFileParameters();
				parameters.assign(0, false, false, true, true);
				// An empty entry is created first so the update below has a document to write
				// into; it is reopened to get a handle on the new entry.
				if (!m_fullTextCollection.documentExists(m_queryRuntime, currentDocument))
				{
					// create an entry in the TLSCollection holding the full-text index
					NodeOutputSequence storagePoint = fullTextCorrelativeEntry.getOutputSourceForInsert(parameters);
					OutputSequence output = new OutputSequenceBridge(storagePoint);
					output.storeDocument(CharArrayReference.NULL_REFERENCE);
					output.setComplete();
					fullTextCorrelativeEntry.close(m_queryRuntime);
					fullTextCorrelativeEntry = m_fullTextCollection.openFile(m_queryRuntime, currentDocument);
				}
				// store index information into the storage (aka the document)
				parameters.reset();
				parameters.assign(0, false, false, true);
				NodeOutputSequence storagePoint = fullTextCorrelativeEntry.getOutputSourceForUpdate(parameters);
				OutputSequence output = new OutputSequenceBridge(storagePoint);
				try
				{
					m_collectionInputSequence.storeAll(output, 0);
				}
				finally
				{
					// Completed even when storing fails, before the exception propagates.
					try
					{
						output.setComplete();
					}
					finally
					{
						fullTextCorrelativeEntry.close(m_queryRuntime);
					}
				}
				documentCount++;
			}

			// A short batch means the sequence ran out. After a full batch that took the last
			// document the flag stays false; the next worker then reads none, counts 0 and sets it.
			if (documentCount < m_maxDocumentsToPopulate)
			{
				m_allDocumentsIndexed = true;
			}

			transactionHandler.commit();
		}
		catch (TLException exception)
		{
			// The flag stays false unless logging also fails, so the populator starts another
			// batch from the sequence's current position.
			handleException(exception);
			rollbackInternalTransaction();
		}
		catch (Throwable throwable)
		{
			handleException(new TLException(throwable));
			rollbackInternalTransaction();
		}
		finally
		{
			// The pool thread is left without the caller's session, so later work run on it (an
			// insert trigger) is not done in the caller's session and its transaction.
			RequestStateManager.setSession(null);
			// Released in finally so the waiting populator is never left blocked by a failed
			// batch.
			notifyAll();
			if (m_semaphoreAcquired)
			{
				m_semaphore.release();
			}
		}
	}

	public boolean areAllDocumentsIndexed()
	{
		return m_allDocumentsIndexed;
	}

	public String getId()
	{
		return null;
	}

	private void rollbackInternalTransaction()
	{
		try
		{
			InternalTransactionHandler.getInstance().rollback();
		}
		catch (Throwable throwable)
		{
			handleException(new TLException(throwable));
		}
	}

	
	private void handleException(TLException exception)
	{
		try
		{
			// Logged at level 2.
			m_queryRuntime.log(2,exception);
		}
		catch (TLException logException)
		{
			//Making sure that we stop processing after a failure to log
			m_allDocumentsIndexed = true;
			TraceLogMessage.error(logException);
		}
	}
}
