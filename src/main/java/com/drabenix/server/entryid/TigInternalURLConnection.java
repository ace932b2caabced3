/*
 * A URLConnection for tiginternal URLs that parses its URL into an InternalEntryId when created,
 * and opens the addressed document through its collection only when a stream is requested. Reads
 * wrap the opened file in a DataSourceFileInputStream. Writes need the Operation request property
 * set beforehand to Insert or Update, which selects how the DataSourceFileOutputStream is built.
 * Request properties live in a private map rather than in URLConnection's own storage, and static
 * helpers test and rewrite URI prefixes for this scheme.
 */
package com.drabenix.server.entryid;

import com.drabenix.error.TLException;
import com.drabenix.error.TLIOException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.error.server.DatabaseNotFoundException;
import com.drabenix.error.server.FilterOperationFailedException;
import com.drabenix.error.server.FilterThreadFailedException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.io.DataSourceFileInputStream;
import com.drabenix.server.io.DataSourceFileOutputStream;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class TigInternalURLConnection extends URLConnection {

	public static final String TIG_INTERNAL_PROTOCOL = TigInternalURLStreamHandler.INTERNAL_TIG_PROTOCOL+"://";
	public static final String TIG_INTERNAL_PROTOCOL_WITH_NO_HOST = TIG_INTERNAL_PROTOCOL+"/";
	/**
	 * A tig URI whose first path segment is {tiginternal}; convertTigDatbaseInternalToTigInternal
	 * rewrites it to the tiginternal prefix.
	 */
	public static final String TIG_DATABASE_INTERNAL = "tig:///{"+TigInternalURLStreamHandler.INTERNAL_TIG_PROTOCOL+"}";
	private final QueryRuntime m_queryRuntime;
	private Map<String, String> m_requestPropertyMap;
	private InternalEntryId m_internalEntryId;
	
	public TigInternalURLConnection(QueryRuntime aQueryRuntime, URL aURL) throws TLException {
		super(aURL);
		m_queryRuntime = aQueryRuntime;
		m_requestPropertyMap = new HashMap<String,String>();
		// Parsing here means a URL that cannot be turned into an entry id fails when the
		// connection is created, before any stream is requested.
		m_internalEntryId = new InternalEntryId(aURL);
	}

	/**
	 * Nothing happens here; each stream call opens the data source itself.
	 */
	@Override
	public void connect() throws IOException {
		
	}
	

	@Override
	public InputStream getInputStream() throws IOException {
		try {
			// retrieveDataSource already turns its own failures into IOException, so the catches
			// below handle exceptions raised while creating the input stream.
			return new DataSourceFileInputStream(m_queryRuntime, retrieveDataSource());
		} catch (FilterOperationFailedException e) { // db not found
			IOException ex = new IOException("Unable to find database");
			ex.initCause(e);
			throw ex;
		} catch (FilterThreadFailedException e) { // No Collection found
			IOException ex = new IOException("Unable to retrieve the collection");
			ex.initCause(e);
			throw ex;
		} catch (TLException e) {
			throw new TLIOException(e);
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		try {
			// Insert passes the entry id with the file and false; Update passes only the file and
			// true. Any other value, including an unset property, ends in an IOException.
			String operation = getRequestProperty(TigURLConnection.REQUEST_OPERATION_KEY);
			if (TigURLConnection.INSERT_OPERATION.equals(operation)) {
				return new DataSourceFileOutputStream(m_queryRuntime, m_internalEntryId, retrieveDataSource(), false);
			} else if (TigURLConnection.UPDATE_OPERATION.equals(operation)) {
				return new DataSourceFileOutputStream(m_queryRuntime, retrieveDataSource(), true);
			} else {
				throw new IOException("Error: unable to retrieve outputstream due" +
						" to an invalid operation. Operation can only be Update or Insert");
			}
		} catch (DatabaseNotFoundException e) {
			IOException ex = new IOException("Unable to find database");
			ex.initCause(e);
			throw ex;
		} catch (TLException e) {
			IOException ex = new IOException("Unable to retrieve the collection");
			ex.initCause(e);
			throw ex;
		}
	}

	private DataSourceFile retrieveDataSource() throws IOException {
		DataSourceFile file = null;
		try {
			// A CollectionException is reported as a missing collection and other TLExceptions as
			// a retrieval failure; the cause is kept in both cases.
			file = CollectionInstanceFactory.getCollection(m_internalEntryId.getCollectionId()).openFile(m_queryRuntime, m_internalEntryId.getDocumentId());
			return file;
		} catch (CollectionException e) {
			IOException ex = new IOException("Unable to find collection");
			ex.initCause(e);
			throw ex;
		} catch (TLException e) {
			IOException ex = new IOException("Unable to retrieve the collection");
			ex.initCause(e);
			throw ex;
		}
	}

	@Override
	public String getRequestProperty(String aKey) {
		// Properties can be read or written only while the inherited connected flag is false.
		if(connected) {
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
		if(connected) {
			throw new IllegalStateException("Already connected");
		}
		m_requestPropertyMap.put(key, value);
	}
	
	public URL getURL() {
	    // Returns the URL rebuilt from the parsed entry id, not the URL passed to the constructor.
	    return m_internalEntryId.toUrl();
	}
	
	public static boolean isTigInternalURL(String aURI) {
		return aURI.startsWith(TIG_INTERNAL_PROTOCOL);
	} 
	
	public static boolean isTigDatabaseInternal(String aURI) {
		return aURI.startsWith(TIG_DATABASE_INTERNAL);
	}
	
	public static String convertTigDatbaseInternalToTigInternal(String aURI) {
		return aURI.replace(TIG_DATABASE_INTERNAL, TIG_INTERNAL_PROTOCOL);
	}
}
