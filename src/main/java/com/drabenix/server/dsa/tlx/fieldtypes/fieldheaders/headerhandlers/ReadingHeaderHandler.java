/*
 * Reads a header whose concrete handler is not known in advance. It decodes the common header and
 * asks FieldHeaderFactory for the handler that matches the node type, data type, instance number
 * and field length just read. It then returns that handler instead of itself. Every other
 * operation throws UnsupportedOperationException, so this class serves only as an entry point for
 * reading.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.FieldHeaderFactory;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.text.ParseException;

public class ReadingHeaderHandler extends StringHeaderHandler
{
	@Override
	public void setLexicalFormAsCanonicalForm(char[] aDateTimeAsCharArray, int aStartIndex, int aLength, boolean previouslySet) throws ParseException 
	{
		throw new UnsupportedOperationException("setLexicalFormAsCanonicalForm is not suppored on the reading header handler.");
	}

	@Override
	public boolean hasCanonicalForm()
	{
		throw new UnsupportedOperationException("hasCanonicalForm is not suppored on the reading header handler.");
	}

	@Override
	public Header read(NativeFieldInputStream aNativeFieldInputStream) throws java.io.IOException
	{
		// The common header is decoded first, because the factory lookup depends on its fields.
		super.read(aNativeFieldInputStream);
		Header headerHandler = FieldHeaderFactory.getHeaderHandler(getNodeType(), getDataType(), getInstanceNumber(), getFieldLength());
		// The type-specific bytes are skipped by the size difference. Example: an int handler
		// reports 12 against the common 8, so 4 bytes are skipped, leaving the stream just past
		// the whole header.
		aNativeFieldInputStream.skip(headerHandler.getHeaderSizeInBytes() - super.getHeaderSizeInBytes());
		// Callers must use the returned handler, not this one. Its canonical value was skipped,
		// not decoded.
		return headerHandler;
	}

	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		throw new UnsupportedOperationException("write is not suppored on the reading header handler.");
	}
}
