/*
 * Stream handler that opens a TigInternalURLConnection for each tiginternal URL, using the
 * ServerRuntime singleton as the query runtime.
 */
package com.drabenix.server.entryid;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.server.xquery.ServerRuntime;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class TigInternalURLStreamHandler extends BaseURLStreamHandler {
	
	public static final String INTERNAL_TIG_PROTOCOL = "tiginternal";
	
	public TigInternalURLStreamHandler() {
		this(INTERNAL_TIG_PROTOCOL);
	}
	
	public TigInternalURLStreamHandler(String tigInternalProtocol) {
		// Only "tiginternal" is accepted, and only checked when assertions are enabled.
		assert tigInternalProtocol != null && tigInternalProtocol.equals(INTERNAL_TIG_PROTOCOL);
	}

	@Override
	public URLConnection openConnection(URL anUrl) throws IOException {
		URLConnection conn = null;
		try {
			conn = new TigInternalURLConnection(ServerRuntime.getInstance(), anUrl);
		} catch (TLException e) {
			throw new TLIOException(e);
		}
		return conn;
	}

}
