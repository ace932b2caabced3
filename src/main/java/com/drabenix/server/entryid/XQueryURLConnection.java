/*
 * Serves xquery URLs as byte streams over one document in the server collection of the admin
 * database. The constructor turns the URL's file part into an InternalEntryId. Each later call to
 * getInputStream or getOutputStream resolves that id through retrieveDataSource, which finds the
 * collection and opens the document with the shared QueryRuntime. connect does no work, so a data
 * source opens only when a stream is requested, and lookup failures reach the caller as
 * IOException with the original exception as cause.
 */
package com.drabenix.server.entryid;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.io.DataSourceFileInputStream;
import com.drabenix.server.io.DataSourceFileOutputStream;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class XQueryURLConnection extends URLConnection {

	/**
	 * Set once by initialize during construction and read by every stream and getURL call.
	 */
	protected InternalEntryId m_internalEntryId;
	private final QueryRuntime m_queryRuntime;
	
	public XQueryURLConnection (QueryRuntime queryRuntime, URL url) throws TLException {
		super( url);
		m_queryRuntime = queryRuntime;
		initialize( url);
	}
	
	@Override
	public void connect() throws IOException {
	}

	@Override
	public InputStream getInputStream() throws IOException {
		try {
			return new DataSourceFileInputStream( m_queryRuntime, retrieveDataSource());
		} catch( TLException tle) {
			IOException iocause = new IOException( "Error generating a internal entryId from the url");
			iocause.initCause( tle);
			throw iocause;
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		try {
			return new DataSourceFileOutputStream( m_queryRuntime, m_internalEntryId, retrieveDataSource(), false);
		} catch( TLException tle) {
			IOException iocause = new IOException( "Error generating a internal entryId from the url");
			iocause.initCause( tle);
			throw iocause;
		}
	}
	
	protected DataSourceFile retrieveDataSource() throws IOException {
		DataSourceFile dataSource = null;
		try {
			dataSource = CollectionInstanceFactory.getCollection( m_internalEntryId.getCollectionId()).openFile( m_queryRuntime, m_internalEntryId.getDocumentId());
			return dataSource;
		} catch( CollectionException ce) {
			if ( null != dataSource) {
				dataSource.close( m_queryRuntime);
			}
			IOException iocause = new IOException( "Unable to find collection");
			iocause.initCause( ce);
			throw iocause;
		} catch( TLException tle) {
			IOException iocause = new IOException( "Unable to retrieve the collection");
			iocause.initCause( tle);
			throw iocause;
		}
	}

	@Override
	public URL getURL() {
		return m_internalEntryId.toUrl();
	}
	
	public static boolean isXQueryURL ( String protocol) {
		return protocol.startsWith( "xquery://") || protocol.equals( "tig:///admin/server/uri-map.xml");
	}
	
	protected void initialize( URL url) throws TLException {
		// Drops the first character of the file part, so "/uri-map.xml" gives document id
		// "uri-map.xml"; an empty file part makes substring throw.
		m_internalEntryId = new InternalEntryId( DatabaseId.ADMIN_DATABASE, "server", url.getFile().substring( 1));
	}

}
