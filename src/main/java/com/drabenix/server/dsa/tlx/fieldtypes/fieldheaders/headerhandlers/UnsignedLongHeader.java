/*
 * Reads and writes the header of an unsignedLong field: the parent's common header followed by
 * LongExtension.LENGTH_IN_BYTES canonical bytes, the same size the long handler uses.
 * setLexicalFormAsCanonicalForm parses the lexical text into an XSUnsignedLong, and it must be
 * called before write, since the field starts null. read decodes the common header only and skips
 * the value bytes undecoded.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.LongExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSUnsignedLong;

public class UnsignedLongHeader extends StringHeaderHandler
{
	/**
	 * Null until setLexicalFormAsCanonicalForm assigns it; read never does.
	 */
	private XSUnsignedLong m_xsUnsignedLong = null;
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
		// Enforced only when assertions are enabled.
		assert (previouslySet);
		m_xsUnsignedLong = new XSUnsignedLong(aDateTimeAsCharArray, aStartIndex, aLength);
	}

	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		super.write(aNativeOutputStreamWriter);
		// The value bytes follow the common header, which is the layout read skips through.
		aNativeOutputStreamWriter.write(m_xsUnsignedLong.toNativeBytes());
	}

}
