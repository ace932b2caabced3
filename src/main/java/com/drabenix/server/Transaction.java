package com.drabenix.server;

import com.drabenix.server.workunit.WorkUnit;

/**
 * A simple interface for Server transactions. All methods get the
 * WorkUnit that triggered the transaction.
 */
public interface Transaction
{
	/**
	 * Called at the beginning of a transaction.
	 * @param workUnit the workUnit that is the root of this transaction.
	 */
	void begin(WorkUnit workUnit);

	/**
	 * Called to commit the transaction associated with the given WorkUnit.
	 * @param workUnit the workUnit that is the root of this transaction.
	 */
	void commit(WorkUnit workUnit);

	/**
	 * Roll back the transaction associated with the given WorkUnit.
	 * @param workUnit the workUnit that is the root of this transaction.
	 */
	void rollback(WorkUnit workUnit);

	/**
	 * @param workUnit the workUnit that is the root of this transaction.
	 */
	void xa(WorkUnit workUnit);

	/**
	 * @param workUnit the workUnit that is the root of this transaction.
	 */
	void transactionParams(WorkUnit workUnit);
}
