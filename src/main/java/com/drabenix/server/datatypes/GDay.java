package com.drabenix.server.datatypes;

/**
 * The <code>GDay</code> class represents the W3C XMLSchema Recommendation data type of gDay. 
 * GDay represents a reoccurring period of time gday.  Reoccurring months are ignored by setting
 * -- <number>.  Only gDay can be represented by this class. The specified format is -- DD IncidentTimeZone.
 * 
 * 
 */
public final class GDay extends GDayMonthAbstract
{
    private short m_dayNumber;
    
    /**
     * Initializes the <code>GDay</code> class with the passed in lexical representation char array and the number of 
     * bytes does the character array has that it will iterate and parse
     * 
     * @param value
     *          The char array representation.
     * @param startOffset
     *          The beginning offset in the char array
     * @param length
     *          The length of the char array to parse
     */
    public GDay(char[] value, int startOffset, int length)
    {
        super(value, startOffset, length);
        
        setDayNumber();
    }
    
    public short getDayNumber()
    {
        return m_dayNumber;
    }

    private void setDayNumber()
    {
        // The dashes before the day are not digits and are skipped, so the first two buffered
        // digits are the day. Example: "---15-05:00" gives day 15 and time zone offset -5.
        char[] tempCharBufferA = new char[2];
        tempCharBufferA[0] = m_charBufferA[0];
        tempCharBufferA[1] = m_charBufferA[1];
        
        m_dayNumber = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
    }
}
