/*
 * Handles a year-month duration field header: the parent string header followed by a canonical
 * block whose length is Duration.LENGTH_YEAR_MONTH_DURATION_CANONICAL_FORM.
 * setLexicalFormAsCanonicalForm parses characters into an XSYearMonthDuration, and write emits the
 * parent header and then that value's native bytes. read restores only the parent part and skips
 * the canonical block.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.Duration;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSYearMonthDuration;

import java.io.IOException;

/** Handler for processing the header of a YearMonthDuration  */
public class YearMonthDurationHeader extends StringHeaderHandler {

	/** value of this duration in TLDatatype */
	private XSYearMonthDuration m_duration = null;
	
	/** size of the canonical form for this header */	
	private static final int CANONICAL_HEADER_SIZE = Duration.LENGTH_YEAR_MONTH_DURATION_CANONICAL_FORM;
		
	/** @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header#getHeaderSizeInBytes()  */
	public int getHeaderSizeInBytes()
	{
		return super.getHeaderSizeInBytes() + CANONICAL_HEADER_SIZE;
	}
	
	/** @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header#hasCanonicalForm()  */
	public boolean hasCanonicalForm()
	{
		return true;
	}
	
	/** @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header#read(com.drabenix.server.dsa.tlx.NativeFieldInputStream)  */
	public Header read(NativeFieldInputStream fieldInputStream) 
	throws IOException 
	{
		super.read(fieldInputStream);
		// The canonical bytes are not decoded back into m_duration; skipping them leaves the
		// stream at the next header, and it is the same count that getHeaderSizeInBytes adds.
		fieldInputStream.skip(CANONICAL_HEADER_SIZE);
		return this;
		
	}
	
	/**
	 * @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.
	 * Header#setLexicalFormAsCanonicalForm(char[],int,int,boolean)
	 */
	public void setLexicalFormAsCanonicalForm(
			char[] characters, 
			int length, 
			int offset, 
			boolean isCanonical) 
	{
		// Checked only when assertions are enabled; otherwise the characters are parsed whatever
		// the flag says.
		assert isCanonical;
		m_duration = new XSYearMonthDuration(characters, length, offset);
	}
	
	/**
	 * @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.
	 * Header#write(com.drabenix.server.dsa.tlx.NativeOutputStreamWriter)
	 */
	public void write(NativeOutputStreamWriter fieldOutputStream) 
	throws IOException 
	{
		super.write(fieldOutputStream);
		// m_duration starts as null, so setLexicalFormAsCanonicalForm must run before write or
		// this call throws NullPointerException.
		fieldOutputStream.write(m_duration.toNativeBytes());
	}
}
