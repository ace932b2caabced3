/*
 * Reads and writes the header of an unsignedInt field: the parent's common header followed by
 * UnsignedIntegerExtension.LENGTH_IN_BYTES canonical bytes. setLexicalFormAsCanonicalForm parses
 * the lexical text into an XSUnsignedInt, and write emits that value's native bytes after the
 * common header. read decodes only the common header and skips the value bytes. Since the field
 * starts as a default instance, write never meets a null value.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.UnsignedIntegerExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSUnsignedInt;

public class UnsignedIntHeader extends StringHeaderHandler
{
	/**
	 * Starts as a default XSUnsignedInt, which lets write run before any value is set.
	 */
	private XSUnsignedInt m_xsUnsignedInt = new XSUnsignedInt();
	private final static int CANONICAL_HEADER_SIZE = UnsignedIntegerExtension.LENGTH_IN_BYTES;
	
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
		// Checked only when assertions are enabled.
		assert (previouslySet);
		m_xsUnsignedInt = new XSUnsignedInt(aDateTimeAsCharArray, aStartIndex, aLength);
	}

	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		super.write(aNativeOutputStreamWriter);
		// The common header comes first and the value second, as read expects.
		aNativeOutputStreamWriter.write(m_xsUnsignedInt.toNativeBytes());
	}

}
