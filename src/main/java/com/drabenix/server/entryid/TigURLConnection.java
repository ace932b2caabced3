/*
 * A URLConnection for name-based tig URLs that resolves the names to ids on each stream request,
 * then delegates to a TigInternalURLConnection. The URL passes through ExternalEntryId and then
 * InternalEntryId, whose own URL is used to open the internal connection. For writing, the
 * Operation request property is copied to the internal connection before its output stream is
 * taken. Failures in parsing or resolution come back as IOException with the cause attached.
 */
package com.drabenix.server.entryid;

import com.drabenix.error.TLException;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class TigURLConnection extends URLConnection {

	public static final String TIG_PROTOCOL = "tig:///";
	private final QueryRuntime m_queryRuntime;
	private Map<String, String> m_requestPropertyMap;
	/**
	 * Request property key whose value, INSERT_OPERATION or UPDATE_OPERATION, selects how the
	 * internal connection opens its output stream.
	 */
	public static String REQUEST_OPERATION_KEY = "Operation";
	public static String INSERT_OPERATION = "Insert";
	public static String UPDATE_OPERATION = "Update";
	public static String UNIQUE_ID = "UniqueId";
	
	public TigURLConnection(QueryRuntime aQueryRuntime, URL aURL) {
		super(aURL);
		m_queryRuntime = aQueryRuntime;
		m_requestPropertyMap = new HashMap<String,String>();
	}

	/**
	 * Nothing happens here; the work is done when a stream is requested.
	 */
	@Override
	public void connect() throws IOException {
		
	}

	@Override
	public InputStream getInputStream() throws IOException {
		InputStream result = null;
		try {
			// Each call resolves the names again and creates a new internal connection.
			ExternalEntryId externalEntryId = new ExternalEntryId(this.getURL());
			InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			TigInternalURLConnection urlConnection = 
				new TigInternalURLConnection(m_queryRuntime, internalEntryId.toUrl());
			result = urlConnection.getInputStream();
		} catch (TLException e) {
			IOException ex = new IOException("Error in retrieving inputstream");
			ex.initCause(e);
			throw ex;
		}
		return result;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		OutputStream result = null;
		try {
			// As for reading, the names are resolved to ids first; the operation is passed on.
			ExternalEntryId externalEntryId = new ExternalEntryId(this.getURL());
			InternalEntryId internalEntryId = new InternalEntryId(externalEntryId);
			TigInternalURLConnection urlConnection = 
				new TigInternalURLConnection(m_queryRuntime, internalEntryId.toUrl());
			// This copy is needed because the internal connection keeps its own property map;
			// without it the write fails as an invalid operation.
			urlConnection.setRequestProperty(REQUEST_OPERATION_KEY, getRequestProperty(REQUEST_OPERATION_KEY));
			result = urlConnection.getOutputStream();
		} catch (TLException e) {
			IOException ex = new IOException("Error in retrieving inputstream");
			ex.initCause(e);
			throw ex;
		}
		return result;
	}

	@Override
	public String getRequestProperty(String aKey) {
		// Properties are kept in a local map and refused once the connected flag is set.
		if (connected) {
			throw new IllegalStateException("Already connected");
		}
		return m_requestPropertyMap.get(aKey);
	}

	/**
	 * @see java.net.URLConnection#setRequestProperty(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public void setRequestProperty(String key, String value) {
		if (connected) {
			throw new IllegalStateException("Already connected");
		}
		m_requestPropertyMap.put(key, value);
	}
}
