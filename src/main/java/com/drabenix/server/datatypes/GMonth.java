package com.drabenix.server.datatypes;

/**
 * The <code>GMonth</code> class represents the W3C XMLSchema Recommendation data type of gMonth. GMonth
 * represents a reoccurring period of time gMonth.  Reocurring days are ignored by setting -- <number>.  Only
 * gMonth can be represented by this class. The specified format is --mm IncidentTimeZone.
 * 
 * 
 */
public final class GMonth extends GDayMonthAbstract
{
    private short m_monthNumber;
    
    /**
     * Initializes the <code>GMonth</code> class with the passed in lexical representation char array and the number of 
     * bytes does the character array has that it will iterate and parse
     * 
     * @param value
     *          The char array representation.
     * @param startOffset
     *          The beginning offset in the char array
     * @param length
     *          The length of the char array to parse
     */   
    public GMonth(char[] value, int startOffset, int length)
    {
        super(value, startOffset, length);
        
        setMonthNumber();
    }
    
    public short getMonthNumber()
    {
        return m_monthNumber;
    }
    
    private void setMonthNumber()
    {
        // The leading dashes are skipped, so the first two buffered digits are the month. Example:
        // "--05+02:00" gives month 5 and offset 2, and "--05" gives offset 0.
        char[] tempCharBufferA = new char[2];
        tempCharBufferA[0] = m_charBufferA[0];
        tempCharBufferA[1] = m_charBufferA[1];
        
        m_monthNumber = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
    }
}
