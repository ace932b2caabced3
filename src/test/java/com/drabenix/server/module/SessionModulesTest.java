package com.drabenix.server.module;

import static org.junit.Assert.assertEquals;

import com.drabenix.error.TLException;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.module.XQueryModules;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The user-context, sessions and transaction modules registered as the server's start registers
 * them, and called through the engine by a query that runs in no session: each function the code
 * answers without one gives that answer (no user, no groups, no transaction, an empty session id
 * asks for nothing). The other functions dereference the session and cannot run here.
 */
public class SessionModulesTest {
	private static XQueryEngine m_engine;

	@BeforeClass
	public static void register() {
		XQueryModules.register(UserContextFunctions.getInstance());
		XQueryModules.register(SessionMgmtFunctions.getInstance());
		XQueryModules.register(TransactionMgmtFunctions.getInstance());
		m_engine = new XQueryEngine();
		m_engine.initialize(new AbstractExecutionContext() {
			public Log getLog() {
				return NullLog.getInstance();
			}
		}, new FunctionRegistry());
	}

	private static String run(String query) throws TLException {
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		m_engine.xquery(new OutputSequenceSerializer(null, text), query);
		return text.toString();
	}

	@Test
	public void userContextHasNoUserWithoutASession() throws TLException {
		assertEquals("0 0 0", run("import module namespace user = 'xdms:modules:user-context'; "
			+ "string-join((string(count(user:current-user())), string(count(user:current-groups())), "
			+ "string(count(user:has-permission((), 'tig:///db')))), ' ')"));
	}

	@Test
	public void sessionsGetOfAnEmptyIdIsEmpty() throws TLException {
		assertEquals("0", run("import module namespace sessions = 'xdms:modules:sessions'; count(sessions:get(()))"));
	}

	@Test
	public void transactionStateIsNoneWithoutASession() throws TLException {
		assertEquals("false false false 0", run("import module namespace transaction = 'xdms:modules:transaction'; "
			+ "string-join((string(transaction:is-in-transaction()), string(transaction:is-auto-commit()), "
			+ "string(transaction:is-auto-rollback()), string(string-length(transaction:get-xid()))), ' ')"));
	}
}
