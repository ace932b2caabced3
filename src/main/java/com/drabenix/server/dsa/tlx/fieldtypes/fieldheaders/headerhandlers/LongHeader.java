/*
 * Reads and writes the header of a long field: the parent's common header followed by
 * LongExtension.LENGTH_IN_BYTES canonical bytes. setLexicalFormAsCanonicalForm parses the lexical
 * text into an XSLong, and write emits that value's native bytes after the common header. read
 * decodes the common header only and skips the value bytes. Because the field starts as a default
 * XSLong, write works even before a value is set.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.LongExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSLong;

public class LongHeader extends StringHeaderHandler
{
	/**
	 * Starts as a default XSLong, so write never finds it null.
	 */
	private XSLong m_xsLong = new XSLong();
	private final static int CANONICAL_HEADER_SIZE = LongExtension.LENGTH_IN_BYTES;

	@Override
	public int getHeaderSizeInBytes()
	{
		return super.getHeaderSizeInBytes() + CANONICAL_HEADER_SIZE;
	}

	@Override
	public boolean hasCanonicalForm()
	{
		return true;
	}

	@Override
	public Header read(NativeFieldInputStream aNativeFieldInputStream) throws java.io.IOException
	{
		super.read(aNativeFieldInputStream);
		//skip over the canonical form.
		aNativeFieldInputStream.skip(CANONICAL_HEADER_SIZE);

		return this;
	}

	@Override
	public void setLexicalFormAsCanonicalForm(char[] aDateTimeAsCharArray, int aStartIndex, int aLength, boolean previouslySet) 
	{
		// previouslySet is not examined here, and each call replaces the stored value.
		m_xsLong = new XSLong(aDateTimeAsCharArray, aStartIndex, aLength);
	}

	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		super.write(aNativeOutputStreamWriter);
		// The value bytes follow the common header in the order read skips them.
		aNativeOutputStreamWriter.write(m_xsLong.toNativeBytes());
	}

}
