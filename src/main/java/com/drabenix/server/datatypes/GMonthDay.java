/*
 * Parses a gMonthDay lexical form such as --12-25-05:00 into a month, a day and a whole-hour time
 * zone offset. The constructor resets the state, then parse copies the first six digits it meets
 * into a zero-filled buffer. It decodes fixed slots from that buffer: digits one and two are the
 * month, three and four the day, and five and six the offset hours, signed by the character seen
 * while four digits were held.
 */
package com.drabenix.server.datatypes;

/**
 * The <code>GMonthDay</code> class represents the W3C XMLSchema Recommendation data type of gMonthDay
 */
public class GMonthDay
{
    public static int LENGTH_IN_BYTES = 6;
    
    /**
     * Six zeros, so slots that no input digit reaches decode as zero; for example, --12-25 yields
     * an offset of 0.
     */
    private static String INITIALIZE_STRING = "000000";
    
    private char [] m_charBufferA;
    
    private short m_timeZoneOffset;
    
    private boolean m_isPlusOffset; 
   
    private short m_numberOfMonths;
    
    private short m_numberDaysOfMonth;
    
    public GMonthDay(char[] value, int startOffset, int length)
    {
        // These asserts run only when assertions are enabled; otherwise a null array fails on the
        // first read in parse.
        assert value != null;
        assert (length >= 0);
        
        initialize();
        
        parse(value, startOffset, length);
    }
    
    public short getNumberOfMonths()
    {
        return m_numberOfMonths;
    }
 
    public short getNumberDaysOfMonth()
    {
        return m_numberDaysOfMonth;
    }
    
    public short getTimeZoneOffset()
    {
        return m_timeZoneOffset;
    }
    
    private void parse(char[] charBuffer, int offsetI, int lengthI)
    {
        int charBufferIndexI = 0;
        
        // The loop ends once six digits are stored, so offset minutes such as the 00 in -05:00 are
        // never read.
        for (int i = offsetI; i < (lengthI + offsetI) && charBufferIndexI < LENGTH_IN_BYTES; ++i)
        {
            char currentChar = charBuffer[i];

            if (isDigit(currentChar))
            {
                m_charBufferA[charBufferIndexI++] = currentChar;
            }
            
            // The sign test runs for every character seen while the digit count equals twice
            // ShortExtension.LENGTH_IN_BYTES, so the last such character wins. In --12-25-05:00
            // the '5' sets plus, then the '-' sets minus before the next digit moves the count on.
            if (charBufferIndexI == (ShortExtension.LENGTH_IN_BYTES + ShortExtension.LENGTH_IN_BYTES))
            {
                determineTimezoneOffsetVariables(currentChar);
            }
        }
        
        // These run after the loop because each reads buffer slots filled there, and
        // setTimeZoneOffset also needs the sign chosen in the loop.
        setMonths();
        setDaysOfMonth();
        setTimeZoneOffset();
    }
    
    private void determineTimezoneOffsetVariables(char currentChar)
    {
        switch (currentChar)
        {
            case '-':
                m_isPlusOffset = false;
            break;
            
            default:
                m_isPlusOffset = true;
        }
    }
    
    private void setMonths()
    {
        char[] tempCharBufferA = new char[2];
        tempCharBufferA[0] = m_charBufferA[0];
        tempCharBufferA[1] = m_charBufferA[1];
        
        m_numberOfMonths = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length); 
    }
    
    private void setDaysOfMonth()
    {
        char[] tempCharBufferA = new char[2];
        tempCharBufferA[0] = m_charBufferA[2];
        tempCharBufferA[1] = m_charBufferA[3];
        
        m_numberDaysOfMonth = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
    }
    
    private void setTimeZoneOffset()
    {
        if(m_isPlusOffset)
        {
            char[] tempCharBufferA = new char[2];
            tempCharBufferA[0] = m_charBufferA[4];
            tempCharBufferA[1] = m_charBufferA[5];
        
            m_timeZoneOffset = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
        }
        else
        {
            // A leading '-' is put in front so parseShort yields negative hours; for example,
            // "-05" gives -5.
            char[] tempCharBufferA = new char[3];
            tempCharBufferA[0] = '-';
            tempCharBufferA[1] = m_charBufferA[4];
            tempCharBufferA[2] = m_charBufferA[5];
            
            m_timeZoneOffset = ShortExtension.parseShort(tempCharBufferA, 0, tempCharBufferA.length);
        }
    }
    
    private boolean isDigit(char charP)
    {
        return Character.isDigit(charP);
    }
    
    private void initialize()
    {
        m_timeZoneOffset = 0;
        m_isPlusOffset = true;
        m_numberDaysOfMonth = 0;
        m_numberOfMonths = 0;
        m_charBufferA = INITIALIZE_STRING.toCharArray();
    }
}
