package com.drabenix.server.workunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.server.workunit.documents.ExceptionResponse;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Prepared queries and transactions as a client runs them, in sessions of the administrator behind
 * the licence check: a prepared statement is run again by the id the server gives it, with other
 * variables; a session that turned auto-commit off begins, commits and rolls back its own
 * transaction; and a session whose auto-commit transaction the server had to roll back stays
 * usable.
 */
public class TransactionRequestTest {

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.behindLicenceCheck();
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	private static Parameters parameters(String session, String statement) {
		Parameters parameters = new Parameters();
		parameters.setSessionId(session);
		parameters.setStatement(statement);
		return parameters;
	}

	@Test
	public void preparedStatementRunsAgainByItsId() throws Exception {
		String session = TestServer.logon("admin", "admin");
		Parameters first = parameters(session, "declare variable $x external; concat('got ', $x)");
		first.setVariables(Collections.singletonMap("x", new Variable("xs:string", "one")));
		assertEquals("got one", TestServer.query(first, 24));
		Parameters again = parameters(session, "");
		again.setStatementID(first.getStatementID());
		again.setVariables(Collections.singletonMap("x", new Variable("xs:string", "two")));
		assertEquals("got two", TestServer.query(again, 24));
		assertEquals(first.getStatementID(), again.getStatementID());
	}

	@Test
	public void sessionWithoutAutoCommitBeginsCommitsAndRollsBack() throws Exception {
		String session = TestServer.logon("admin", "admin");
		Parameters settings = parameters(session, null);
		settings.setAutoCommit(false);
		assertEquals(25, TestServer.request(25, settings));
		assertEquals(10, TestServer.request(10, parameters(session, null)));
		assertEquals("true false", TestServer.query(session,
			"import module namespace t = 'xdms:modules:transaction'; t:is-in-transaction(), t:is-auto-commit()"));
		assertEquals(11, TestServer.request(11, parameters(session, null)));
		assertEquals("none left", ExceptionResponse.EXCEPTION, TestServer.request(12, parameters(session, null)));
		assertEquals("2", TestServer.query(session, "1 + 1"));
		assertEquals(12, TestServer.request(12, parameters(session, null)));
	}

	/** A transaction an administrative function failed in can only roll back: its commit says so. */
	@Test
	public void commitOfATransactionMarkedForRollbackReportsTheRollback() throws Exception {
		String session = TestServer.logon("admin", "admin");
		Parameters settings = parameters(session, null);
		settings.setAutoCommit(false);
		assertEquals(25, TestServer.request(25, settings));
		assertEquals(10, TestServer.request(10, parameters(session, null)));
		TestServer.query(session, "tig:create-collection('root', 'c', 'nodb', '', ())");
		assertEquals(ExceptionResponse.EXCEPTION, TestServer.request(11, parameters(session, null)));
	}

	/** An SPI query in an auto-commit session leaves its transaction open; the server rolls it back. */
	@Test
	public void sessionStaysUsableAfterTheServerRollsBackItsAutoCommitTransaction() throws Exception {
		String session = TestServer.logon("admin", "admin");
		Parameters spi = parameters(session, "1");
		spi.setCCI(false);
		assertTrue(TestServer.query(spi, 13).contains("configuration is invalid"));
		assertEquals("2", TestServer.query(session, "1 + 1"));
	}
}
