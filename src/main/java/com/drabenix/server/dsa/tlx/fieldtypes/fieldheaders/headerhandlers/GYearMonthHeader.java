/*
 * Reads and writes the header of a gYearMonth field: the parent's common header followed by
 * GYearMonth.LENGTH_IN_BYTES canonical bytes. setLexicalFormAsCanonicalForm parses the lexical
 * text into an XSGYearMonth. That call must come before write, since the field is null until then.
 * read decodes the common header only and steps over the canonical block, leaving the stored value
 * as it was.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.GYearMonth;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSGYearMonth;

public class GYearMonthHeader extends StringHeaderHandler
{
	/**
	 * Null until setLexicalFormAsCanonicalForm runs.
	 */
	private XSGYearMonth m_gYearMonth = null;
	private final static int CANONICAL_HEADER_SIZE = GYearMonth.LENGTH_IN_BYTES;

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
		// Only evaluated when assertions are enabled.
		assert (previouslySet);

		m_gYearMonth = new XSGYearMonth(aDateTimeAsCharArray, aStartIndex, aLength);
	}
	
	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		super.write(aNativeOutputStreamWriter);
		// The common header is written first and the value second, the same order read consumes
		// them in.
		aNativeOutputStreamWriter.write(m_gYearMonth.toNativeBytes());
	}

}
