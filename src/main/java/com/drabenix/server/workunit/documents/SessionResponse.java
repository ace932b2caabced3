package com.drabenix.server.workunit.documents;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The responses of the session functions in the client protocol. Every response starts with an
 * int naming its kind: a session response carries the function code it answers (4 logon, 2
 * logoff, 10 begin, 11 commit, 12 rollback, 19 XA, 25 transaction parameters); a logon response
 * adds the new session id. Strings are written as by {@link DataOutputStream#writeUTF}, ints
 * big-endian. Other kinds: {@link ExceptionResponse#EXCEPTION} and the result message of
 * {@link com.drabenix.server.workunit.documents.io.MessageOutputStream}.
 * <p>
 * Each response is prepared in a buffer and sent with one write, then flushed.
 */
public final class SessionResponse {

	public static final int LOGOFF = 2;
	public static final int LOGON = 4;
	public static final int BEGIN = 10;
	public static final int COMMIT = 11;
	public static final int ROLLBACK = 12;
	public static final int XA = 19;
	public static final int TRANSACTION_PARAMETERS = 25;

	private SessionResponse() {
	}

	public static void prepareAndSendByteBufferForLogon(DataOutputStream out, String sessionId) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(buffer);
		data.writeInt(LOGON);
		data.writeUTF(sessionId);
		send(out, buffer);
	}

	public static void prepareAndSendByteBufferForLogoff(DataOutputStream out) throws IOException {
		send(out, LOGOFF);
	}

	public static void prepareAndSendByteBufferForBegin(DataOutputStream out) throws IOException {
		send(out, BEGIN);
	}

	public static void prepareAndSendByteBufferForCommit(DataOutputStream out) throws IOException {
		send(out, COMMIT);
	}

	public static void prepareAndSendByteBufferForRollback(DataOutputStream out) throws IOException {
		send(out, ROLLBACK);
	}

	public static void prepareAndSendByteBufferForXAOperation(DataOutputStream out) throws IOException {
		send(out, XA);
	}

	public static void prepareAndSendByteBufferForTxParam(DataOutputStream out) throws IOException {
		send(out, TRANSACTION_PARAMETERS);
	}

	private static void send(DataOutputStream out, int kind) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(4);
		new DataOutputStream(buffer).writeInt(kind);
		send(out, buffer);
	}

	/** Sends a prepared response with one write and flushes it. */
	static void send(DataOutputStream out, ByteArrayOutputStream buffer) throws IOException {
		buffer.writeTo(out);
		out.flush();
	}
}
