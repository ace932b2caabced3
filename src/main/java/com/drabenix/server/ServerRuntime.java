package com.drabenix.server;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.types.XSString;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.common.DelegatingQueryRuntime;
import com.drabenix.xquery.common.URI;

import java.io.IOException;
import java.util.Iterator;

/**
 * Custom XQuery runtime implementation providing server specific imlementations
 * (I.e. resolution of relative URIs). Also handles the base URI information
 * from the session.
 */
public class ServerRuntime extends DelegatingQueryRuntime
{
	/**
	 * The base URI from the session.
	 */
	private CharString m_baseUri = new CharString("");

	/**
	 * Constructs a new runtime context wrapping the existing runtime context
	 * and modifying the "default" base URI.
	 * 
	 * @param runtime the existing runtime context.
	 * @param baseUri the "default" base URI after resolution.
	 */
	public ServerRuntime(QueryRuntime runtime, String baseUri)
	{
		// Everything not overridden here is delegated to the wrapped runtime.
		super(runtime);
		// if not null / set the base URI
		if (baseUri != null)
		{
			// A null base URI keeps the empty default, so reads then resolve against an empty
			// base.
			m_baseUri = new CharString(baseUri);
		}
	}
	/*-------------------------------------------------------------------------
	 * Implementation of the QueryRuntime interface.
	 *-----------------------------------------------------------------------*/
	/**
	 * Gets the base URI for this runtime context after resolution.
	 * 
	 * @return the base URI for this context after resolution.
	 */
	public CharArrayReference getBaseURI() throws TLException
	{
		return m_baseUri != null ? new XSString(m_baseUri) : null;
	}
	/**
	 * @see QueryRuntime#read(CharArrayReference, OutputSequence)
	 */
	public void read(CharArrayReference collUri, OutputSequence results)
		throws IOException, TLException
	{
		// The collection URI is resolved against the session base URI before the wrapped runtime
		// reads it, so relative collection names work.
		super.read(new URI(getQueryRuntime(), m_baseUri, collUri).getURI(), results);
	}
	/**
	 * @see QueryRuntime#read(CharArrayReference, Iterator, OutputSequence)
	 */
	public void read(CharArrayReference collUri, Iterator<CharArrayReference> docNames, OutputSequence results)
		throws IOException, TLException
	{
		super.read(new URI(getQueryRuntime(), m_baseUri, collUri).getURI(), docNames, results);
	}
	public void setBaseUri(String baseUri)
	{
		// Later reads and getBaseURI see the new base.
		m_baseUri = new CharString(baseUri);
	}
}
