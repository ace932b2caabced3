package com.drabenix.bootstrap;

import com.drabenix.server.Server;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.server.replication.redo.DocumentRedoLogReader;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.io.MessageOutputStream;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

/**
 * A session on the server TestServer started, behind the licence check: the server's ready flag,
 * which the check reads, is cleared as the try harness does (in test code only). Work units go to
 * the server facade as a transport sends them.
 */
public final class TestSession {
	private final String m_sessionId;

	private TestSession(String sessionId) {
		m_sessionId = sessionId;
	}

	/** Clears the ready flag and logs the user on. */
	public static TestSession logon(String user, String password) throws Exception {
		Field ready = Server.class.getDeclaredField("m_readyToServe");
		ready.setAccessible(true);
		ready.set(Server.getInstance(), false);
		Parameters logon = new Parameters();
		logon.setUserName(user);
		logon.setUserPassword(password);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(send(4, logon)));
		if (in.readInt() != SessionResponse.LOGON)
			throw new IllegalStateException("logon of " + user + " refused");
		return new TestSession(in.readUTF());
	}

	private static byte[] send(int function, Parameters parameters) throws Exception {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		WorkUnit workUnit = new WorkUnit(function, "test", "test-" + System.nanoTime(), parameters, null, response);
		ServerFacadeFactory.getServer().execute(workUnit);
		if (!workUnit.getStatus().isEmpty())
			throw new IllegalStateException(workUnit.getStatus().toString());
		return response.toByteArray();
	}

	/** Runs an ad-hoc query (function 13) and gives its serialized result. */
	public String query(String statement) throws Exception {
		return query(13, statement);
	}

	/**
	 * Sends the statement as the function (13 ad hoc, 26 stored query by name) and gives the
	 * serialized result; a request ending with a status throws an IllegalStateException with it.
	 */
	public String query(int function, String statement) throws Exception {
		Parameters query = new Parameters();
		query.setSessionId(m_sessionId);
		query.setStatement(statement);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(send(function, query)));
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		for (int kind = in.readInt(); kind != MessageOutputStream.END; kind = in.readInt()) {
			if (kind == MessageOutputStream.DATA) {
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				data.write(bytes);
			} else {
				for (int i = in.readInt(); i > 0; i--) {
					in.readUTF();
					in.readUTF();
				}
			}
		}
		UnsyncStringBuffer text = new UnsyncStringBuffer();
		new DocumentRedoLogReader(new OutputSequenceSerializer(null, text), new ByteArrayInputStream(data.toByteArray())).process();
		return text.toString();
	}
}
