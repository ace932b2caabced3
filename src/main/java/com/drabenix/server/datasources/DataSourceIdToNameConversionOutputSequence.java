/*
 * Wraps an OutputSequence and, through the shouldConvert and convert hooks of
 * AttributeConversionOutputSequence, rewrites the uri attribute of collection elements from an
 * internal entry id to the external URL; other attributes pass through unchanged.
 */
package com.drabenix.server.datasources;

import com.drabenix.error.TLException;
import com.drabenix.error.server.InternalURIToExternalURIException;
import com.drabenix.server.AttributeConversionOutputSequence;
import com.drabenix.server.entryid.ExternalEntryId;
import com.drabenix.server.entryid.InternalEntryId;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.OutputSequence;

/**
 * Converts internal URIs to external ones for the attribute 'uri' of all elements 'collection'.
 */
public class DataSourceIdToNameConversionOutputSequence extends AttributeConversionOutputSequence
{


	private final static String COLLECTION_ELEMENT = "collection";
	private final static String COLLECTION_ATTRIBUTE = "uri";

	
	public DataSourceIdToNameConversionOutputSequence( OutputSequence outputSequence) {
		super( outputSequence );
	}

	@Override
	protected boolean shouldConvert(QName elementName, QName attributeName) {
		// Compares local names only, so a collection element or uri attribute in any namespace
		// matches.
		return elementName.getLocalName().toString().equals(COLLECTION_ELEMENT) && 
				 			attributeName.getLocalName().toString().equals(COLLECTION_ATTRIBUTE);
	}


	@Override
	protected String convert( QName elementName, QName attributeName, String attributeValue )  throws TLException {
		// Re-checks the match itself, so a call for any other attribute returns the value
		// unchanged.
		if ( shouldConvert(elementName, attributeName))
			return handleURIConversion(attributeValue);
		else
			return attributeValue;
	}
	
	
    private static String handleURIConversion(final String internalURIString) throws TLException {
    	
    	// Null and empty values are returned as they are, with no conversion attempted.
    	if (internalURIString == null || internalURIString.equals("") )
    		return internalURIString;
    	
    	// Any exception from parsing or converting, runtime ones included, is wrapped in
    	// InternalURIToExternalURIException carrying the original string as its argument.
    	try {
    		final InternalEntryId internalEntryId = new InternalEntryId(internalURIString);

    		final ExternalEntryId externalEntryId = new ExternalEntryId(internalEntryId);

        return externalEntryId.toUrl().toString();

    	} catch (Exception e) {
    		InternalURIToExternalURIException conversionException = new InternalURIToExternalURIException(e);
    		conversionException.setArguments(internalURIString);
    		throw conversionException;
    	}
    }

}
