/*
 * Stand-in for the native side (library tljs) of
 * com.drabenix.server.transaction.tlx.TLXTransactionImpl: a transaction holds what its enlisted
 * record queries write until it commits or rolls back.
 */
package nativestore.server.transaction.tlx;

import com.drabenix.server.jni.JXQueryException;

import java.io.IOException;

import nativestore.Store;
import nativestore.StoreRecordQuery;
import nativestore.StoreTransaction;

/**
 * The tljs natives of TLXTransactionImpl. The handle is a StoreTransaction's.
 */
public final class TLXTransactionImpl {
	/** What prepareTLX answers for a transaction that wrote nothing. */
	private static final long READ_ONLY = 1;

	private TLXTransactionImpl() {
	}

	public static long newInstance1(com.drabenix.server.transaction.tlx.TLXTransactionImpl self, int id, int timeout) {
		return Store.add(new StoreTransaction());
	}

	/** A record query (not extended) writes into the transaction from now on. */
	public static void enlistTLX(com.drabenix.server.transaction.tlx.TLXTransactionImpl self, long transaction,
			long query, boolean extended, long clientId) {
		if (!extended)
			Store.<StoreRecordQuery> get(query).setTransaction(Store.<StoreTransaction> get(transaction));
	}

	public static long prepareTLX(com.drabenix.server.transaction.tlx.TLXTransactionImpl self, long transaction) {
		return Store.<StoreTransaction> get(transaction).isReadOnly() ? READ_ONLY : 0;
	}

	public static void commitTLX(com.drabenix.server.transaction.tlx.TLXTransactionImpl self, long transaction)
			throws JXQueryException {
		try {
			Store.<StoreTransaction> get(transaction).commit();
		} catch (IOException e) {
			throw new JXQueryException(0, e.toString());
		}
	}

	public static void rollbackTLX(com.drabenix.server.transaction.tlx.TLXTransactionImpl self, long transaction) {
		Store.<StoreTransaction> get(transaction).rollback();
	}

	public static void releaseInstance(com.drabenix.server.transaction.tlx.TLXTransactionImpl self, long transaction) {
		Store.remove(transaction);
	}
}
