/*
 * Reads and writes the header of a time field: the parent's common header followed by four
 * canonical bytes. setLexicalFormAsCanonicalForm parses the lexical text into an XSTime, and write
 * emits its native bytes after the common header. read decodes only the common header and skips
 * the four value bytes. Since the field starts as a default XSTime, write works even before a
 * value is set.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSTime;

public class TimeHeader extends StringHeaderHandler
{
	private XSTime m_xstime = new XSTime();
	/**
	 * Must stay equal to the literal 4 skipped in read, because the two are kept separately.
	 */
	private final static int CANONICAL_HEADER_SIZE = 4;	
	
	@Override
	public int getHeaderSizeInBytes()
	{
		// Example: 8 common bytes plus 4 gives 12.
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
		aNativeFieldInputStream.skip(4);
		return this;
	}

	@Override
	public void setLexicalFormAsCanonicalForm(char[] aDateTimeAsCharArray, int aStartIndex, int aLength, boolean previouslySet) 
	{
		// previouslySet is not examined, and each call replaces the stored time.
		m_xstime = new XSTime(aDateTimeAsCharArray, aStartIndex, aLength);
	}
	
	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		super.write(aNativeOutputStreamWriter);
		
		// Value bytes follow the common header, matching the order read steps over them.
		aNativeOutputStreamWriter.write(m_xstime.toNativeBytes());
	}

}
