/*
 * Drives one started server through stored-document, URL-stream, trigger, stored-procedure and
 * Java-function jobs, and checks each result with a later query or stream read. The class setup
 * runs once. It starts the server, logs on as administrator and creates database db with
 * collections coll and log. Every test therefore shares that server, the administrator session and
 * any documents that earlier tests stored. Queries go through query with the stored session id.
 * URL streams instead need a session bound to the calling thread first.
 */
package com.drabenix.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.error.TLException;
import com.drabenix.server.action.Action;
import com.drabenix.server.action.TransactionAction;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs on stored documents, URL streams, triggers, stored procedures and Java-defined functions,
 * tried as a client does: queries as work units in a session of the administrator (behind the
 * licence check), and URL streams in a user session bound to the thread, as a request binds it.
 */
public class StoredJobsTest {
	/**
	 * Holds the administrator session id from the logon in start. query reads it, and so do the
	 * tests that pass it to TestServer directly.
	 */
	private static String m_admin;

	@BeforeClass
	public static void start() throws Exception {
		TestServer.start();
		TestServer.behindLicenceCheck();
		m_admin = TestServer.logon("admin", "admin");
		query("tig:create-database('db', ''), tig:create-collection('root', 'coll', 'db', '', ()),"
			+ " tig:create-collection('root', 'log', 'db', '', ())");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestServer.stop();
	}

	/**
	 * Returns the serialized result as text. Several tests expect failures here as message text in
	 * that result, such as "does not exist" or "XPST0017", rather than as thrown exceptions.
	 */
	private static String query(String statement) throws Exception {
		return TestServer.query(m_admin, statement);
	}

	private static void write(String url, String operation, String text) throws Exception {
		// new URL throws MalformedURLException unless a handler is registered for the scheme, such
		// as tig: or tlx:.
		URLConnection connection = new URL(url).openConnection();
		connection.setRequestProperty("Operation", operation);
		// The Operation property chooses the job, Insert or Update in these tests. Closing the
		// stream through try-with-resources ends the write.
		try (OutputStream out = connection.getOutputStream()) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The whole resource is read and decoded as UTF-8, so an empty resource gives an empty
			// string.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void deletingDocumentNodesDeletesStoredDocuments() throws Exception {
		query("put(<a/>, 'tig:///db/coll/d1'), put(<b/>, 'tig:///db/coll/d2'), put(<c/>, 'tig:///db/log/d3')");
		// Of the two documents in coll, only d2 is deleted, so the collection is expected to
		// serialize as just <a/>.
		query("delete node doc('tig:///db/coll/d2')");
		assertEquals("<a/>", query("collection('tig:///db/coll')"));
		// The node sequence of the whole collection is deleted, so every document in log goes and
		// the count is 0, not just one fewer.
		query("delete node collection('tig:///db/log')");
		assertEquals("0", query("count(collection('tig:///db/log'))"));
	}

	@Test
	public void tigURLsWriteByName() throws Exception {
		// The URL handlers take the session from the thread, not from a session id, so it is bound
		// before any stream is opened.
		TestServer.bindAdminSession();
		write("tig:///db/coll/url", "Insert", "<u>one</u>");
		// The same name is written twice. Insert creates the document and Update replaces it, so
		// the read must give only the second text.
		write("tig:///db/coll/url", "Update", "<u>two</u>");
		assertEquals("<u>two</u>", read("tig:///db/coll/url"));
	}

	@Test
	public void legacyInternalFormWritesAndReads() throws Exception {
		query("put(<x>legacy</x>, 'tig:///{tiginternal}/admin/server/legacy')");
		assertEquals("<x>legacy</x>", query("doc('tig:///{tiginternal}/admin/server/legacy')"));
	}

	@Test
	public void xqueryURLReadsServerDocument() throws Exception {
		TestServer.bindAdminSession();
		// contains is used because the server document holds more than this one element.
		assertTrue(read("xquery:///default").contains("<product-name>Rocket MVS</product-name>"));
	}

	@Test
	public void wordListStreamWritesAndReads() throws Exception {
		TestServer.bindAdminSession();
		write("tlx:wordlist/words", "Insert", "<words>alpha</words>");
		write("tlx:wordlist/words", "Update", "<words>beta</words>");
		// endsWith rather than equals, since the stream's text may start with more than the
		// written element.
		assertTrue(read("tlx:wordlist/words").endsWith("<words>beta</words>"));
	}

	/** The trigger runs on the server's processor once the insert is done: waited for, bounded. */
	private static boolean seen(long millis) throws Exception {
		// Polls every 100 ms until millis run out, checking before each sleep. A marker that is
		// already stored returns true at once, and a 10000 ms bound allows about 100 checks.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100))
			if (query("doc-available('tig:///db/log/seen')").equals("true"))
				return true;
		return false;
	}

	@Test
	public void insertTriggerWritesUntilDropped() throws Exception {
		// Inside the Java literal, each doubled quote becomes one quote in the trigger query. The
		// trigger therefore stores <seen> with the root element name of the inserted document.
		query("tig:create-collection('root', 'watched', 'db', '', ()), tig:create-trigger('tig:///db/watched',"
			+ " 'insert-document', 'put(<seen>{name(/*)}</seen>, ''tig:///db/log/seen'')')");
		query("put(<first/>, 'tig:///db/watched/one')");
		assertTrue("trigger ran", seen(10000));
		assertEquals("<seen>first</seen>", query("doc('tig:///db/log/seen')"));
		// The marker delete and the trigger drop happen in one query. The later insert can then
		// only recreate seen if the trigger still fires.
		query("delete node doc('tig:///db/log/seen'), tig:drop-trigger('tig:///db/watched', 'insert-document')");
		query("put(<second/>, 'tig:///db/watched/two')");
		// This passes only if seen stays absent for the whole second.
		assertTrue("no trigger ran", !seen(1000));
	}

	/** A transaction action (as a trigger's query runs in) whose commit fails reports the failure. */
	@Test
	public void transactionActionReportsAFailedCommit() throws Exception {
		TestServer.bindAdminSession();
		// The inner action marks the current transaction rollback-only, so the commit made by the
		// wrapping TransactionAction cannot succeed. Any exception from that call is rethrown as
		// TLException.
		Action action = new TransactionAction(new Action() {
			public void doExecute() throws TLException {
				try {
					Server.getInstance().getTransactionManager().setRollbackOnly();
				} catch (Exception e) {
					throw new TLException(e);
				}
			}
		});
		action.execute();
		// execute does not throw here; the failure shows only as wasSuccessful returning false.
		assertFalse(action.wasSuccessful());
	}

	@Test
	public void dropCollectionTriggerReadsTheDroppedDescriptor() throws Exception {
		query("tig:create-collection('root', 'gone', 'db', '', ()), tig:create-trigger('tig:///db/gone',"
			+ " 'drop-collection', 'put(<dropped>{string(/*/*:name)}</dropped>, ''tig:///db/log/dropped'')')");
		query("tig:drop-collection('tig:///db/gone')");
		// Unlike the insert trigger, there is no polling here, so the drop trigger's write is
		// visible as soon as the drop query returns.
		assertEquals("<dropped>gone</dropped>", query("doc('tig:///db/log/dropped')"));
	}

	@Test
	public void storedProceduresAreCreatedPermittedListedRunUpdatedAndDropped() throws Exception {
		query("tig:create-stored-procedure('p', '1 + 1')");
		assertEquals("true", query("tig:set-permission('xquery://procedures/p', 'Execute_Procedure', 'default')"));
		assertTrue(query("tig:list-stored-procedures()").contains("1 + 1"));
		// The same TestServer call runs p three times: after creation (2), after the update
		// (<p>6</p>) and after the drop.
		assertEquals("2", TestServer.query(m_admin, 26, "p"));
		query("tig:update-stored-procedure('p', '<p>{2 * 3}</p>')");
		assertEquals("<p>6</p>", TestServer.query(m_admin, 26, "p"));
		assertEquals("true", query("tig:drop-stored-procedure('p')"));
		assertTrue(TestServer.query(m_admin, 26, "p").contains("does not exist"));
	}

	/**
	 * Maps sys:property onto System.getProperty with one xs:string argument and an xs:string
	 * result. Both the administrator and a plain user run it below.
	 */
	private static final String STORE = "tig:store-java-function('sys', <module prefix='sys' namespace='urn:sys'"
		+ " class='java.lang.System'><function name='property' method='getProperty' signature='(xs:string) as xs:string'/>"
		+ "</module>)";

	private static final String CALL = "declare namespace sys = 'urn:sys'; sys:property('file.separator')";

	@Test
	public void javaFunctionsAreStoredCalledAndDropped() throws Exception {
		query(STORE);
		// Compared with the JVM's own value, because the file separator differs by platform.
		assertEquals(System.getProperty("file.separator"), query(CALL));
		assertEquals("true", query("tig:drop-java-function('sys')"));
		// XPST0017 is the XQuery static error for an unknown function, so after the drop the call
		// no longer resolves.
		assertTrue(query(CALL).contains("XPST0017"));
	}

	@Test
	public void onlyAnAdministratorStoresJavaFunctions() throws Exception {
		query("tig:create-user('joe', 'Joe', 'secret', (), false(), (), 'default')");
		// The non-administrator's session runs STORE and gets the denial back as message text.
		assertTrue(TestServer.query(TestServer.logon("joe", "secret"), STORE).contains("Access was denied"));
		// Checked in the administrator session, to show that the denied store left no function
		// behind.
		assertTrue(query(CALL).contains("XPST0017"));
	}
}
