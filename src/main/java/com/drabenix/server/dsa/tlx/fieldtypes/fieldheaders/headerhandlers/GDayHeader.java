/*
 * Reads and writes the header of a gDay field: the parent's common header followed by a canonical
 * block of GDayMonthAbstract.LENGTH_IN_BYTES bytes. setLexicalFormAsCanonicalForm parses the
 * lexical text into the value. That value must be set before write is called, because the field
 * starts out null. read decodes only the common header and steps over the canonical block without
 * decoding it.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.GDayMonthAbstract;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSGDay;

public class GDayHeader extends StringHeaderHandler
{
	/**
	 * Stays null until setLexicalFormAsCanonicalForm runs, and read never fills it.
	 */
	private XSGDay m_gDay = null;
	private final static int CANONICAL_HEADER_SIZE = GDayMonthAbstract.LENGTH_IN_BYTES;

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
		// The assert is checked only when assertions are enabled; otherwise any value of
		// previouslySet is accepted.
		assert (previouslySet);

		m_gDay = new XSGDay(aDateTimeAsCharArray, aStartIndex, aLength);
	}

	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		super.write(aNativeOutputStreamWriter);
		// The value bytes come after the common header, in the order read steps through them.
		aNativeOutputStreamWriter.write(m_gDay.toNativeBytes());
	}

}
