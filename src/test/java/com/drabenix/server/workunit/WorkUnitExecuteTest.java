/*
 * Starts a test server once per class, sends work units through
 * ServerFacadeFactory.getServer().execute, and decodes the replies written to a byte buffer. The
 * expected outcomes depend on the licence: licensed() is true only while the licence has time
 * remaining, and the logon and unknown-function tests branch on it. queriesBehindTheLicenceCheck
 * saves the server's m_databaseEngine field by reflection before calling
 * TestServer.behindLicenceCheck and sets it back in finally, so later tests see the saved value. A
 * logon reply is an int kind followed by the session id. A query reply is read as framed messages
 * whose DATA payloads are serialized to text.
 */
package com.drabenix.server.workunit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.drabenix.bootstrap.TestServer;
import com.drabenix.error.server.LicenseNotActivateException;
import com.drabenix.error.system.InvalidFunctionCallException;
import com.drabenix.error.system.InvalidSessionIdException;
import com.drabenix.server.Server;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.server.license.LicenseManager;
import com.drabenix.server.replication.redo.DocumentRedoLogReader;
import com.drabenix.server.workunit.documents.ExceptionResponse;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.io.MessageOutputStream;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Work units sent through the server facade of a started server (file-system engine). Without a
 * licence the server refuses every session, so a request never reaches its function.
 */
public class WorkUnitExecuteTest {

	@BeforeClass
	public static void startServer() throws IOException {
		TestServer.start();
		assertTrue("server started", TestServer.isReady());
	}

	@AfterClass
	public static void stopServer() throws IOException {
		TestServer.stop();
	}

	/**
	 * Remaining licence time above zero counts as licensed; zero or less does not.
	 */
	private static boolean licensed() {
		return LicenseManager.getInstance().licRemainTime() > 0;
	}

	/**
	 * The request id combines the name with System.nanoTime() so each call gets a new one.
	 * Exceptions are swallowed because callers read the status the unit keeps or the response
	 * bytes.
	 */
	private static WorkUnit execute(int function, String name, Parameters parameters, ByteArrayOutputStream response) {
		WorkUnit workUnit = new WorkUnit(function, name, name + "-" + System.nanoTime(), parameters, null, response);
		try {
			ServerFacadeFactory.getServer().execute(workUnit);
		} catch (Exception e) {
			// A failed request also leaves its status on the unit.
		}
		return workUnit;
	}

	@Test
	public void logonGetsLogonResponseOrLicenceRefusal() throws IOException {
		Parameters logon = new Parameters();
		logon.setUserName("admin");
		logon.setUserPassword("admin");
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// Function 4 is the logon request.
		execute(4, "logon", logon, response);

		DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
		int kind = in.readInt();
		if (licensed()) {
			assertEquals(SessionResponse.LOGON, kind);
			assertFalse(in.readUTF().isEmpty());
		} else {
			assertEquals(ExceptionResponse.EXCEPTION, kind);
			List<String> codes = new ArrayList<String>();
			// An exception reply gives a count, then a code and a message for each entry; only the
			// codes are kept.
			for (int i = in.readInt(); i > 0; i--) {
				codes.add(in.readUTF());
				in.readUTF();
			}
			assertTrue(codes.toString(), codes.contains(new LicenseNotActivateException().getCode()));
		}
		// No bytes may remain, so exactly one response was written.
		assertEquals("one response", 0, in.available());
	}

	/**
	 * Logs admin on behind the licence check (test code only: the server stays ready, the engine's
	 * checkRemainingLicenseTime is answered as passed until the end) and runs each query in the
	 * session, answering their serialized results.
	 */
	private List<String> queriesBehindTheLicenceCheck(String... statements) throws Exception {
		// The value is saved so the finally block can put it back, whatever behindLicenceCheck
		// leaves in the field.
		Field engine = Server.class.getDeclaredField("m_databaseEngine");
		engine.setAccessible(true);
		Object realEngine = engine.get(Server.getInstance());
		TestServer.behindLicenceCheck();
		try {
			Parameters logon = new Parameters();
			logon.setUserName("admin");
			logon.setUserPassword("admin");
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			execute(4, "logon", logon, response);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
			assertEquals(SessionResponse.LOGON, in.readInt());
			String session = in.readUTF();

			List<String> results = new ArrayList<String>();
			for (String statement : statements) {
				Parameters query = new Parameters();
				query.setSessionId(session);
				query.setStatement(statement);
				// The buffer is reused for each statement, so it is cleared first and holds only
				// this query's reply.
				response.reset();
				WorkUnit workUnit = execute(13, "query", query, response);
				// An empty status means the query succeeded; if not, the status text becomes the
				// failure message.
				assertTrue(workUnit.getStatus().toString(), workUnit.getStatus().isEmpty());
				in = new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for (int kind = in.readInt(); kind != MessageOutputStream.END; kind = in.readInt()) {
					if (kind == MessageOutputStream.DATA) {
						byte[] bytes = new byte[in.readInt()];
						in.readFully(bytes);
						data.write(bytes);
					} else {
						// Any kind that is not DATA is a metadata block: a count of UTF key/value
						// pairs, which are read and skipped.
						for (int i = in.readInt(); i > 0; i--) {
							in.readUTF();
							in.readUTF();
						}
					}
				}
				UnsyncStringBuffer text = new UnsyncStringBuffer();
				// No output stream is given; only the text buffer receives the serialized result.
				new DocumentRedoLogReader(new OutputSequenceSerializer(null, text),
						new ByteArrayInputStream(data.toByteArray())).process();
				results.add(text.toString());
			}
			return results;
		} finally {
			engine.set(Server.getInstance(), realEngine);
		}
	}

	@Test
	public void adminLogsOnAndQueriesBehindTheLicenceCheck() throws Exception {
		// One statement gives a one-element list, so its toString is "[2]".
		assertEquals("[2]", queriesBehindTheLicenceCheck("1 + 1").toString());
	}

	/** The shipped modules collection has no folder on a clean checkout; storing opens one. */
	@Test
	public void moduleDocumentIsStoredAndReadBack() throws Exception {
		// The first statement stores the element; the second reads the document back, and its
		// result is index 1.
		assertEquals("<m>one</m>", queriesBehindTheLicenceCheck("fn:put(<m>one</m>, 'xquery://modules/m1')",
				"doc('xquery://modules/m1')").get(1));
	}

	@Test
	public void unknownFunctionAddsInvalidFunctionStatus() {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		// 99 is a function number these tests never use otherwise; the expected status depends on
		// whether the server is licensed.
		WorkUnit workUnit = execute(99, "nonsense", new Parameters(), response);

		List<Class<?>> status = new ArrayList<Class<?>>();
		for (WorkUnit.Status s : workUnit.getStatus()) {
			status.add(s.getMessage().getClass());
		}
		// Without a licence the session is refused before the function is looked at.
		assertEquals(status.toString(), licensed(), status.contains(InvalidFunctionCallException.class));
		// Unlicensed, the refused session is reported; licensed, the unknown function is reported.
		// The asserts require exactly one of the two.
		assertEquals(status.toString(), !licensed(), status.contains(InvalidSessionIdException.class));
	}
}
