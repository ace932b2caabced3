package com.drabenix.server.log;

import com.drabenix.error.TLException;
import com.drabenix.server.security.TLSPermission;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.io.IO;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.io.QueryIOException;
import com.drabenix.xquery.streaming.AbstractStreamDescriptor;
import com.drabenix.xquery.streaming.StreamDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;

/**
 * Stream descriptor for one log: URL. The connection is created once and shared by every getStream
 * call on this instance.
 */
public class LogDescriptor
extends AbstractStreamDescriptor {

	private final CharArrayReference m_logURL;
	
	private final URLConnection m_connection;
	
	/**
	 * Constructor that takes as a parameter a reference to the log URL.
	 * 
	 * @param logURL The log URL
	 */
	public LogDescriptor(final CharArrayReference logURL) throws MalformedURLException {
		// The connection is built here, so a malformed URL fails when the descriptor is
		// constructed rather than on first read.
		super();
		m_logURL = logURL;
		// Create a connection to the log URL.
		m_connection = new LogURLConnection(m_logURL.toString());
	}
	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.StreamDescriptor#getOriginatingURI()
	 */
	public CharArrayReference getOriginatingURI() {		
		return m_logURL;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.StreamDescriptor#getDocumentURI()
	 */
	public CharArrayReference getDocumentURI() {
		return m_logURL;
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.StreamDescriptor#getStream(com.drabenix.xquery.QueryRuntime)
	 */
	public InputStream getStream(
		final QueryRuntime queryRuntime)	
	throws TLException {
		
		// Ensure that the query has adequate permission to access this log.
		TLSPermission.checkAdminPermission();
		
		// Admin permission is checked before this point on every call. IO failures are reported as
		// the log URL not being loadable.
		try {			
			final InputStream inputStream;
			// Obtain the input stream from the connection created for this descriptor.
			inputStream = m_connection.getInputStream();
			return inputStream;
		}
		catch (IOException e) {
			throw QueryIOException.uriNotLoaded(e, m_logURL.toString());			
		}
	}

	
	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.StreamDescriptor#newInstance(com.drabenix.xquery.QueryRuntime, boolean)
	 */
	public StreamDescriptor newInstance(
		QueryRuntime queryRuntime,
		boolean isStateful) {
		final LogDescriptor logDescriptor;
		// Each new instance gets its own connection to the same URL. Null is returned only if the
		// URL no longer parses.
		try {
			logDescriptor = new LogDescriptor(m_logURL);
			return logDescriptor;
		}
		catch (MalformedURLException e) {
			// The URL was already accepted when this descriptor was created.
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see com.drabenix.xquery.streaming.StreamDescriptor#isWellFormed()
	 */
	public boolean isWellFormed() {
		return false;
	}

	/**
	 * @throws TLException 
	 * @see com.drabenix.xquery.streaming.StreamDescriptor#close()
	 */
	public void close(
		final InputStream inputStream)
	throws TLException {	
		IO.close(inputStream);	
	}

}
