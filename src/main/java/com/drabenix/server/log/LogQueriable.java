package com.drabenix.server.log;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.xml.QName;
import com.drabenix.xquery.DocumentStatus;
import com.drabenix.xquery.ExecutionContext;
import com.drabenix.xquery.Queriable;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueriable;
import com.drabenix.xquery.streaming.StreamingQueriable;

import java.net.MalformedURLException;

/**
 * A queriable that allows the system logs to be queried like an XML document.
 * The log is read through a {@link LogDescriptor} for the given log URI.
 * <p>
 *
 */
public class LogQueriable
extends DelegatingQueriable {
	
	/**
	 * Creates a new queriable.
	 *
	 * @param queryRuntime the currently executing context
	 * @param uri the URI of the log to query
	 *
	 * @exception MalformedURLException the URI is syntactically incorrect or is not
	 *                           a valid log URI
	 */
	public LogQueriable(
		final QueryRuntime queryRuntime,
		final String uri)
	throws MalformedURLException {
		this(queryRuntime, new CharString(uri));
	}

	/**
	 * Creates a new queriable.
	 *
	 * @param queryRuntime the currently executing context
	 * @param uri the URI of the log to query
	 *
	 * @exception MalformedURLException the URI is syntactically incorrect or is not
	 *                           a valid log URI
	 */
	public LogQueriable(
		final QueryRuntime queryRuntime,
		final CharArrayReference uri)
	throws MalformedURLException {
		// The descriptor is built first, so an unparsable URI throws MalformedURLException before
		// the prefix check. That check runs only with assertions enabled.
		super(new StreamingQueriable(
			queryRuntime, new LogDescriptor(uri)));
		assert(LogURLConnection.isLogURL(uri.toString())) :
			uri + " is not a valid log URI.";
	}

	/**
	 * Indicates whether this queriable represents a single XML document
	 *
	 * @param rt the currently executing query
	 *
	 * @return true if this queriable is a single document
	 */
	public boolean isDocument(final QueryRuntime rt) {
		// This returns true, as does isCollection, so callers may treat the log either way.
		return true;
	}

	/**
	 * Indicates whether this queriable represents a collection of XML documents
	 *
	 * @param rt the currently executing query
	 *
	 * @return true if this queriable represents a collection of documents
	 */
	public boolean isCollection(final QueryRuntime rt) {
		return true;
	}

	/**
	 * Returns the version of this {@link Queriable}.
	 *
	 * @return 1
	 */
	public int getVersion() {
		return(1);
	}

	/**
	 * Determines if the document exists within this queriable. This method always
	 * returns {@link DocumentStatus#AVAILABLE}.
	 *
	 * @param rt the currently executing query
	 * @param name the name of the desired document
	 *
	 * @return {@link DocumentStatus#AVAILABLE}
	 */
	public DocumentStatus documentExists(
		final QueryRuntime rt,
		final CharArrayReference name)
	throws TLException {
		// Reports AVAILABLE for any name without looking at the log.
		return(DocumentStatus.AVAILABLE);
	}

	/**
	 * This method does nothing
	 *
	 * @return <code>null</code>
	 */
	public Object discover(final QName name)
	throws TLException {
		return(null);
	}

	/**
	 * This method does nothing.
	 *
	 * @return this
	 */
	public Queriable refresh(
		final QueryRuntime qr,
		final ExecutionContext ec)
	throws TLException {
		// Nothing is cached, so the same instance is returned unchanged.
		return this;
	}
}
