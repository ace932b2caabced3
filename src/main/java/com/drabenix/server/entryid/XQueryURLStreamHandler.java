/*
 * Opens xquery URLs by creating an XQueryURLConnection bound to the server-wide ServerRuntime
 * instance, wrapping TLException in TLIOException to fit the IOException signature of
 * openConnection.
 */
package com.drabenix.server.entryid;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.server.xquery.ServerRuntime;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class XQueryURLStreamHandler extends BaseURLStreamHandler {

	public static final String XQUERY_PROTOCOL = "xquery";

	public XQueryURLStreamHandler() {
		super();
	}

	@Override
	public URLConnection openConnection(URL url) throws IOException {
		try {
			return new XQueryURLConnection( ServerRuntime.getInstance(), url);
		} catch (TLException e) {
			throw new TLIOException(e);
		}
	}

}
