/*
 * Supplies the defaults that stream descriptors may keep. The originating URI falls back to the
 * document URI. Close accepts a null stream and turns an IOException into a query stream error.
 * The document unique id is the only property advertised, and it is derived from the document URI.
 */
package com.drabenix.xquery.streaming;

import com.drabenix.error.TLException;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.xml.QName;
import com.drabenix.xml.io.PropertyDefinition;
import com.drabenix.xml.types.TypedValue;
import com.drabenix.xquery.io.InputSequenceProperties;
import com.drabenix.xquery.common.URI;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Iterator;

/**
 * Base StreamDescriptor: the document's unique id is the last step of its URI, closing closes the
 * stream, the content is not trusted to be well-formed.
 */
public abstract class AbstractStreamDescriptor implements StreamDescriptor {

	protected AbstractStreamDescriptor() {}

	public CharArrayReference getOriginatingURI() {
		return getDocumentURI();
	}

	public boolean isWellFormed() {
		return false;
	}

	public void close(InputStream stream) throws TLException {
		try {
			// A null stream is skipped, so ParserProvider can pass in whatever getStream returned.
			if (stream != null)
				stream.close();
		}
		catch (IOException e) {
			throw com.drabenix.xquery.io.QueryIOException.streamError(e);
		}
	}

	public Iterator<PropertyDefinition> getProperties() {
		return Collections.singletonList(InputSequenceProperties.getPropertyDefinition(InputSequenceProperties.DOCUMENT_UNIQUE_ID)).iterator();
	}

	public void getProperty(TypedValue result, QName name) throws TLException {
		final CharArrayReference uri = getDocumentURI();
		// The name is matched by reference; a descriptor with no document URI, or any other name,
		// gives an empty result.
		if (name == InputSequenceProperties.DOCUMENT_UNIQUE_ID && uri != null)
			result.attach(URI.getDocumentId(uri));
		else
			result.makeEmpty();
	}
}
