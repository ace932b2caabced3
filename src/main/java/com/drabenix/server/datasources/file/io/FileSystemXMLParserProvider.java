package com.drabenix.server.datasources.file.io;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.xml.io.OutputSequence;
import com.drabenix.xml.io.PropertyAccessor;
import com.drabenix.xquery.QueryRuntime;
import com.drabenix.xquery.streaming.StreamDescriptor;
import com.drabenix.xquery.streaming.XMLParserProvider;
import com.drabenix.xquery.tlx.filter.FilterSelector;

/**
 * File system XML parser provider which applies a filter selector to the
 * parsed output and to the document URI.
 */
public class FileSystemXMLParserProvider extends XMLParserProvider
{
	private final FilterSelector m_filterSelector;

	public FileSystemXMLParserProvider(StreamDescriptor streamDescriptor, FilterSelector filterSelector)
	{
		super(streamDescriptor);
		m_filterSelector = filterSelector;
	}

	/**
	 * Provides the parsed stream through a filtering output sequence.
	 */
	public void provide(QueryRuntime runtime, OutputSequence outputSequence, PropertyAccessor propertyAccessor)
		throws TLException {
		
		// A new filter sequence wraps the caller's sequence on each call, so every parsed event
		// passes through m_filterSelector before the caller sees it.
		super.provide(
			runtime,
			new FileSystemFilterOutputSequence(outputSequence, 0, m_filterSelector),
			propertyAccessor);
	}
	
	/**
	 * @see com.drabenix.xquery.streaming.StreamProvider#getDocumentURI()
	 */
	public CharArrayReference getDocumentURI() throws TLException
	{
		CharArrayReference	original = super.getDocumentURI();
		
		// Callers get the URI as the selector rewrites it, which may differ from the one the base
		// class reports.
		return m_filterSelector.filterDocumentURI(original);
	}
}
