package com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.headerhandlers;

import com.drabenix.server.datatypes.CalendarExtension;
import com.drabenix.server.datatypes.IntegerExtension;
import com.drabenix.server.datatypes.ShortExtension;
import com.drabenix.server.dsa.tlx.NativeFieldInputStream;
import com.drabenix.server.dsa.tlx.NativeOutputStreamWriter;
import com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header;

import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;

/**
 *  Handler for processing the header of a YearMonthHeader field  
 */
public class YearMonthHeader extends StringHeaderHandler
{
	/** Accesssor to the value of the header in the CanonicalForm. */
	private final CalendarExtension m_calendarExtension = new CalendarExtension();
	
	/** Size of the canonical form for this header: days as int plus timezone offset as short. */
	private static final int CANONICAL_HEADER_SIZE  = 4
													+ ShortExtension.LENGTH_IN_BYTES;

	/** @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header#hasCanonicalForm()*/
	public boolean hasCanonicalForm()
	{
		return true;
	}
	
	/** @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header#getHeaderSizeInBytes()*/
	public int getHeaderSizeInBytes()
	{
		return    super.getHeaderSizeInBytes() 
				+ CANONICAL_HEADER_SIZE;
	}
	
	/** @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header#read(com.drabenix.server.dsa.tlx.NativeFieldInputStream) */
	public Header read(NativeFieldInputStream fieldInputStream)
	throws IOException
	{
		super.read(fieldInputStream);
		// The canonical bytes are skipped, not parsed back into m_calendarExtension, which keeps
		// whatever value was last set.
		fieldInputStream.skip(CANONICAL_HEADER_SIZE);
		return this;
	}
	
	/** @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header#setLexicalFormAsCanonicalForm(char[],int,int,boolean) */
	public void setLexicalFormAsCanonicalForm(
			char[] characters, 
			int length, 
			int offset, 
			boolean isCanonical)
	throws ParseException
	{
		// Only canonical lexical forms are expected. The check runs only when assertions are
		// enabled.
		assert isCanonical;
		m_calendarExtension.setValue(characters, length, offset);
		// Forcing day 1 gives every value in the same year and month the same day count. The
		// stored canonical form then depends only on year, month and timezone.
		m_calendarExtension.getCalendar().set(Calendar.DAY_OF_MONTH, 1);
	}
	
	/**
	 * @see com.drabenix.server.dsa.tlx.fieldtypes.fieldheaders.Header#write(com.drabenix.server.dsa.tlx.NativeOutputStreamWriter)
	 */
	public void write(NativeOutputStreamWriter fieldOutputStream)
	throws IOException
	{
		super.write(fieldOutputStream);
		// The layout is a 4-byte day count followed by a short timezone offset. This order and
		// these widths must match CANONICAL_HEADER_SIZE, which is 4 +
		// ShortExtension.LENGTH_IN_BYTES.
		fieldOutputStream.write(IntegerExtension.intToByte(m_calendarExtension.getDateInDays()));
		fieldOutputStream.write(ShortExtension.shortToByte(getTimeZoneOffset()));
	}

	/** @return the timezone offset of m_calendarExtension (0 if it has none)*/
	private short getTimeZoneOffset()
	{
		final short timezoneAdjustment;
		// A value without a timezone is written as offset 0, so in the canonical bytes it looks
		// the same as an explicit zero offset.
		if (this.m_calendarExtension.hasTimeZoneAdjustment()) {
			timezoneAdjustment = this.m_calendarExtension.getTimezoneAdjustment();
		} else {
			timezoneAdjustment = 0;
		}
		return timezoneAdjustment;
	}
}
