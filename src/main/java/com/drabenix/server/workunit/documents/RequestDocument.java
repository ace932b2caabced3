package com.drabenix.server.workunit.documents;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The body of a client request, as the transport reads it.
 */
public class RequestDocument extends FilterInputStream {

	public RequestDocument(InputStream body) {
		super(body);
	}
}
