/*
 * Handles a field header made of the string header that StringHeaderHandler reads and writes,
 * followed by a two-byte canonical unsigned short. setLexicalFormAsCanonicalForm parses characters
 * into that value, write appends its native bytes after the parent's, and read only skips those
 * two bytes.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSUnsignedShort;

import java.io.IOException;

public class UnsignedShortHeader extends StringHeaderHandler
{
	/**
	 * Holds a default instance until setLexicalFormAsCanonicalForm replaces it, so write never
	 * sees null here.
	 */
	private XSUnsignedShort m_xsUnsignedShort = new XSUnsignedShort();
	private final static int CANONICAL_HEADER_SIZE = 2;

	public UnsignedShortHeader()
	{
		super();
	}

	public int getHeaderSizeInBytes()
	{
		return super.getHeaderSizeInBytes() + CANONICAL_HEADER_SIZE;
	}
	
	public boolean hasCanonicalForm()
	{
		return true;
	}
	
	public Header read(NativeFieldInputStream inputStream)
	throws IOException
	{
		super.read(inputStream);
		inputStream.skip(CANONICAL_HEADER_SIZE);
		return this;
	}
	
	public void setLexicalFormAsCanonicalForm( 
			char[] characters, 
			int length, 
			int offset, 
			boolean isCanonical)
	{
		assert isCanonical;
		m_xsUnsignedShort = new XSUnsignedShort( characters, length, offset);
	}
	
	public void write(NativeOutputStreamWriter outputStream)
	throws IOException
	{
		super.write(outputStream);
		outputStream.write(m_xsUnsignedShort.toNativeBytes());
	}
}
