package com.drabenix.server.collections;

import com.drabenix.error.TLException;
import com.drabenix.server.Server;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.CreateIndexAction;
import com.drabenix.server.action.SystemAction;
import com.drabenix.server.action.TransactionAction;
import com.drabenix.server.index.Index;
import com.drabenix.server.names.Id;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.xquery.QueryRuntime;

import java.util.LinkedList;

import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

/**
 * When a index has been created, its creation is part of the same transaction. However, storing of the
 * index information is delayed till the outcome of the transaction is certain. Index creations are
 * queued and executed one at a time once the transaction has committed; otherwise they are discarded.
 */
public class IndexCreationManager implements Synchronization
{
	/**
	 * Filled by addIndex and drained only once the transaction has committed.
	 */
	private LinkedList<Action> m_queue;
	private boolean m_isRegistered;
	private Id m_collectionId;

	public IndexCreationManager(Id collectionId)
	{
		m_collectionId = collectionId;
		m_queue = new LinkedList<Action>();
		m_isRegistered = false;
	}

	/**
	 * Queues only. The caller must also call register, or the queue is never drained.
	 */
	public void addIndex(QueryRuntime queryRuntime, int indexType, Index index)
	{
		m_queue.addLast(new SystemAction(new TransactionAction(
				new CreateIndexAction(queryRuntime, indexType, index, m_collectionId))));
	}

	public void afterCompletion(int status)
	{
		// On commit, actions run one at a time in the order added; any other outcome discards
		// them.
		if (status == Status.STATUS_COMMITTED)
			while (!m_queue.isEmpty())
				Server.getInstance().getProcessor().execute(m_queue.removeFirst());
		// Clearing the flag means the next transaction must register again.
		m_isRegistered = false;
		m_queue.clear();
	}

	public void beforeCompletion()
	{
	}

	public boolean isRegisteredWithTransaction()
	{
		return m_isRegistered;
	}

	/**
	 * The flag is set only if registration succeeds; both failure types are wrapped in
	 * TLException.
	 */
	public void register(Session session) throws TLException
	{
		try
		{
			((TLTransactionManager) Server.getInstance().getTransactionManager())
					.getTransaction(session).registerSynchronization(this);
			m_isRegistered = true;
		}
		catch (SystemException e)
		{
			throw new TLException(e);
		}
		catch (RollbackException e)
		{
			throw new TLException(e);
		}
	}
}
