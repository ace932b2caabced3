/*
 * Keeps a document's internal and external URL text as a pair of mutable buffers and builds each
 * one from the other through the entry-id classes. Construction or resetURI fills both buffers
 * from an InternalEntryId, an ExternalEntryId or raw text. For wildcard collections, populating
 * cuts the document part off the end of both strings so that only the collection prefix is left.
 * getExternalURI works out the external form on demand when only the internal form was stored.
 */
package com.drabenix.server.datasources.tlx;

import com.drabenix.error.TLException;
import com.drabenix.error.server.EntryIdException;
import com.drabenix.error.server.InvalidUriException;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.server.names.DocumentName;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.CharString;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.tlx.TranslatableURI;

import java.net.MalformedURLException;

public class TLXDocumentURI
	implements TranslatableURI, Cloneable
{
	/**
	 * Internal URL text; for a wildcard collection populated with trimming, the trailing document
	 * part has been cut off.
	 */
	protected UnsyncStringBuffer m_internalURI;
	/**
	 * Null after building from an internal id with retrieveWildcard false, or after resetURI with
	 * only an internal URI; getExternalURI then derives the value instead.
	 */
	protected UnsyncStringBuffer m_externalURI;
	protected boolean m_isWildcardCollection;
	
	/**
	 * @param internalEntryId
	 * @param retrieveWildcard if false, externalURI will be null
	 */
	public TLXDocumentURI(InternalEntryId internalEntryId, boolean retrieveWildcard)
			throws EntryIdException
	{
		// The flag must be set before populating, because populateFromInternalEntryId and
		// populateFromExternalEntryId read it to decide whether to trim.
		m_isWildcardCollection = internalEntryId.isWildcardCollection();
		populateFromInternalEntryId(internalEntryId, retrieveWildcard);
	}
	
	/**
	 * @param externalEntryId
	 */
	public TLXDocumentURI(ExternalEntryId externalEntryId)
			throws EntryIdException
	{
		m_isWildcardCollection = externalEntryId.isWildcardCollection();
		populateFromExternalEntryId(externalEntryId);
	}
	
	/**
	 * Constructs a new TLXDocumentURI pointing to the same data.
	 */
	protected TLXDocumentURI(CharArrayReference internalEntryId, CharArrayReference externalEntryId)
	{
		// Allocates buffers owned by this instance rather than keeping the passed references, so a
		// later setLength in resetURI does not touch the source.
		m_internalURI = new UnsyncStringBuffer();
		m_internalURI.append(internalEntryId);
	
		m_externalURI = new UnsyncStringBuffer();
		m_externalURI.append(externalEntryId);
	}
	
	public CharArrayReference getExternalURI()
	{				
		// The stored buffer itself is returned, so a later resetURI that reuses buffers changes
		// what a caller holding it sees.
		if (m_externalURI != null)
			return m_externalURI;
		
		try {
			// Converts internal text to InternalEntryId, then to ExternalEntryId, on every call;
			// the result is not stored in m_externalURI.
			return new CharString(new ExternalEntryId(new InternalEntryId(m_internalURI.toString())).toString());
		} catch(MalformedURLException e) {
			// Unparseable internal text falls back to returning the internal URI rather than
			// failing.
			return m_internalURI;
		} catch(TLException e) {
			return m_internalURI;
		}
	}

	public CharArrayReference getInternalURI()
	{				
		return m_internalURI;
	}

	public void resetURI(QueryRuntime runtime, CharArrayReference externalURI, CharArrayReference internalURI) throws TLException
	{			
		// Both URIs are given but a buffer is missing, for example after an internal-only reset
		// left the external buffer null, so fresh buffers are made.
		if(internalURI != null && externalURI != null && (m_internalURI == null || m_externalURI == null))
		{
			m_internalURI = new UnsyncStringBuffer();
			m_internalURI.append(internalURI);
		
			m_externalURI = new UnsyncStringBuffer();
			m_externalURI.append(externalURI);
		}
		else if(internalURI != null && externalURI != null)
		{
			//using buffer
			m_internalURI.setLength(0);
			// Both buffers exist: truncating to zero and appending reuses them instead of
			// allocating.
			m_internalURI.append(internalURI);
	
			m_externalURI.setLength(0);
			m_externalURI.append(externalURI);
		}
		else if(internalURI != null)
		{
			try {
				//note, process the internal URI before any other
				//
				//turn into an InternalEntryId
				InternalEntryId entryId = new InternalEntryId(internalURI.toString());
				// Passing false leaves m_externalURI null, so getExternalURI derives it later.
				populateFromInternalEntryId(entryId, false);
			}
			catch(MalformedURLException e) {
				// Malformed internal text is reported as InvalidUriException carrying the raw text
				// as its argument.
				InvalidUriException ue = new InvalidUriException(e);
				ue.setArguments(internalURI.toString());
				throw ue;
			}
		}
		else if (externalURI.toString().startsWith("tig"))
		{
			// When internalURI is null this branch and the next read externalURI, so it must be
			// non-null; text starting with "tig" is parsed as a complete external id against the
			// runtime.
			ExternalEntryId id = new ExternalEntryId(runtime, externalURI.toString());
			populateFromExternalEntryId(id);
		}
		else{
			//verify the collection id path and try to get the entry id
			ExternalEntryId id = new ExternalEntryId(runtime, m_externalURI.toString());
			// Otherwise externalURI is taken as a document name: the current external URI supplies
			// the collection, and the id is pointed at this name before both buffers are rebuilt.
			DocumentName name = new DocumentName(id.getCollectionName(), externalURI.toString());
			id.setDocumentName(name);
			populateFromExternalEntryId(id);
		}
	}
	
	private void populateFromInternalEntryId(InternalEntryId internalEntryId, boolean retrieveWildcard)
			throws EntryIdException
	{
		m_internalURI = new UnsyncStringBuffer(internalEntryId.toUrl().toString());
		m_externalURI = retrieveWildcard ?
				new UnsyncStringBuffer(new ExternalEntryId(internalEntryId).toUrl().toString()) : null;
		
		if (retrieveWildcard && m_isWildcardCollection)
		{
			// Example: with a document component of 5 characters, both URL strings lose their last
			// 5 characters. Trimming happens only when the external URL was also built.
			int wildcardLength = internalEntryId.getDocumentComponent().length();
			m_internalURI.setLength(m_internalURI.length() - wildcardLength);
			m_externalURI.setLength(m_externalURI.length() - wildcardLength);
		}
	}
	
	private void populateFromExternalEntryId(ExternalEntryId externalEntryId)
			throws EntryIdException
	{
		//populating external ID
		m_externalURI = new UnsyncStringBuffer();
		m_externalURI.append(externalEntryId.toUrl().toString());
		
		//populating internalURI
		m_internalURI = new UnsyncStringBuffer();
		// The internal form is derived from the external id, so both strings describe the same
		// entry.
		m_internalURI.append(new InternalEntryId(externalEntryId).toUrl().toString());
			
		//adjusting length of internal and external URI if wildcard collection present
		if (m_isWildcardCollection)
		{
			// The length of the document name decides how much is cut from the end of each string.
			int wildcardLength = externalEntryId.getDocumentName().getName().length();
			m_internalURI.setLength(m_internalURI.length() - wildcardLength);
			m_externalURI.setLength(m_externalURI.length() - wildcardLength);
		}
	}
	
	@Override
	public Object clone()
	{
		// Builds the copy through the protected constructor, which gives it its own buffers
		// holding the current text.
		return new TLXDocumentURI(m_internalURI, m_externalURI);
	}

	public boolean isWildcardCollection()
	{
		return m_isWildcardCollection;
	}

}
