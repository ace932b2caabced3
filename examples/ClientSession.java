package examples;

import com.drabenix.bootstrap.Bootstrap;
import com.drabenix.error.TLException;
import com.drabenix.server.ServerFacadeFactory;
import com.drabenix.server.replication.redo.DocumentRedoLogReader;
import com.drabenix.server.workunit.Parameters;
import com.drabenix.server.workunit.WorkUnit;
import com.drabenix.server.workunit.documents.ExceptionResponse;
import com.drabenix.server.workunit.documents.SessionResponse;
import com.drabenix.server.workunit.documents.io.MessageOutputStream;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.io.OutputSequenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;

/**
 * The transport's part, in-process: starts the server, sends a logon, a query and a logoff as work
 * units to the server facade and prints each response as a client reads it. Run from the
 * repository root with the server's class path; the home directory (system property
 * tigerlogic.home, default "home") holds the configuration. Arguments: user, password, query.
 */
public class ClientSession {

	public static void main(String[] args) throws Exception {
		System.setProperty("tigerlogic.home", new File(System.getProperty("tigerlogic.home", "home")).getAbsolutePath());
		// The native store is a JNI library that is not part of this code: use the file-system engine.
		System.setProperty("fsdb", System.getProperty("fsdb", "true"));
		Bootstrap.startup();
		try {
			Parameters logon = new Parameters();
			logon.setUserName(args.length > 0 ? args[0] : "admin");
			logon.setUserPassword(args.length > 1 ? args[1] : "admin");
			String sessionId = send(logon, 4, "logon");

			Parameters query = new Parameters();
			query.setSessionId(sessionId);
			query.setStatement(args.length > 2 ? args[2] : "<greeting>{ 6 * 7 }</greeting>");
			send(query, 13, "query");

			Parameters logoff = new Parameters();
			logoff.setSessionId(sessionId);
			send(logoff, 2, "logoff");
		} finally {
			Bootstrap.shutdown();
			System.exit(0);
		}
	}

	/** Sends one request and prints its response; returns the session id of a logon response. */
	private static String send(Parameters parameters, int function, String name) throws Exception {
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		WorkUnit workUnit = new WorkUnit(function, name, name + "-" + System.nanoTime(), parameters, null, response);
		try {
			ServerFacadeFactory.getServer().execute(workUnit);
		} catch (TLException e) {
			System.out.println(name + " failed: " + e);
		}
		System.out.println(name + " status: " + workUnit.getStatus());
		return print(name, new DataInputStream(new ByteArrayInputStream(response.toByteArray())));
	}

	private static String print(String name, DataInputStream in) throws Exception {
		String sessionId = null;
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		while (in.available() > 0) {
			int kind = in.readInt();
			if (kind == ExceptionResponse.EXCEPTION) {
				for (int i = in.readInt(); i > 0; i--) {
					System.out.println(name + " error " + in.readUTF() + ": " + in.readUTF());
				}
			} else if (kind == MessageOutputStream.MESSAGE) {
				for (int i = in.readInt(); i > 0; i--) {
					System.out.println(name + " result " + in.readUTF() + " = " + in.readUTF());
				}
			} else if (kind == MessageOutputStream.DATA) {
				byte[] record = new byte[in.readInt()];
				in.readFully(record);
				data.write(record);
			} else if (kind == MessageOutputStream.END) {
				// The data is the marshalled result; a client decodes it into XML.
				UnsyncStringBuffer text = new UnsyncStringBuffer();
				if (data.size() > 0) {
					new DocumentRedoLogReader(new OutputSequenceSerializer(null, text),
						new ByteArrayInputStream(data.toByteArray())).process();
				}
				System.out.println(name + " result: " + text);
			} else {
				sessionId = kind == SessionResponse.LOGON ? in.readUTF() : null;
				System.out.println(name + " response" + (sessionId == null ? "" : ", session " + sessionId));
			}
		}
		return sessionId;
	}
}
