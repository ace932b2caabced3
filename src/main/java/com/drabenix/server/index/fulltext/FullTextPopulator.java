/*
 * Builds and fills a newly enabled full-text index once the enabling transaction commits.
 * Registered as a transaction Synchronization, it schedules itself on the server processor after a
 * commit. Execute then runs under a new system session, creates the index correlative in the
 * storage engine and feeds the collection's documents to a series of FullTextPopulatorWorker
 * tasks. Each worker takes the shared one-permit semaphore in its constructor and frees it when
 * its batch ends. As a result, one batch runs at a time, and the loop waits for each batch before
 * checking whether the input is used up.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.TLSQueriable;
import com.drabenix.server.collections.Collection;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.server.database.storage.xds.TLXAccount;
import com.drabenix.server.database.storage.xds.TLXResourceManager;
import com.drabenix.server.dsa.tlx.jni.TLXCollectionOperations;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.Id;
import com.drabenix.server.session.Session;
import com.drabenix.server.session.SessionFactory;
import com.drabenix.util.ntask.Processor;
import com.drabenix.util.ntask.Worker;
import com.drabenix.util.scheduler.Semaphore;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.InputSequence;
import com.drabenix.xquery.io.InputUtility;
import com.drabenix.xquery.io.LoadOptions;

import javax.transaction.Status;
import javax.transaction.Synchronization;

/** 
 * This class is used to create a correlative in the underlying DBEngine and populate the newly enabled full text index.
 */
public class FullTextPopulator implements Synchronization, Worker
{
	private final QueryRuntime	m_queryRuntime;
	private final Id			m_collectionId;

	public FullTextPopulator(final QueryRuntime queryRuntime, Id collectionId)
	{
		m_queryRuntime = queryRuntime;
		m_collectionId = collectionId;
	}

	public void beforeCompletion()
	{
		// nothing to do
	}

	public void afterCompletion(int status)
	{
		// A rolled-back or unknown outcome leaves the index unpopulated.
		if (Status.STATUS_COMMITTED == status)
		{
			populate();
		}
	}

	public void execute()
	{
		Processor processor = Server.getInstance().getProcessor();
		boolean doneIterating = false;
		InputSequence is = null;
		Session currentSession = null;
		try
		{
			currentSession = SessionFactory.createSystemSession();
			// Binds the system session to this thread for the lookups and storage calls below.
			RequestStateManager.setSession(currentSession);
			Collection fullTextCollection = null;
			try
			{
				fullTextCollection = CollectionInstanceFactory
						.getCollection(m_collectionId);
				InternalEntryId entryId = new InternalEntryId(m_collectionId);
				createFullTextCorrelative(entryId);
				TLSQueriable queriable = new TLSQueriable(m_queryRuntime,
						entryId);
				is = ((Queriable) queriable).loadCollection(
						m_queryRuntime, LoadOptions.DEFAULT);
				InputUtility.setupForRead(is, true);
				Semaphore semaphore = new Semaphore(1);
				while (!doneIterating)
				{
					FullTextPopulatorWorker worker = new FullTextPopulatorWorker(
							m_queryRuntime, is, fullTextCollection, entryId,
							semaphore);
					processor.execute(worker);
					try
					{
						// Blocks until the worker releases the permit it took in its constructor.
						// Releasing the permit right away leaves it free for the next worker's
						// constructor to take.
						semaphore.acquire();
						semaphore.release();
						doneIterating = worker.areAllDocumentsIndexed();
					}
					catch (InterruptedException ignored)
					{
						// Restores the interrupt flag and stops population, and the finally blocks
						// still end the input and the session.
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
			finally
			{
				try
				{
					if (is != null)
					{
						is.end();
					}
				}
				finally
				{
					// Runs even when ending the input fails, so the system session is always
					// terminated and released.
					currentSession.flagForTermination();
					currentSession.release();
				}
			}
		}
		catch (TLException e)
		{
			// Only TLException is caught and logged here, and other exceptions leave execute.
			TraceLogMessage.error(e);
		}
	}

	public String getId()
	{
		return null;
	}

	private void populate()
	{
		Server.getInstance().getProcessor().execute(this);
	}

	private static void createFullTextCorrelative(InternalEntryId entryId) 
	throws TLException
	{
		TLXAccount account = null;
		try
		{
			account = TLXResourceManager.getInstance().acquireTLXAccount(entryId);
			TLXCollectionOperations collectionOperations = new TLXCollectionOperations();
			collectionOperations.createFullTextIndex(account, entryId.getCollectionId().getId());
		}
		finally
		{
			// Release happens only after a successful acquire, so a failed acquire releases
			// nothing.
			if (account != null)
			{
				TLXResourceManager.getInstance().releaseTLXAccount(account);
			}
		}
	}
}
