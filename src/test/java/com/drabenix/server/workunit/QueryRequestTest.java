/*
 * Covers the query path of a client request without a session. setUp gives each test a new
 * XQueryEngine whose context logs to NullLog. The first test runs a request through
 * ServerFacadeConnectorLoadTestImpl and decodes the reply frame. The frame starts with a MESSAGE
 * int, then a count of UTF key/value pairs, then DATA records (an int length followed by that many
 * bytes) until END. The payload bytes are turned into text by DocumentRedoLogReader. The other
 * tests use WorkUnitQueryContext directly with the engine: to check declared options on a prepared
 * statement, to check an error reported through the runtime, and to cancel a running query through
 * the unit's ExecutionStack.
 */
package com.drabenix.server.workunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InvalidPermissionException;
import com.drabenix.server.ServerFacadeConnectorLoadTestImpl;
import com.drabenix.server.ServerOptions;
import com.drabenix.server.replication.redo.DocumentRedoLogReader;
import com.drabenix.server.workunit.documents.RequestDocument;
import com.drabenix.server.workunit.documents.io.MessageOutputStream;
import com.drabenix.util.CancellationRequest;
import com.drabenix.util.ExecutionStack;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.util.io.NullOutputStream;
import com.drabenix.util.log.Log;
import com.drabenix.util.log.NullLog;
import com.drabenix.xml.io.OutputSequenceSerializer;
import com.drabenix.xml.types.XSBoolean;
import com.drabenix.xquery.QueryContext;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.XQueryEngine;
import com.drabenix.xquery.XQueryOptions;
import com.drabenix.xquery.XQueryStatement;
import com.drabenix.xquery.common.AbstractExecutionContext;
import com.drabenix.xquery.common.StandaloneQueryContext;
import com.drabenix.xquery.dynamic.EventReader;
import com.drabenix.xquery.dynamic.TreeBuilder;
import com.drabenix.xquery.functions.FunctionRegistry;
import com.drabenix.xquery.module.BuiltInModule;
import com.drabenix.xquery.module.XQueryModules;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;

/**
 * The query path of a client request, without a session: a result framed as the client reads it,
 * the options a prepared statement declares on the requests that reuse it, an error a query
 * reports (the request's status, and no commit), and the cancellation of a request whose query
 * runs.
 */
public class QueryRequestTest {

	/**
	 * Rebuilt before each test, so the prepared-query cache checked at the end of the options test
	 * belongs to that test alone.
	 */
	private XQueryEngine m_engine;

	@Before
	public void setUp() {
		m_engine = new XQueryEngine();
		m_engine.initialize(new AbstractExecutionContext() {
			public Log getLog() {
				return NullLog.getInstance();
			}
		}, new FunctionRegistry());
	}

	@Test
	public void resultReachesTheClientInOneFramedMessage() throws Exception {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// Function 13 is named "query" and carries request id "r-1"; its request document has an
		// empty body, and the reply is written into the response buffer.
		WorkUnit unit = new WorkUnit(13, "query", "r-1", new Parameters(),
			new RequestDocument(new ByteArrayInputStream(new byte[0])), response);
		new ServerFacadeConnectorLoadTestImpl().query(unit);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
		assertEquals(MessageOutputStream.MESSAGE, in.readInt());
		Map<String, String> meta = new HashMap<String, String>();
		// The first int is the number of metadata pairs; each pair is two UTF strings, key then
		// value.
		for (int i = in.readInt(); i > 0; i--) {
			meta.put(in.readUTF(), in.readUTF());
		}
		assertEquals("r-1", meta.get("request-id"));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Records are read until END. Any kind other than DATA fails the test, and each DATA
		// payload is appended to data.
		for (int kind = in.readInt(); kind != MessageOutputStream.END; kind = in.readInt()) {
			assertEquals(MessageOutputStream.DATA, kind);
			byte[] record = new byte[in.readInt()];
			in.readFully(record);
			data.write(record);
		}
		// Nothing may follow END, so the reply is exactly one message.
		assertEquals(0, in.available());

		UnsyncStringBuffer text = new UnsyncStringBuffer();
		// Byte output is discarded; only the serialized text is kept, and it must start with the
		// prefix checked below.
		new DocumentRedoLogReader(new OutputSequenceSerializer(NullOutputStream.getInstance(), text),
			new ByteArrayInputStream(data.toByteArray())).process();
		assertTrue(text.toString(), text.toString().startsWith("tig:///newDatabase/newCollection/"));
	}

	@Test
	public void preparedStatementKeepsItsDeclaredOptionsOnLaterRequests() throws Exception {
		// The query prolog declares two options, no-result set to true and flush-result set to 5;
		// the query itself is just 1.
		String text = "declare namespace o = 'http://www.rainingdata.com/TigerLogic/namespaces'; "
			+ "declare option o:no-result 'true'; declare option flush-result '5'; 1";
		// The engine keeps the prepared statement under its unique id. Requests name that id, and
		// retrievePreparedQuery finds it until the statement is closed.
		XQueryStatement statement = m_engine.createPreparedQuery(text);
		String id = statement.getUniqueId().toString();
		// Two requests share one statement. The second gets a new context but is never prepared
		// with it, so it can only see the options if they come from the statement itself.
		for (int request = 0; request < 2; request++) {
			Parameters parameters = new Parameters();
			parameters.setStatement(text);
			parameters.setStatementID(id);
			WorkUnitQueryContext context = new WorkUnitQueryContext(
				new WorkUnit(24, "preparedQuery", "r-" + request, parameters, null, new ByteArrayOutputStream()));
			// As the server does: only the first request prepares the cached statement.
			if (!statement.isPrepared()) {
				statement.prepare(context, 0);
			}
			// The defaults are chosen so that only a declared value passes: NO_RESULTS would
			// default to false and FLUSH_RESULT to Integer.MAX_VALUE, but the asserts expect true
			// and 5.
			assertTrue(XQueryOptions.getBooleanOption((QueryContext) context, ServerOptions.NO_RESULTS, false));
			assertEquals(5, XQueryOptions.getIntOption(context, ServerOptions.FLUSH_RESULT, Integer.MAX_VALUE));
			context.close();
		}
		statement.close();
		// Closing the statement must remove it from the engine's cache, so looking up its id gives
		// null.
		assertNull(m_engine.retrievePreparedQuery(id));
	}

	/** A module whose function reports an error and goes on. */
	public static final class Failing extends BuiltInModule {
		Failing() {
			super("urn:test:failing", new ByteArrayInputStream(
				"<module prefix='f'><function name='fail' signature='() as xs:boolean'/></module>".getBytes()));
		}

		public static XSBoolean fail(QueryRuntime runtime) throws TLException {
			// The error is recorded through the runtime rather than thrown, so the function still
			// returns a value and the query yields one item.
			runtime.error(new InvalidPermissionException());
			return XSBoolean.FALSE;
		}
	}

	@Test
	public void reportedErrorGoesToTheStatusAndAsksForRollback() throws Exception {
		Failing module = new Failing();
		// Registration is global, so the module is deregistered in the finally block even if the
		// query throws.
		XQueryModules.register(module);
		WorkUnit unit = new WorkUnit(13, "query", "r-3", new Parameters(), null, new ByteArrayOutputStream());
		WorkUnitQueryContext context = new WorkUnitQueryContext(unit);
		TreeBuilder result = new TreeBuilder();
		boolean commit;
		try {
			// execute returns whether the query may commit; the reported error must turn this into
			// false.
			commit = m_engine.createTransientQuery("import module namespace f = 'urn:test:failing'; f:fail()")
				.execute(context, new EventReader(result), 0);
		} finally {
			context.close();
			XQueryModules.deregister(module);
		}
		assertEquals(1, result.getItems().size());
		assertFalse(commit);
		// The work unit gets exactly one status entry, whose message is the exception the function
		// reported.
		assertEquals(1, unit.getStatus().size());
		assertTrue(unit.getStatus().get(0).getMessage() instanceof InvalidPermissionException);
		// A new transient query on the same engine, with a standalone context, still commits, so
		// the reported error stayed with the first request.
		assertTrue(m_engine.createTransientQuery("1").execute(new StandaloneQueryContext(), new EventReader(result), 0));
	}

	@Test(timeout = 30000)
	public void cancellingTheRequestUnwindsItsRunningQuery() throws Exception {
		final Parameters parameters = new Parameters();
		// Two billion iterations keep the query running long enough to be cancelled while it is in
		// progress.
		parameters.setStatement("count(for $i in 1 to 2000000000 return $i * 2)");
		final WorkUnit unit = new WorkUnit(13, "query", "r-2", parameters, null, new ByteArrayOutputStream());
		final AtomicReference<Object> outcome = new AtomicReference<Object>();
		// The worker records "completed" or whatever it threw. It always closes its context, even
		// when the query is aborted.
		Thread worker = new Thread() {
			public void run() {
				WorkUnitQueryContext context = new WorkUnitQueryContext(unit);
				try {
					m_engine.createTransientQuery(parameters.getStatement()).execute(context,
						new EventReader(new TreeBuilder()), 0);
					outcome.set("completed");
				} catch (Throwable e) {
					outcome.set(e);
				} finally {
					context.close();
				}
			}
		};
		// A daemon thread cannot keep the JVM alive if the query is never unwound.
		worker.setDaemon(true);
		worker.start();
		// An entry on the unit's execution stack shows that the query has started, so cancel acts
		// on a running query.
		while (unit.getExecutionStack().getStackTraceElement() == null) {
			Thread.sleep(5);
		}
		// cancel waits up to 10000 (the argument passed) and must report CANCEL_SUCCESS.
		assertEquals(ExecutionStack.CANCEL_SUCCESS, unit.getExecutionStack().cancel(10000));
		worker.join();
		// The query must end with CancellationRequest.AbortException rather than completing; the
		// outcome's text is shown if the assert fails.
		assertTrue(String.valueOf(outcome.get()), outcome.get() instanceof CancellationRequest.AbortException);
	}
}
