/*
 * Reads and writes the header of a month-day field whose canonical part is two shorts: month of
 * year first, then day of month. setLexicalFormAsCanonicalForm parses the text into a
 * CalendarExtension, and write derives both numbers from its Calendar after the common header.
 * read decodes the common header and skips both shorts without decoding them, so the calendar
 * keeps whatever it last held.
 */
package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.CalendarExtension;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.text.ParseException;
import java.util.Calendar;

public class MonthDayHeader extends StringHeaderHandler
{
	
	/**
	 * Final and reused: each set call overwrites this one object's value rather than replacing the
	 * object.
	 */
	private final CalendarExtension m_calendarExtension = new CalendarExtension();
	//Month of year(1-12), Day of month(1-31)
	private final static int CANONICAL_HEADER_SIZE = ShortExtension.LENGTH_IN_BYTES + ShortExtension.LENGTH_IN_BYTES;
	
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
	public void setLexicalFormAsCanonicalForm(char[] aDateTimeAsCharArray, int aStartIndex, int aLength, boolean previouslySet) throws ParseException 
	{
		// Checked only when assertions are enabled.
		assert (previouslySet);

		m_calendarExtension.setValue(aDateTimeAsCharArray, aStartIndex, aLength);
	}

	@Override
	public void write(NativeOutputStreamWriter aNativeOutputStreamWriter) throws java.io.IOException
	{
		super.write(aNativeOutputStreamWriter);
		// Calendar.MONTH counts from zero, so one is added: a March date has MONTH 2 and is
		// written as 3.
		aNativeOutputStreamWriter.write(ShortExtension.shortToByte((short)(m_calendarExtension.getCalendar().get(Calendar.MONTH) + 1)));
		// DAY_OF_MONTH already starts at 1, so it is written unchanged. It must come after the
		// month to match the declared layout.
		aNativeOutputStreamWriter.write(ShortExtension.shortToByte((short)m_calendarExtension.getCalendar().get(Calendar.DAY_OF_MONTH)));
	}

}
