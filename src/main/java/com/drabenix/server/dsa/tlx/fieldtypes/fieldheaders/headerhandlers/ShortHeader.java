package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;
import com.drabenix.xml.types.XSShort;

/************************************************************************************************************************
 *********************************************** Top Level Declarations/Class Definitions *********************************
 ************************************************************************************************************************/
/**********************************************************************************************************************//**
 * Reads and writes a ShortHandler.
 * 
 *************************************************************************************************************************/

public class ShortHeader extends StringHeaderHandler
{
	/******************************************************************************************************************//**
	 ****************************** Instance Declarations/Class Definitions 														---MEMBERS---      
	 *********************************************************************************************************************/
	private XSShort m_xsShort = new XSShort();
	/**
	 * read skips a literal 2 instead of using this constant, so the two must be changed together.
	 * Otherwise the stream position after read drifts away from getHeaderSizeInBytes.
	 */
	private final static int CANONICAL_HEADER_SIZE = 2;	
	
	public ShortHeader()
	{
		super();
	}

	/******************************************************************************************************************//**
	 ************************************* Instance Functionality 													---FUNCTIONALITY---       
	 *********************************************************************************************************************/
	/******************************************************************************************************************//**
	 * 
	 * Return the number of bytes this header requires.
	 * 
	 * @return Integer - number of bytes this header requires.
	 *********************************************************************************************************************/
	@Override
	public int getHeaderSizeInBytes()
	{
		// With the 8-byte base header this gives 8 + 2 = 10 bytes. write must emit exactly that
		// many: the base header, then the canonical value.
		return super.getHeaderSizeInBytes() + CANONICAL_HEADER_SIZE;
	}
	
	/******************************************************************************************************************//**
	 *
	 * @return boolean - true if the string is in canonical form.  False if this handler must convert it so some other native
	 * type before export.
	 *********************************************************************************************************************/
	@Override
	public boolean hasCanonicalForm()
	{
		return true;
	}
	
	@Override
	public Header read(NativeFieldInputStream aNativeFieldInputStream) throws java.io.IOException
	{
		// The base header must be consumed before the 2 canonical bytes, because that is the order
		// write produces them.
		super.read(aNativeFieldInputStream);
		//skip over the canonical form.
		aNativeFieldInputStream.skip(2);
		return this;
	}

	@Override
	public void setLexicalFormAsCanonicalForm(char[] aDateTimeAsCharArray, int aStartIndex, int aLength, boolean previouslySet) 
	{
		assert (previouslySet);

		// m_xsShort starts as a default XSShort, not null, so write does not throw even if this
		// was never called.
		m_xsShort = new XSShort(aDateTimeAsCharArray, aStartIndex, aLength);
	}
	
	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		super.write(aNativeOutputStreamWriter);
		// The canonical bytes follow the base header directly; their length has to match
		// CANONICAL_HEADER_SIZE.
		aNativeOutputStreamWriter.write(m_xsShort.toNativeBytes());
	}
	
}
