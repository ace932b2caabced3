package com.drabenix.server.module;

import com.drabenix.server.Server;
import com.drabenix.server.common.RequestStateManager;
import com.drabenix.server.session.Session;
import com.drabenix.server.transaction.TLTransactionManager;
import com.drabenix.server.xquery.extension.XQueryTransaction;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.codegen.ClassInfo;
import com.drabenix.xquery.codegen.MethodInfo;
import com.drabenix.xquery.module.BuiltInModule;

import javax.transaction.xa.Xid;

/**
 * Implements functions in the "xdms:modules:transaction" module.
 */
public final class TransactionMgmtFunctions extends BuiltInModule {
	//-------------------------------------------------------------------------

	private final static CharArrayReference MODULE_URI = new CharString("xdms:modules:transaction");
	/**
	 * MODULE_URI must stay declared above this line, because static fields initialise in textual
	 * order and the constructor reads it.
	 */
	private final static TransactionMgmtFunctions INSTANCE = new TransactionMgmtFunctions();

	public final static ClassInfo CLASS = new ClassInfo(TransactionMgmtFunctions.class);
	/**
	 * Describes xqueryTransaction(Object) returning XQueryTransaction. The name and types here
	 * must match that method if it changes. CLASS must be declared first.
	 */
	public final static MethodInfo XQUERY_TRANSACTION = new MethodInfo(CLASS, "xqueryTransaction", Object.class, XQueryTransaction.class);

	//=========================================================================

	/**
	 * The private default constructor.
	 */
	private TransactionMgmtFunctions () {
		super(MODULE_URI, TransactionMgmtFunctions.class.getResourceAsStream("xdms_modules_internal_transaction.xml"));
	}

	//-------------------------------------------------------------------------

	public Object begin(QueryRuntime queryRuntime, String prefix, QName functionName) {
		// A new transaction object is created for each begin(), keyed by the prefix. end() and
		// xqueryTransaction() receive it back as their state.
		return new XQueryTransaction(prefix);
	}

	//-------------------------------------------------------------------------

	public void end (Object state) {
		XQueryTransaction trx = (XQueryTransaction)state;
		// The state must be the XQueryTransaction created by begin(), or the cast throws
		// ClassCastException.
		trx.end();
	}

	//-------------------------------------------------------------------------

	/**
	 * @return	The one and only instance of this class.
	 */
	public static TransactionMgmtFunctions getInstance () {
		return INSTANCE;
	}

	//-------------------------------------------------------------------------

	/**
	 * Returns true if a transaction has been started.
	 *
	 * @return  A boolean.
	 */
	public static XSBoolean isInTransaction () {
		return XSBoolean.getBoolean(((TLTransactionManager)Server.getInstance().getTransactionManager()).hasTransaction());
	}

	//-------------------------------------------------------------------------

	/**
	 * Returns true if a transaction has been started and the session has
	 * auto-commit enabled.
	 *
	 * @return  A boolean.
	 */
	public static XSBoolean isAutoCommit () {
		Session session = RequestStateManager.getInstance().getUserSession();
		// The session flag is consulted only while a transaction exists. Without one the result is
		// false whatever the session setting.
		return XSBoolean.getBoolean(((TLTransactionManager)Server.getInstance().getTransactionManager()).hasTransaction() && session.isAutoCommit());
	}

	//-------------------------------------------------------------------------

	/**
	 * Returns true if a transaction has been started and the session has
	 * auto-rollback enabled.
	 *
	 * @return  A boolean.
	 */
	public static XSBoolean isAutoRollback () {
		Session session = RequestStateManager.getInstance().getUserSession();
		return XSBoolean.getBoolean(((TLTransactionManager)Server.getInstance().getTransactionManager()).hasTransaction() && session.isAutoRollback());
	}

	//-------------------------------------------------------------------------

	/**
	 * Obtain the transaction id associated with the current transaction.
	 *
	 * @return  A string.
	 */

	public static XSString getXId (XSString result) {
		Xid id = ((TLTransactionManager)Server.getInstance().getTransactionManager()).getTransactionId();
		// With no current transaction the result is the empty string value.
		if (id == null)
			result.makeEmpty();
		else
			result.attach(id.toString());
		return result;
	}

	//-------------------------------------------------------------------------

	public static XQueryTransaction xqueryTransaction (Object state) {
		return (XQueryTransaction)state;
	}
}
