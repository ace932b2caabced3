package com.drabenix.server.workunit.documents;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The response that tells the client its request failed: the kind {@link #EXCEPTION}, the number of
 * errors, then the name (the error code) and message of each, outermost first. The layout is that
 * of {@link SessionResponse}.
 */
public final class ExceptionResponse {

	/** The kind of an exception response. */
	public static final int EXCEPTION = -1;

	private ExceptionResponse() {
	}

	/** Sends the errors; a null message is sent empty. */
	public static void prepareAndSendByteBuffer(DataOutputStream out, String[] names, String[] messages)
			throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(buffer);
		data.writeInt(EXCEPTION);
		data.writeInt(names.length);
		for (int i = 0; i < names.length; i++) {
			data.writeUTF(names[i] == null ? "" : names[i]);
			data.writeUTF(messages[i] == null ? "" : messages[i]);
		}
		SessionResponse.send(out, buffer);
	}
}
