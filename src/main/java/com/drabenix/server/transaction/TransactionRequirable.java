package com.drabenix.server.transaction;

import com.drabenix.error.TLException;

/**
 * If a transaction is required on a shared object instantiation this can be checked and
 * transaction propagation can either create a new transaction or throw an exception.
 */
public interface TransactionRequirable {
	/**
	 * Throws a TLException if the request is not bounded in a required transaction.
	 *
	 */
	void assertRequestBoundedInTransactionRequired() throws TLException ;
}
