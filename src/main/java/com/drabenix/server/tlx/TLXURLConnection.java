package com.drabenix.server.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CollectionException;
import com.drabenix.server.collections.CollectionInstanceFactory;
import com.drabenix.server.datasources.DataSourceFile;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.io.DataSourceFileInputStream;
import com.drabenix.server.io.DataSourceFileOutputStream;
import com.drabenix.server.names.DatabaseId;
import com.drabenix.server.names.DocumentId;
import com.drabenix.server.names.Id;
import com.drabenix.server.xquery.ServerRuntime;
import com.drabenix.xquery.QueryRuntime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

/**
 * A generic URLConnection for TLX Documents.
 * 
 */
public class TLXURLConnection
	extends URLConnection {

	/**
	 * The QueryRuntime that created this connection
	 */
	private final QueryRuntime m_queryRuntime;
	
	/**
	 * Internal Map used to store the RequestProperties.  Only allow to be modified
	 * before a connection has been made.
	 */
	private Map<String, String> m_requestPropertyMap;
	
	/**
	 * Key to lookup the operation type from the RequestMap, either Update or Insert
	 */
	public static String REQUEST_OPERATION_KEY = "Operation";
	
	/** 
	 * This is case sensitive and must match this string exactly
	 */
	public static String INSERT_OPERATION = "Insert";
	
	/** 
	 * This is case sensitive and must match this string exactly
	 */
	public static String UPDATE_OPERATION = "Update";
	
	
	/**
	 * The InternalEntryId to retrieve the data source associated with tlx:wordlist
	 */
	private InternalEntryId m_internalEntryId;
		
	
	/**
	 * Creates a TLX URLConnection object.
	 * 
	 * @param aUrl
	 * @throws TLException 
	 */
	public TLXURLConnection(QueryRuntime queryRuntime, URL aUrl)
	throws TLException {
		// constructInternalEntryId reads the inherited url field, so super(aUrl) must run before
		// it.
		super(aUrl);
		m_queryRuntime = queryRuntime;
		constructInternalEntryId();
		// Request properties live in this map rather than in the superclass, which is why both
		// setRequestProperty and getRequestProperty are overridden.
		m_requestPropertyMap = new HashMap<String, String>();
	}
	
	/**
	 * Acquires a connection to a target TLX document.
	 *
	 */
	public void connect() throws IOException {
		//do nothing...because we are already connected
	}
	
	/**
	 * Sets a request property.
	 * 
	 * @param aKey field or method
	 * @param aValue the value of the property associated with the key
	 * @throws IllegalStateException if already connected.
	 */
	public void setRequestProperty(String aKey, String aValue)
	{
		// connected is the inherited URLConnection flag. Properties can be changed only while it
		// is false.
		if ( connected ) {
			throw new IllegalStateException("Already connected");
		}
		
		// Setting the same key again replaces the earlier value.
		m_requestPropertyMap.put(aKey, aValue);
	}

	
	/**
	 * This Method get Request Property will be used to get the operation needed of the tlx url connection
	 * either insert or update
	 * @param aKey 
	 * @return aValue
	 * @throws IllegalStateException if already connected.
	 * 
	 */
	public String getRequestProperty(String aKey) {
		// Reading has the same rule as writing: once connected, the property is no longer
		// available.
		if ( connected ) {
			throw new IllegalStateException("Already connected");
		}
		
		return m_requestPropertyMap.get(aKey);
	}
	
	
	/**
	 * Returns an input stream that reads from this connection.
	 *
     * @see DataSourceFileInputStream
	 */
	public InputStream getInputStream() throws IOException {
		try {
			// Reads the document named by the URL path in the fixed wordlist collection.
			return new DataSourceFileInputStream(m_queryRuntime, retrieveDataSource());
		} 
		catch (TLException exception) {
			IOException ioException = new IOException("Error generating a internal entryId from the url");
			ioException.initCause(exception);
			throw ioException;
		}		
	}
	
	
	
	/**
	 * Returns an output stream that writes to this connection.
	 *
     * @see DataSourceFileOutputStream
	 */
	public OutputStream getOutputStream() throws IOException {
		// Must be exactly "Insert" or "Update", case-sensitive. If the property was never set,
		// this is null and the method ends in the error branch below, with "null" in the message.
		String anOperationType = this.getRequestProperty(REQUEST_OPERATION_KEY);
		
		if(INSERT_OPERATION.equals(anOperationType)) {
			try {
				// Insert passes the entry id and false. Update below passes only the data source
				// and true.
				return new DataSourceFileOutputStream(m_queryRuntime, m_internalEntryId, retrieveDataSource(), false);
			} catch (TLException exception) {
				IOException ioException = new IOException("Error generating a internal entryId from the url");
				ioException.initCause(exception);
				throw ioException;
			}
		}
		else if (UPDATE_OPERATION.equals(anOperationType))
		{
			try {
				return new DataSourceFileOutputStream(m_queryRuntime, retrieveDataSource(), true);
			} catch (TLException exception) {
				IOException ioException = new IOException("Error generating a internal entryId from the url");
				ioException.initCause(exception);
				throw ioException;
			}
		}
		else {
			// Any other value, including different letter case, is rejected before a data source
			// is opened.
			throw new IOException("Error: unable to retrieve outputstream due to an invalid operation. Operation can only be Update or Insert but found =" 
					+ anOperationType);
		}
	}

	/**
	 * Retrieves the DataSourceFile associated with the internal entryId.
	 * @return a retrieved DataSourceFile
	 * @throws IOException
	 */
	private DataSourceFile retrieveDataSource() throws IOException {
		// Both failure kinds become IOExceptions carrying the original as cause, so URLConnection
		// callers only handle IOException.
		DataSourceFile aDataSourceFile = null;	
		try {
			aDataSourceFile = CollectionInstanceFactory.getCollection(m_internalEntryId.getCollectionId()).openFile(ServerRuntime.getInstance(), m_internalEntryId.getDocumentId());
		} catch (CollectionException collectionException) {
			IOException ioException = new IOException("Unable to find collection");
			ioException.initCause(collectionException);
			throw ioException;
		} catch (TLException exception) {
			IOException ioException = new IOException("Unable to retrieve the collection");
			ioException.initCause(exception);
			throw ioException;
		}

		return aDataSourceFile;
	}
	
	
	/**
	 * Returns the URL.
	 * 
	 */
	public URL getURL()
	{	
		// Rebuilt from the entry id, not the URL given to the constructor, so it always names the
		// admin database and the wordlist collection.
		return m_internalEntryId.toUrl();
	}

	
    /**
     * Constructs an InternalEntryId object from the connection's url.
     * @throws TLException
     */
    private void constructInternalEntryId() throws TLException {
    	// The database and collection are fixed, whatever the URL says. Only the path chooses the
    	// document.
    	m_internalEntryId = new InternalEntryId(DatabaseId.ADMIN_DATABASE ,"wordlist");
    	String file = url.getFile();
    	Id documentId = null;
		if(file != null && file.length() > 0) {
			// The last part of the path names the document: "tlx:wordlist/calendar" (path
			// "wordlist/calendar") and "tlx://wordlist/calendar" (path "/calendar") give
			// "calendar". A path ending in "/" gives an empty name.
			String aDocumentName = file.substring(file.lastIndexOf('/') + 1);
			documentId = new DocumentId(m_internalEntryId.getCollectionId(), aDocumentName);
		}
		else {
			// An empty or null path selects no document.
			documentId = Id.NO_ID;
		}
    	m_internalEntryId.setDocumentId(documentId);
	}
}
