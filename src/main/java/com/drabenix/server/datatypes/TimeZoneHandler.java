/*
 * Fulfils the TimeZone contract by delegating each query to a fixed zone held in a Calendar. The
 * zone is chosen once at construction, either from the current user's session or from a whole-hour
 * GMT offset, and cannot be changed afterwards.
 */
package com.drabenix.server.datatypes;

import com.drabenix.server.common.RequestStateManager;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeZoneHandler extends TimeZone
{
    private TimeZone m_internalTimeZone;
    private Calendar m_calendar;
    
    public TimeZoneHandler( )
    {
        initializeDefaultTimeZone();
        m_calendar = Calendar.getInstance(m_internalTimeZone);
    }
    
    public TimeZoneHandler( int diffWrtToGMT )
    {
       initializeTimeZoneFromGivenGMTTimeZone(diffWrtToGMT);
       m_calendar = Calendar.getInstance(m_internalTimeZone);
    }
    
    public int getOffset(int era, int year, int month, int day, int dayOfWeek,
            int millis)
    {
        // Every query goes through the Calendar's zone, which is the m_internalTimeZone it was
        // created with.
        return m_calendar.getTimeZone().getOffset(era, year, month, day, dayOfWeek, millis);
    }

    public int getRawOffset()
    {
        return m_calendar.getTimeZone().getRawOffset();
    }

    public boolean inDaylightTime(Date date)
    {
        // A date is in daylight time when the zone's offset at that instant differs from its raw
        // offset.
        return m_calendar.getTimeZone().getOffset(date.getTime()) != getRawOffset();
    }
    
    /**
     * Builds a GMT time zone for an hour offset between -12 and 13; any other
     * offset falls back to the default time zone.
     */  
    private void initializeTimeZoneFromGivenGMTTimeZone( int diffWrtToGMT )
    {
        StringBuffer timeZoneString = new StringBuffer("GMT");

        if( diffWrtToGMT < -12 || diffWrtToGMT > 13 )
        {
                initializeDefaultTimeZone();
        }
        else
        {
            // The ID is built by sign: 5 gives "GMT+5", -3 gives "GMT-3" since a negative int
            // prints its own minus, and 0 gives plain "GMT".
            if( diffWrtToGMT > 0 )
            {
                    timeZoneString.append( '+' );
            }
            if( diffWrtToGMT != 0 )
            {
                    timeZoneString.append( diffWrtToGMT );
            }
            
            m_internalTimeZone = TimeZone.getTimeZone( timeZoneString.toString() );
        }
    }
    
    private void initializeDefaultTimeZone()
    {
    	try
    	{
    		RequestStateManager.getInstance();
    		
    		
    		// An unrecognised timezone string does not throw here; TimeZone.getTimeZone returns
    		// GMT for it.
    		m_internalTimeZone =  TimeZone.getTimeZone( 
    				RequestStateManager.getUserSession().
    				getUser().
    				getTimezone() );
    	}
    	catch( Exception ex)
    	{
    		// Any failure along the session, user or timezone lookup falls back to the JVM default
    		// zone.
    		m_internalTimeZone = TimeZone.getDefault();
    	}
    }
   
    public boolean useDaylightTime()
    {  
        return  m_calendar.getTimeZone().useDaylightTime(); 
    }
    
    /**
     * Offset changes are discarded; the zone stays as built.
     */
    public void setRawOffset(int raw_offset)
    {
        //ignore
    }
}
