package com.drabenix.server.log;

import com.drabenix.server.entryid.BaseURLStreamHandler;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A <code>LogURLStreamHandler</code> is used to open a stream connection to the
 * log queriable.
 */
public class LogURLStreamHandler
extends BaseURLStreamHandler {
	/**
	 * Protocol name for log URLs. LogURLConnection passes this handler to the URL constructor, so
	 * no global handler lookup is needed.
	 */
	public final static String LOG_PROTOCOL = "log";	
	
	/**
	 * Creates a new LogURLStreamHandler
	 */
	public LogURLStreamHandler() {
		super();
	}

	/**
	 * Creates a new LogURLStreamHandler; the parameter is ignored.
	 *
	 * @param localhost the name of the local host
	 */
	public LogURLStreamHandler(
		String localhost) {
	}

	/* (non-Javadoc)
	 * @see java.net.URLStreamHandler#openConnection(java.net.URL)
	 */
	protected URLConnection openConnection(
		final URL url)
	throws IOException {
		// The connection does no I/O until getInputStream is called.
		return new LogURLConnection(url);
	}
}
